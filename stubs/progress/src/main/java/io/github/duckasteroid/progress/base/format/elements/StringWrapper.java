/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * Puts a text before and after another element.
 */
public class StringWrapper implements FormatElement {

    private final String prefix;
    private final FormatElement element;
    private final String suffix;

    private StringWrapper(String prefix, FormatElement element, String suffix) {
        this.prefix = prefix;
        this.element = element;
        this.suffix = suffix;
    }

    public static StringWrapper prefix(String prefix, FormatElement element) {
        return new StringWrapper(prefix, element, "");
    }

    public static StringWrapper wrap(String prefix, FormatElement element, String suffix) {
        return new StringWrapper(prefix, element, suffix);
    }

    @Override
    public String render(ProgressMonitor monitor) {
        return this.prefix + this.element.render(monitor) + this.suffix;
    }
}
