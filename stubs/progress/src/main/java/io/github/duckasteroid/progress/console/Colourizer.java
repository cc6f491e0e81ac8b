/*
 * Stand-in for the console progress library io.github.duckasteroid.progress, which Maven Central does not serve:
 * only the members that IOUtil and DoggloungePodcastDownloader call, written from those callers.
 */
package io.github.duckasteroid.progress.console;

import io.github.duckasteroid.progress.ProgressMonitor;
import io.github.duckasteroid.progress.base.format.elements.FormatElement;

/**
 * Draws another element in an ANSI colour.
 */
public class Colourizer implements FormatElement {

    private static final String RESET = "\u001B[0m";

    public enum Color {
        GREEN("\u001B[32m"),
        YELLOW("\u001B[33m");

        private final String code;

        Color(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    private final String code;
    private final FormatElement element;

    public Colourizer(String code, FormatElement element) {
        this.code = code;
        this.element = element;
    }

    @Override
    public String render(ProgressMonitor monitor) {
        return this.code + this.element.render(monitor) + RESET;
    }
}
