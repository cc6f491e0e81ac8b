/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * Turns the state of a monitor into the text of its console line.
 */
public interface ProgressFormat {

    String format(ProgressMonitor monitor);
}
