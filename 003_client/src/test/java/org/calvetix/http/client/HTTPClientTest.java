/*
 * Drives the HTTP client against an HttpServer on the loopback address that echoes what it
 * received, so each response can be predicted from the request alone. A fresh server on a free
 * port starts before every test and stops after it, and builder points requests at that port. The
 * tests check code, status, type, length and body, every builder method, a retry while the server
 * is not yet listening, and the renderer registry turning bodies into JSONObject, String or
 * InputStream by content type, or refusing what it cannot render.
 */
package org.calvetix.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.calvetix.http.client.response.HTTPResponse;
import org.calvetix.http.client.response.renderer.HTTPResponseRendererRegistry;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTTPClientTest {

    /**
     * JUnit creates a new test instance for each test by default, so each test gets its own client
     * and registry.
     */
    private final HTTPClient client = new HTTPClient();
    private final HTTPResponseRendererRegistry registry = new HTTPResponseRendererRegistry();
    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which builder reads back through getAddress.
        this.server = serve(0);
    }

    @AfterEach
    void stop() {
        this.server.stop(0);
    }

    // Answers with the method and query as body, the type that the query asks for, and no length for /chunked
    private static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String query = exchange.getRequestURI().getQuery();
            // The path names the reply's content type, with underscores for slashes: /text_plain
            // gives text/plain, /application_json gives application/json.
            String type = exchange.getRequestURI().getPath().substring(1).replace('_', '/');
            // A query starting with body= is sent back as the text after those five characters;
            // otherwise the body is the method, a space and the decoded query, which becomes the
            // text null when the request has none.
            byte[] body = query != null && query.startsWith("body=") ? query.substring(5).getBytes(StandardCharsets.UTF_8)
                    : (exchange.getRequestMethod() + " " + query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // HEAD replies carry no body, so the length is set by hand to what a GET would have
            // sent, which the HEAD test reads back as 9.
            boolean noBody = exchange.getRequestMethod().equals("HEAD");
            if (noBody) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            }
            // For sendResponseHeaders, -1 means no body and 0 means a chunked body with no length,
            // so /chunked replies reach the client without a content length; every other type gets
            // its exact byte count.
            exchange.sendResponseHeaders(200, noBody ? -1 : type.startsWith("chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(noBody ? new byte[0] : body);
            }
        });
        server.start();
        return server;
    }

    private HTTPRequest.Builder builder() {
        // This three-argument url names the scheme; the retry test uses the two-argument form with
        // only host and port.
        return new HTTPRequest.Builder().url("http", "localhost", this.server.getAddress().getPort());
    }

    @Test
    void executeGivesCodeStatusTypeLengthAndBody() throws Exception {
        try (HTTPResponse response = this.client.execute(builder().get("/text_plain").addParameter("q", "a b").build())) {
            assertEquals(200, response.getCode());
            assertEquals("OK", response.getStatusLine());
            assertEquals("text/plain", response.getContentType());
            // The builder encodes q=a b and the server decodes it, so the body GET q=a b has 9
            // bytes.
            assertEquals(9, response.getContentLength());
            assertEquals("GET q=a b", response.getStringBody());
        }
        try (HTTPResponse response = this.client.execute(builder().get("/chunked").build())) {
            // A chunked reply carries no Content-Length, which the response reports as -1.
            assertEquals(-1, response.getContentLength());
            assertEquals("GET null", new String(response.getStreamBody().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void eachBuilderMethodReachesTheServer() throws Exception {
        // Map.of has no fixed order, but each entry is checked on its own; the server echoes the
        // method, then null since no query is sent.
        for (Map.Entry<String, HTTPRequest.Builder> method : Map.of("POST", builder().post("/t"), "PUT", builder().put("/t"),
                "DELETE", builder().delete("/t"), "TRACE", builder().trace("/t"), "OPTIONS", builder().options("/t"),
                "PATCH", builder().patch("/t")).entrySet()) {
            try (HTTPResponse response = this.client.execute(method.getValue().build())) {
                assertEquals(method.getKey() + " null", response.getStringBody());
            }
        }
        // HEAD is checked separately because it has no body to echo; its length comes from the
        // header the server sets by hand, 9 for HEAD null.
        try (HTTPResponse response = this.client.execute(builder().head("/t").build())) {
            assertEquals(200, response.getCode());
            assertEquals(9, response.getContentLength());
        }
    }

    @Test
    void failedConnectionsAreRetried() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a port that is free at that moment, so the
        // client's first connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // the server comes up while the client waits for its first retry
        CompletableFuture<HttpServer> late = CompletableFuture.supplyAsync(() -> {
            try {
                Thread.sleep(300);
                return serve(port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The request can succeed only if the client tries again after the refused connection,
        // once the late server is listening.
        try (HTTPResponse response = this.client.execute(new HTTPRequest.Builder().url("localhost", port).get("/text_plain").build())) {
            assertEquals(200, response.getCode());
        } finally {
            // Stops the late server even when execute fails; get waits up to five seconds and
            // rethrows anything that kept the server from starting.
            late.get(5, TimeUnit.SECONDS).stop(0);
        }
    }

    /**
     * Renders one reply of the given type path and echoed body as the requested class.
     */
    private <T> T render(String type, String body, Class<T> as) throws Exception {
        try (HTTPResponse response = this.client.execute(builder().get("/" + type).addParameter("body", body).build())) {
            T rendered = this.registry.renderResponse(response, as);
            // a stream is read before the response closes
            return rendered instanceof InputStream stream ? as.cast(new ByteArrayInputStream(stream.readAllBytes())) : rendered;
        }
    }

    @Test
    void rendersByContentType() throws Exception {
        assertEquals(1, render("application_json", "{\"a\":1}", JSONObject.class).getInt("a"));
        // The path text_html;charset=UTF-8 gives a content type with a parameter, which must still
        // be rendered as a String.
        assertEquals("<p>", render("text_html;charset=UTF-8", "<p>", String.class));
        assertEquals("plain", render("text_plain", "plain", String.class));
        for (String image : new String[]{"image_jpeg", "image_png", "image_gif"}) {
            try (InputStream stream = render(image, "img", InputStream.class)) {
                assertEquals("img", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void renderingRefusesUnknownTypesOtherClassesAndBadJson() {
        // XML has no renderer, plain text cannot become a JSONObject, and broken JSON cannot be
        // parsed; each case raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> render("application_xml", "<a/>", String.class));
        assertThrows(IllegalArgumentException.class, () -> render("text_plain", "plain", JSONObject.class));
        assertThrows(IllegalArgumentException.class, () -> render("application_json", "{broken", JSONObject.class));
    }
}
