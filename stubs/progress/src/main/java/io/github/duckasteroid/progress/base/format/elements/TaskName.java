/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * The name of the monitor's task.
 */
public class TaskName implements FormatElement {

    @Override
    public String render(ProgressMonitor monitor) {
        return monitor.getTaskName();
    }
}
