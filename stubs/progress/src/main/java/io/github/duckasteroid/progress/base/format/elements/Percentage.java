/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * The share of the work done in percent, "?" while the size is unknown.
 */
public class Percentage implements FormatElement {

    @Override
    public String render(ProgressMonitor monitor) {
        double fraction = monitor.getFraction();
        return fraction < 0 ? "  ?%" : String.format("%3d%%", Math.round(fraction * 100));
    }
}
