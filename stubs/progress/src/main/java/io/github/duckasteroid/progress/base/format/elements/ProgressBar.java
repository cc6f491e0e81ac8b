/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * A bar of a fixed width: chars[0] fills the cells done, chars[1] the cell in progress, chars[2] the cells to do.
 */
public class ProgressBar implements FormatElement {

    private final int width;
    private final char[] chars;

    public ProgressBar(int width, char[] chars) {
        this.width = width;
        this.chars = chars;
    }

    @Override
    public String render(ProgressMonitor monitor) {
        double cells = Math.max(0d, monitor.getFraction()) * this.width;
        int full = (int) cells;
        StringBuilder bar = new StringBuilder(String.valueOf(this.chars[0]).repeat(full));
        if (full < this.width && cells > full) {
            bar.append(this.chars[1]);
        }
        return bar.append(String.valueOf(this.chars[2]).repeat(this.width - bar.length())).toString();
    }
}
