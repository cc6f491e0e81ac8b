/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.base.format.elements;

import io.github.duckasteroid.progress.ProgressMonitor;

/**
 * A character that turns by one step each time the line is drawn.
 */
public class Spinner implements FormatElement {

    public static final String SPINNER_SLASHES = "|/-\\";

    private final String frames;
    private int step;

    public Spinner(String frames) {
        this.frames = frames;
    }

    @Override
    public String render(ProgressMonitor monitor) {
        return String.valueOf(this.frames.charAt(this.step++ % this.frames.length()));
    }
}
