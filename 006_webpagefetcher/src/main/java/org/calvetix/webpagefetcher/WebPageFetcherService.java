/*
 * Declares page retrieval as parsed Jsoup documents, either always from the network or through a
 * file cache whose result also says whether the page was downloaded anew. String overloads take a
 * URL that still has to be parsed, and the shorter overloads default to GET with no parameters.
 * The considerQueryParams flag decides whether the URL query becomes part of the cache key.
 */
package org.calvetix.webpagefetcher;

import java.net.URL;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.calvetix.webpagefetcher.exceptions.WebPageNotFoundException;

public interface WebPageFetcherService {

    Document fetch(URL url) throws WebPageNotFoundException;
    Document fetch(URL url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException;
    Document fetch(String url) throws WebPageNotFoundException;
    Document fetch(String url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException;

    FetchedResult fetchAndCache(URL url) throws WebPageNotFoundException;
    FetchedResult fetchAndCache(URL url, boolean considerQueryParams) throws WebPageNotFoundException;
    FetchedResult fetchAndCache(URL url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException;
    FetchedResult fetchAndCache(String url) throws WebPageNotFoundException;
    FetchedResult fetchAndCache(String url, HTTPMethod method, Map<String, String> params) throws WebPageNotFoundException;
    FetchedResult fetchAndCache(URL url, HTTPMethod method, Map<String, String> params, boolean considerQueryParams) throws WebPageNotFoundException;
}
