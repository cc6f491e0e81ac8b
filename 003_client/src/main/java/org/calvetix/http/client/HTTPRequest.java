/*
 * An immutable pair of target host and Apache classic request, built with the fluent Builder. The
 * Builder collects a host from one of the url overloads, a method and path from the verb methods
 * (GET and "/" unless changed), and query parameters. build creates the matching Http* request,
 * appends the parameters to its URI and copies the host's scheme onto it. HTTPClient sends host
 * and request together and reads getURL for logging.
 */
package org.calvetix.http.client;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpOptions;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpTrace;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.net.URIBuilder;

public record HTTPRequest(HttpHost host, ClassicHttpRequest request) {

    /**
     * Throws URISyntaxException when the request's URI cannot be formed, and HTTPClient reports
     * that as InvalidURLException.
     */
    public String getURL() throws URISyntaxException {
        return this.request.getUri().toString();
    }

    public static class Builder {

        /**
         * Adding a name that is already present replaces its value, and the query follows HashMap
         * iteration order, not the order of the calls.
         */
        private final Map<String, String> parameters = new HashMap<>(4);

        private String  path;
        private Method  method;
        /**
         * Stays null until a url overload is called, and build needs it, so call url before build.
         */
        private HttpHost host;

        public Builder() {
            this.path = "/";
            this.method = Method.GET;
        }

        /**
         * Each url overload replaces the host, so the last call wins. Without a scheme, HttpHost's
         * default scheme applies.
         */
        public Builder url(String hostname) {
            this.host = new HttpHost(hostname);
            return this;
        }

        public Builder url(String scheme, String hostname) {
            this.host = new HttpHost(scheme, hostname);
            return this;
        }

        public Builder url(String scheme, String hostname, int port) {
            this.host = new HttpHost(scheme, hostname, port);
            return this;
        }

        public Builder url(String hostname, int port) {
            this.host = new HttpHost(hostname, port);
            return this;
        }

        /**
         * Each verb method sets the method and the path together, so a later verb call overrides
         * both.
         */
        public Builder get(String path) {
            return method(Method.GET, path);
        }

        public Builder head(String path) {
            return method(Method.HEAD, path);
        }

        public Builder post(String path) {
            return method(Method.POST, path);
        }

        public Builder put(String path) {
            return method(Method.PUT, path);
        }

        public Builder delete(String path) {
            return method(Method.DELETE, path);
        }

        public Builder trace(String path) {
            return method(Method.TRACE, path);
        }

        public Builder options(String path) {
            return method(Method.OPTIONS, path);
        }

        public Builder patch(String path) {
            return method(Method.PATCH, path);
        }

        public Builder addParameter(String name, String value) {
            this.parameters.put(name, value);
            return this;
        }

        private Builder method(Method method, String path) {
            this.path = path;
            this.method = method;
            return this;
        }

        public HTTPRequest build() throws URISyntaxException {
            // The eight verbs that the Builder can set each map to their own request class. Any
            // other Method constant falls to default.
            ClassicHttpRequest httpRequest = switch (this.method) {
                case GET -> new HttpGet(this.path);
                case HEAD -> new HttpHead(this.path);
                case POST -> new HttpPost(this.path);
                case PUT -> new HttpPut(this.path);
                case DELETE -> new HttpDelete(this.path);
                case TRACE -> new HttpTrace(this.path);
                case OPTIONS -> new HttpOptions(this.path);
                case PATCH -> new HttpPatch(this.path);
                default -> throw new IllegalArgumentException("Unknown method '" + this.method + "'");
            };

            // The parameters are appended to any query already in the path, for example
            // get("/a?x=1") plus addParameter("y", "2") gives "/a?x=1&y=2". URIBuilder
            // percent-encodes the values.
            URIBuilder parametersBuilder = new URIBuilder(httpRequest.getUri());
            parameters.forEach(parametersBuilder::addParameter);
            httpRequest.setUri(parametersBuilder.build());
            // The request carries the host's scheme, so the path-only request and the HttpHost
            // agree on http or https.
            httpRequest.setScheme(this.host.getSchemeName());

            return new HTTPRequest(this.host, httpRequest);
        }
    }
}
