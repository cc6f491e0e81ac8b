/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format;

import io.github.duckasteroid.progress.ProgressMonitor;
import io.github.duckasteroid.progress.base.format.elements.FormatElement;

/**
 * A format made of elements drawn one after the other.
 */
public class CompoundFormat implements ProgressFormat {

    private final FormatElement[] elements;

    public CompoundFormat(FormatElement... elements) {
        this.elements = elements;
    }

    @Override
    public String format(ProgressMonitor monitor) {
        StringBuilder line = new StringBuilder();
        for (FormatElement element : this.elements) {
            line.append(element.render(monitor));
        }
        return line.toString();
    }
}
