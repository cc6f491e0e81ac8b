/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress;

import io.github.duckasteroid.progress.base.format.ProgressFormat;

/**
 * Tracks the work done on a task and draws it with its format on the console line after each change.
 */
public class ProgressMonitor implements AutoCloseable {

    private final String taskName;
    private final ProgressFormat format;
    private final boolean lineByLine;
    private long size;
    private long workDone;
    private String status = "";
    private boolean done;

    /**
     * @param taskName   the name shown for the task, may be null
     * @param format     draws the monitor's state
     * @param lineByLine true to print each update on a new line, false to redraw the same console line
     */
    public ProgressMonitor(String taskName, ProgressFormat format, boolean lineByLine) {
        this.taskName = taskName;
        this.format = format;
        this.lineByLine = lineByLine;
    }

    public synchronized void setSize(long size) {
        this.size = size;
    }

    public synchronized void worked(long amount, String status) {
        this.workDone += amount;
        this.status = status;
        draw();
    }

    public synchronized void done() {
        this.done = true;
        if (this.size > 0) {
            this.workDone = this.size;
        }
        draw();
    }

    /**
     * Finishes the console line of this monitor.
     */
    @Override
    public void close() {
        System.out.println();
    }

    public ProgressMonitor newSubTask(String name) {
        return new ProgressMonitor(name, this.format, this.lineByLine);
    }

    public String getTaskName() {
        return this.taskName == null ? "" : this.taskName;
    }

    public String getStatus() {
        return this.status == null ? "" : this.status;
    }

    /**
     * @return the share of the work done, from 0 to 1, or -1 while the size is unknown
     */
    public synchronized double getFraction() {
        if (this.done) {
            return 1d;
        }
        return this.size > 0 ? Math.min(1d, (double) this.workDone / this.size) : -1d;
    }

    private void draw() {
        String line = this.format.format(this);
        System.out.print(this.lineByLine ? line + System.lineSeparator() : "\r" + line);
        System.out.flush();
    }
}
