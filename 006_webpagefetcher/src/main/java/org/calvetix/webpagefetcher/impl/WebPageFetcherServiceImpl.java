/*
 * Retrieves web pages as Jsoup documents and keeps copies in a file store keyed by host, path and
 * request details. Every network fetch runs one Jsoup connection configured with the stored user
 * agent and timeout, retried only on socket timeouts, with HTTP, host and URL failures mapped to
 * the package's exceptions. The caching path looks up the key first: a file younger than the
 * update threshold is parsed and returned directly, while an older one triggers a conditional HEAD
 * through the WebClient and is refetched unless the server answers 304. Downloads are saved before
 * being returned, but a failed save is only logged.
 */
package org.calvetix.webpagefetcher.impl;

import io.netty.handler.timeout.TimeoutException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.filestorage.FileStorageService;
import org.calvetix.filestorage.exceptions.FileNotFoundException;
import org.calvetix.util.DateUtil;
import org.calvetix.util.policy.retry.ExponentialBackOffRetryPolicy;
import org.calvetix.webpagefetcher.FetchedResult;
import org.calvetix.webpagefetcher.HTTPMethod;
import org.calvetix.webpagefetcher.WebPageFetcherService;
import org.calvetix.webpagefetcher.config.WebPageFetcherConfiguration;
import org.calvetix.webpagefetcher.exceptions.HostNotFoundException;
import org.calvetix.webpagefetcher.exceptions.InvalidURLException;
import org.calvetix.webpagefetcher.exceptions.WebPageNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientRequest;

@Service
public class WebPageFetcherServiceImpl implements WebPageFetcherService {

    private static final Logger log = LoggerFactory.getLogger(WebPageFetcherServiceImpl.class);
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    /**
     * Cache backend: getFile signals a miss by throwing FileNotFoundException, which fetchAndCache
     * treats as the normal miss path.
     */
    private final FileStorageService fileStorageService;
    /**
     * Used only for the conditional HEAD in wasModified; page bodies are fetched through Jsoup.
     */
    private final WebClient client;
    private final String userAgent;
    private final int timeout;
    private final long updateThreshold;
    private final int maxRetries;

    /**
     * Configuration values are copied once here, so changing the configuration bean afterwards has
     * no effect on this service.
     */
    public WebPageFetcherServiceImpl(FileStorageService fileStorageService, WebPageFetcherConfiguration webPageFetcherConfiguration) {

        this.fileStorageService = fileStorageService;
        this.client = WebClient.builder().build();
        this.userAgent= webPageFetcherConfiguration.getUserAgent();
        this.timeout = webPageFetcherConfiguration.getTimeout();
        this.updateThreshold = webPageFetcherConfiguration.getUpdateThreshold();
        this.maxRetries = webPageFetcherConfiguration.getMaxRetries();
    }

    @Override
    public Document fetch(URL url) throws WebPageNotFoundException {

        // Map.ofEntries() gives an empty map, so this is a plain GET with no parameters.
        return fetch(url, HTTPMethod.GET, Map.ofEntries());
    }

    @Override
    public Document fetch(String url) throws WebPageNotFoundException {

        // String overloads turn a MalformedURLException into the unchecked InvalidURLException, so
        // callers see one exception type for bad input.
        try {
            return fetch(new URL(url));
        } catch (MalformedURLException e) {
            throw new InvalidURLException(e, url);
        }
    }

    @Override
    public Document fetch(String url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException {

        try {
            return fetch(new URL(url), method, params);
        } catch (MalformedURLException e) {
            throw new InvalidURLException(e, url);
        }
    }

    @Override
    public Document fetch(URL url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException {

        if(url == null) {
            throw new IllegalArgumentException("The URL cannot be 'null'");
        }

        log.debug("Fetching URL: {}", url);
        var connection = Jsoup.connect(url.toString());
        setConnectionParameters(connection, method, params);
        // The connection is built once and executed again on each retry, so every attempt sends
        // the same method, headers and data.
        return fetchWithRetryPolicy(connection, url);
    }

    @Override
    public FetchedResult fetchAndCache(URL url) throws WebPageNotFoundException {

        // Defaults to GET without parameters and, through the three-argument overload, leaves the
        // query out of the cache key.
        return fetchAndCache(url, HTTPMethod.GET, Map.ofEntries());
    }

    @Override
    public FetchedResult fetchAndCache(String url) throws WebPageNotFoundException {

        try {
            // The query is ignored here, so pages differing only in their query share one cache
            // entry.
            return fetchAndCache(new URL(url), false);
        } catch (MalformedURLException e) {
            throw new InvalidURLException(e, url);
        }
    }

    @Override
    public FetchedResult fetchAndCache(URL url, boolean considerQueryParams) throws WebPageNotFoundException {

        return fetchAndCache(url, HTTPMethod.GET, Map.ofEntries(), considerQueryParams);
    }

    @Override
    public FetchedResult fetchAndCache(String url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException {

        try {
            return fetchAndCache(new URL(url), method, params);
        } catch (MalformedURLException e) {
            throw new InvalidURLException(e, url);
        }
    }

    @Override
    public FetchedResult fetchAndCache(URL url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException {

        return fetchAndCache(url, method, params, false);
    }

    @Override
    public FetchedResult fetchAndCache(URL url, HTTPMethod method, Map<String, String> params, boolean considerQueryParams) throws WebPageNotFoundException {

        if(url == null) {
            throw new IllegalArgumentException("The URL cannot be 'null'");
        }
        // The cache key is built from host and path, optionally followed by the query, then by any method but GET and any parameters
        var key = url.getHost() + url.getPath() + (considerQueryParams ? url.getQuery() : "")
                + (method == HTTPMethod.GET && params.isEmpty() ? "" : method + new TreeMap<>(params).toString());
        try {
            var file = fileStorageService.getFile(key);
            log.debug("Cache hit for '{}'", url);
            // The file's modification time serves both as the cache age and as the
            // If-Modified-Since date.
            var lastModified = file.lastModified();
            // The age check runs first, so no HEAD request is sent while the copy is younger than
            // the threshold; a stale copy whose check yields false is still served from the store.
            if(updateThresholdReached(lastModified) && wasModified(url.toURI(), lastModified)) {
                // Leaves the try and falls through to the download below, which saves under the
                // same key.
                log.debug("{} looks outdated. Fetching again", url);
            } else {
                return FetchedResultImpl.builder()
                        .document(readFile(url, file))
                        .modified(false)
                        .build();
            }
        } catch (FileNotFoundException e) {
            log.debug("Cache miss for '{}'", url);
        } catch(WebClientRequestException e) {
            if(e.getCause() instanceof UnknownHostException) {
                throw new HostNotFoundException(e, url.toString());
            }
            throw e;
        } catch(UnknownHostException e) {
            throw new HostNotFoundException(e, url.toString());
        } catch(IOException e) {
            throw new InputOutputException(e, e.getMessage());
        } catch(URISyntaxException e) {
            throw new InvalidURLException(e, url.toString());
        }
        // Reached on a cache miss or on a stale entry the server reports as modified; such results
        // are marked modified.
        return FetchedResultImpl.builder()
                .document(fetchAndSaveFile(url, method, params, key))
                .modified(true)
                .build();
    }

    /**
     * Keeps a new retry policy per call so retry counts stay separate between fetches; the loop
     * ends only by returning a document or throwing a mapped exception.
     */
    private Document fetchWithRetryPolicy(Connection connection, URL url) throws WebPageNotFoundException {

        var policy = new ExponentialBackOffRetryPolicy(maxRetries);
        while(true) {
            try {
                // The specific IOException subclasses below must be caught before the final
                // IOException clause, or Java rejects them as unreachable.
                return connection.execute().parse();
            } catch (MalformedURLException e) {
                throw new InvalidURLException(e, url.toString());
            } catch (HttpStatusException e) {
                var statusCode = e.getStatusCode();
                // Only 404 and 410 mean the page is missing; any other error status, such as 500,
                // becomes the package's HttpStatusException carrying that code.
                if(statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_GONE) {
                    throw new WebPageNotFoundException(e, url.toString());
                } else {
                    // Written fully qualified because Jsoup's HttpStatusException is imported
                    // under the same simple name.
                    throw new org.calvetix.webpagefetcher.exceptions.HttpStatusException(e, statusCode);
                }
            } catch (UnknownHostException e) {
                throw new HostNotFoundException(e, url.toString());
            } catch(SocketTimeoutException e) {
                // Only timeouts are retried; all other failures are rethrown immediately
                var retry = policy.isRetryAllowed();
                var ioException = new InputOutputException(e, e.getMessage());
                log.debug("Temporary failure to retrieve '{}' [{}]. Will retry in a sec. ({}/{} retries before giving up).", url, ioException.getMessage(), policy.retryCount() - 1, policy.getMaxTries());
                // When the policy refuses another attempt, the timeout is rethrown wrapped in
                // InputOutputException; otherwise the loop executes the connection again.
                if (!retry) {
                    log.debug("Gave up after {} retries. Cannot retrieve '{}' due to {}", policy.retryCount() - 1, url, ioException.getMessage());
                    throw ioException;
                }
            } catch (IOException e) {
                throw new InputOutputException(e, e.getMessage());
            }
        }
    }

    private Document fetchAndSaveFile(URL url, HTTPMethod method, Map<String, String> params, String key) {

        // Downloads first, so a failed fetch throws before anything is written to the store.
        var doc = fetch(url, method, params);
        // Stores the serialized document as UTF-8, the same charset readFile uses to parse it
        // back.
        try(var stream = IOUtils.toInputStream(doc.toString(), StandardCharsets.UTF_8)) {
            fileStorageService.saveFile(key, stream);
        } catch (IOException | InputOutputException e) {
            // A failed save is only logged; the caller still gets the downloaded document.
            log.error("Failed to cache '{}': {}", url, e.getMessage(), e);
        }
        return doc;
    }

    private Document readFile(URL url, File file) throws IOException, FileNotFoundException, URISyntaxException {

        try(var stream = fileStorageService.readFile(file)) {
            return Jsoup.parse(stream, StandardCharsets.UTF_8.name(), url.toURI().getScheme() + "://" + url.getAuthority());
        }
    }

    private void setConnectionParameters(Connection connection, HTTPMethod method, Map<String, String> params) {

        // With content types not ignored, Jsoup refuses responses it cannot parse with an
        // IOException, which fetchWithRetryPolicy wraps in InputOutputException.
        connection.ignoreContentType(false);
        connection.userAgent(userAgent);
        connection.referrer("https://www.google.com/");
        connection.timeout(timeout);
        // Maps by constant name, so each HTTPMethod constant needs a Jsoup Connection.Method of
        // the same name or valueOf throws IllegalArgumentException.
        connection.method(Connection.Method.valueOf(method.name()));
        // Jsoup sends these as query parameters for GET and as a form body for methods such as
        // POST.
        connection.data(params);
    }

    // Sends a conditional HEAD request; a 304 response means the cached copy is still current
    private boolean wasModified(URI uri, long lastModified) {

        // A fresh policy per check, so retries of the HEAD request are counted separately from
        // page fetches.
        var policy = new ExponentialBackOffRetryPolicy(maxRetries);

        // The request is built once; setting the response timeout on the native Reactor Netty
        // request makes a slow server fail with a timeout that the loop below can retry.
        var req = client.head()
                .uri(uri)
                .header(IF_MODIFIED_SINCE, DateUtil.format(lastModified))
                .httpRequest(httpRequest -> {
                    var reactorRequest = (HttpClientRequest) httpRequest.getNativeRequest();
                    reactorRequest.responseTimeout(Duration.ofMillis(timeout));
                });
        while(true) {
            try {
                // Any status other than 304, including errors such as 404 or 500, counts as
                // modified and so makes the caller refetch the page.
                return req.exchangeToMono(response -> Mono.just(response.statusCode().value() != HttpURLConnection.HTTP_NOT_MODIFIED)).block();
            } catch(WebClientRequestException e) {
                // A response time-out arrives wrapped in the request exception
                if(!(e.getCause() instanceof TimeoutException)) {
                    throw e;
                }
                log.debug("Temporary failure to retrieve '{}' [{}]. Will retry in a sec. ({}/{} retries before giving up).", uri, e.getMessage(), policy.retryCount() - 1, policy.getMaxTries());
                // Once retries run out the check returns false, so the caller serves the stale
                // cached copy rather than failing.
                if(!policy.isRetryAllowed()) {
                    log.debug("Gave up after {} retries. Cannot retrieve '{}' due to {}", policy.retryCount() - 1, uri, e.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Strictly greater: with the default threshold of 86,400,000 ms, a file exactly one day old is
     * still fresh.
     */
    private boolean updateThresholdReached(long timestamp) {

        return System.currentTimeMillis() - timestamp > updateThreshold;
    }
}
