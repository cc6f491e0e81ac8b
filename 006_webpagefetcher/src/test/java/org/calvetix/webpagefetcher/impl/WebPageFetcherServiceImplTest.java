/*
 * Runs WebPageFetcherServiceImpl against a local HttpServer that is started before each test and
 * stopped after it, and checks plain fetches, how errors map to exceptions, and the file-backed
 * cache behind fetchAndCache. The handler writes what it received into the page, so each test
 * reads the method, query, form body and a running request number back from the elements m, q, b
 * and n. Each test builds its own fetcher over a storage folder in the JUnit temporary directory
 * and picks the update threshold: 60_000 keeps stored copies for the cache tests, while 0 plus a
 * short sleep makes the fetcher ask the server with HEAD. The handler runs on the server's thread,
 * so the request counter and the HEAD status it shares with the tests are atomic or volatile.
 */
package org.calvetix.webpagefetcher.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.filestorage.config.FileStorageConfiguration;
import org.calvetix.filestorage.impl.FileStorageServiceImpl;
import org.calvetix.webpagefetcher.FetchedResult;
import org.calvetix.webpagefetcher.HTTPMethod;
import org.calvetix.webpagefetcher.WebPageFetcherService;
import org.calvetix.webpagefetcher.config.WebPageFetcherConfiguration;
import org.calvetix.webpagefetcher.exceptions.HostNotFoundException;
import org.calvetix.webpagefetcher.exceptions.HttpStatusException;
import org.calvetix.webpagefetcher.exceptions.InvalidURLException;
import org.calvetix.webpagefetcher.exceptions.WebPageNotFoundException;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebPageFetcherServiceImplTest {

    /**
     * JUnit gives each test a new directory, so no cache entry from one test can answer a request
     * in another.
     */
    @TempDir
    Path folder;

    private HttpServer server;
    /**
     * Counts every request except HEAD, including POSTs and error pages, and its new value is
     * printed as element n, so "1" means the page came from the first request.
     */
    private final AtomicInteger gets = new AtomicInteger();
    /**
     * The status a conditional HEAD gets; 304 tells the fetcher the stored copy is still current,
     * and a test sets 200 to force a new fetch.
     */
    private volatile int headStatus = 304;

    // /status/N answers N, /slow answers late, any other page shows its method, query and form body
    @BeforeEach
    void start() throws IOException {
        // Port 0 takes any free port, which url() reads back; a backlog of 0 leaves the system
        // default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("HEAD")) {
                // The 304 (or set) status goes only to a HEAD that carries If-Modified-Since, and
                // any other HEAD gets 400; a length of -1 sends no body.
                exchange.sendResponseHeaders(exchange.getRequestHeaders().containsKey("If-Modified-Since") ? this.headStatus : 400, -1);
                exchange.close();
                return;
            }
            if (path.equals("/slow")) {
                try {
                    // Sleeping longer than the 300 timeout set in fetcher() makes the client's
                    // read time out.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // A request without a query string shows the text null in element q, because
            // getQuery() returns null and concatenation prints it.
            byte[] body = ("<html><body><p id=\"m\">" + method + "</p><p id=\"q\">" + exchange.getRequestURI().getQuery() + "</p><p id=\"b\">"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</p><p id=\"n\">"
                    + this.gets.incrementAndGet() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // "/status/" is 8 characters long, so "/status/410" answers 410; every other path
            // answers 200.
            exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, body.length);
            // Closing the response body also ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        this.server.stop(0);
    }

    /**
     * Timeout 300 and maxRetries 2 keep the /slow test short; the threshold decides whether
     * fetchAndCache may return a stored copy without asking the server.
     */
    private WebPageFetcherService fetcher(long updateThreshold) {
        FileStorageConfiguration storage = new FileStorageConfiguration();
        storage.setLocation(this.folder.resolve("filestore").toString());
        WebPageFetcherConfiguration configuration = new WebPageFetcherConfiguration();
        configuration.setUpdateThreshold(updateThreshold);
        configuration.setTimeout(300);
        configuration.setMaxRetries(2);
        return new WebPageFetcherServiceImpl(new FileStorageServiceImpl(storage), configuration);
    }

    private String url(String path) {
        return "http://localhost:" + this.server.getAddress().getPort() + path;
    }

    private static String text(FetchedResult result, String id) {
        return result.getContent().getElementById(id).text();
    }

    @Test
    void fetchGivesThePageForGetWithParametersAndPost() throws Exception {
        WebPageFetcherService fetcher = fetcher(0);
        // GET parameters go into the query string, so element q shows "a=1"; POST parameters
        // arrive as the form body in element b.
        Document get = fetcher.fetch(url("/page"), HTTPMethod.GET, Map.of("a", "1"));
        assertEquals("GET", get.getElementById("m").text());
        assertEquals("a=1", get.getElementById("q").text());
        Document post = fetcher.fetch(new URL(url("/page")), HTTPMethod.POST, Map.of("b", "2"));
        assertEquals("POST", post.getElementById("m").text());
        assertEquals("b=2", post.getElementById("b").text());
        // The one-argument fetch uses GET.
        assertEquals("GET", fetcher.fetch(url("/page")).getElementById("m").text());
    }

    @Test
    void fetchErrors() {
        WebPageFetcherService fetcher = fetcher(0);
        // 404 and 410 both map to WebPageNotFoundException, while another error status such as 500
        // gives HttpStatusException carrying that code.
        assertThrows(WebPageNotFoundException.class, () -> fetcher.fetch(url("/status/404")));
        assertThrows(WebPageNotFoundException.class, () -> fetcher.fetch(url("/status/410")));
        assertEquals(500, assertThrows(HttpStatusException.class, () -> fetcher.fetch(url("/status/500"))).getStatusCode());
        assertThrows(InvalidURLException.class, () -> fetcher.fetch("no url"));
        assertThrows(InvalidURLException.class, () -> fetcher.fetchAndCache("no url"));
        assertThrows(IllegalArgumentException.class, () -> fetcher.fetch((URL) null));
        // The .invalid top-level name is reserved and never resolves, so the lookup fails without
        // depending on the network.
        assertThrows(HostNotFoundException.class, () -> fetcher.fetch("http://no-such-host.invalid/"));
        // a read time-out is retried after a second, until maxRetries, then given up
        long start = System.currentTimeMillis();
        assertThrows(InputOutputException.class, () -> fetcher.fetch(url("/slow")));
        // Elapsed time of at least 1000 ms shows that the fetcher waited before retrying rather
        // than giving up at the first time-out.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    void fetchAndCacheStoresThePageAndGivesTheStoredCopy() {
        WebPageFetcherService fetcher = fetcher(60_000);
        FetchedResult first = fetcher.fetchAndCache(url("/cached"));
        // Within the 60-second threshold the second call sends no GET: the counter stays 1 and the
        // stored page still shows n = 1.
        assertTrue(first.wasModified());
        FetchedResult second = fetcher.fetchAndCache(url("/cached"));
        assertFalse(second.wasModified());
        assertEquals("1", text(second, "n"));
        assertEquals(1, this.gets.get());
    }

    @Test
    void afterTheThresholdAHeadDecidesWhetherToFetchAgain() throws Exception {
        WebPageFetcherService fetcher = fetcher(0);
        fetcher.fetchAndCache(url("/cached"), HTTPMethod.GET, Map.of());
        // With a threshold of 0, the pause ensures the stored copy is older than the threshold, so
        // the next call sends a HEAD instead of returning the copy directly.
        Thread.sleep(5);
        FetchedResult kept = fetcher.fetchAndCache(new URL(url("/cached")));
        // The HEAD got 304, so the copy from the first GET is returned; after headStatus becomes
        // 200, a second GET runs and n becomes 2.
        assertFalse(kept.wasModified());
        assertEquals("1", text(kept, "n"));
        this.headStatus = 200;
        FetchedResult fetched = fetcher.fetchAndCache(url("/cached"));
        assertTrue(fetched.wasModified());
        assertEquals("2", text(fetched, "n"));
    }

    @Test
    void queryParametersMakeTheirOwnEntries() throws Exception {
        WebPageFetcherService fetcher = fetcher(60_000);
        // The true flag puts the query into the cache key, so page=1 and page=2 each cause a GET,
        // the repeated calls are served from storage, and the counter ends at 2.
        assertTrue(fetcher.fetchAndCache(new URL(url("/list?page=1")), true).wasModified());
        assertTrue(fetcher.fetchAndCache(new URL(url("/list?page=2")), true).wasModified());
        FetchedResult first = fetcher.fetchAndCache(new URL(url("/list?page=1")), true);
        assertFalse(first.wasModified());
        assertEquals("page=1", text(first, "q"));
        assertEquals("page=2", text(fetcher.fetchAndCache(new URL(url("/list?page=2")), HTTPMethod.GET, Map.of(), true), "q"));
        assertEquals(2, this.gets.get());
        // without them, the query is not part of the key
        fetcher.fetchAndCache(url("/list?page=3"));
        assertEquals("page=3", text(fetcher.fetchAndCache(url("/list?page=4")), "q"));
    }

    @Test
    void methodAndFormParametersMakeTheirOwnEntries() {
        WebPageFetcherService fetcher = fetcher(60_000);
        // POST with b=1, POST with b=2 and a plain GET are three separate entries, so each fetches
        // its own page; repeating the b=1 POST then finds its stored copy.
        assertEquals("b=1", text(fetcher.fetchAndCache(url("/form"), HTTPMethod.POST, Map.of("b", "1")), "b"));
        assertEquals("b=2", text(fetcher.fetchAndCache(url("/form"), HTTPMethod.POST, Map.of("b", "2")), "b"));
        assertEquals("GET", text(fetcher.fetchAndCache(url("/form")), "m"));
        assertFalse(fetcher.fetchAndCache(url("/form"), HTTPMethod.POST, Map.of("b", "1")).wasModified());
    }
}
