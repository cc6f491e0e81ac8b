/*
 * Sends HTTPRequest values through one pooled Apache HttpClient built in the constructor and wraps
 * each reply in an HTTPResponse. The constructor fixes the socket, pool and request timeouts and
 * the user agent once, and every execute call reuses that client. execute retries on IOException
 * for as long as a fresh ExponentialBackOffRetryPolicy allows, then rethrows the last failure. A
 * URISyntaxException from building the URL becomes InvalidURLException.
 */
package org.calvetix.http.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.io.SocketConfig;
import org.calvetix.common.exceptions.InvalidURLException;
import org.calvetix.http.client.response.HTTPResponse;
import org.calvetix.util.policy.retry.ExponentialBackOffRetryPolicy;
import org.calvetix.util.policy.retry.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HTTPClient {

    private final static Logger log = LoggerFactory.getLogger(HTTPClient.class);

    private static final String VERSION = "1.3.0";
    public static final String USER_AGENT = "sample.example HTTP client " + VERSION;

    private final CloseableHttpClient client;

    /**
     * Construct a new HTTP/S client with connection pooling and default request/response timeout of 5 seconds,
     * as well as a {@link #USER_AGENT user-agent header} that identifies its client
     */
    public HTTPClient() {
        // The read timeout applies to every connection the pool opens, so a stalled read fails
        // after 5 seconds.
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(5, TimeUnit.SECONDS).build();
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        // Each host route gets at most 8 connections and the pool at most 16 in total, so a
        // seventeenth concurrent request has to wait for a free connection.
        connManager.setDefaultMaxPerRoute(8);
        connManager.setMaxTotal(16);
        connManager.setDefaultSocketConfig(socketConfig);

        // These are, in order, the wait for a pooled connection, the wait for the response, and
        // the TCP connect time.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(5, TimeUnit.SECONDS)
                .setResponseTimeout(5, TimeUnit.SECONDS)
                .setConnectTimeout(5, TimeUnit.SECONDS)
                .build();

        client = HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(requestConfig)
                .setUserAgent(USER_AGENT)
                .build();
    }

    /**
     * Execute http/s request on behalf of the client
     * @param request the {@link HTTPRequest request to execute}
     * @return {@link HTTPResponse} the response received
     * @throws IOException if an error occurs during connection
     */
    public HTTPResponse execute(HTTPRequest request) throws IOException {
        // A new policy is made on each call, so every request starts with its own retry budget.
        RetryPolicy policy = new ExponentialBackOffRetryPolicy(10);
        // url starts empty so the log and InvalidURLException still have a value if getURL fails
        // on the first pass.
        String url = "";
        do {
            try {
                url = request.getURL();
                // The CloseableHttpResponse now belongs to HTTPResponse, and the caller must close
                // that to give the connection back to the pool.
                return new HTTPResponse(client.execute(request.host(), request.request()));
            } catch (IOException e) {
                // The retry decision is made before logging, so the debug line is written even for
                // the final failure that is then rethrown.
                boolean retry = policy.isRetryAllowed();
                log.debug("Temporary failure to retrieve '{}' [{}]. Will retry in a sec. " +
                                "({}/{} retries before giving up).",
                        url, e.getMessage(), policy.retryCount() - 1, policy.getMaxTries());
                if (!retry) {
                    throw e;
                }
            } catch (URISyntaxException e) {
                // Only getURL throws this, so url still holds its earlier value, which is empty on
                // the first pass.
                throw new InvalidURLException(e, url);
            }
        } while (true);
    }
}
