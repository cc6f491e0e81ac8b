/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * One part of a console line, drawn from the state of a monitor.
 */
public interface FormatElement {

    String render(ProgressMonitor monitor);
}
