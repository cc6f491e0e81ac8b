/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.console;

import io.github.duckasteroid.progress.ProgressMonitor;
import io.github.duckasteroid.progress.base.format.ProgressFormat;

/**
 * Creates monitors that draw their progress on the console.
 */
public final class ConsoleProgress {

    private ConsoleProgress() {
    }

    /**
     * @param format     draws the monitor's state
     * @param lineByLine true to print each update on a new line, false to redraw the same console line
     * @return a monitor without a task name
     */
    public static ProgressMonitor createConsoleMonitor(ProgressFormat format, boolean lineByLine) {
        return new ProgressMonitor(null, format, lineByLine);
    }
}
