/*
 * Pairs a parsed page with whether it was freshly downloaded rather than cached.
 */
package org.calvetix.webpagefetcher;

import org.jsoup.nodes.Document;

public interface FetchedResult {

    boolean wasModified();

    Document getContent();
}
