/*
 * Immutable FetchedResult built through the Lombok builder; the service marks cache hits
 * unmodified and network downloads modified. The all-args constructor is package-private, so
 * outside code must use the builder.
 */
package org.calvetix.webpagefetcher.impl;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import org.jsoup.nodes.Document;
import org.calvetix.webpagefetcher.FetchedResult;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FetchedResultImpl implements FetchedResult {

    private final boolean modified;
    private final Document document;

    @Override
    public boolean wasModified() {

        return modified;
    }

    @Override
    public Document getContent() {

        return document;
    }
}
