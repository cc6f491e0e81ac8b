/*
 * HTTP request methods; the fetcher maps each by name onto Jsoup's methods.
 */
package org.calvetix.webpagefetcher;

public enum HTTPMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS,
    TRACE
}
