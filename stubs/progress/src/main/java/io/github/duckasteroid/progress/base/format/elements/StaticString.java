/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * A fixed text.
 */
public class StaticString implements FormatElement {

    public static final StaticString WHITESPACE = new StaticString(" ");

    private final String text;

    private StaticString(String text) {
        this.text = text;
    }

    @Override
    public String render(ProgressMonitor monitor) {
        return this.text;
    }
}
