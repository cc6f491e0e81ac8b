package org.calvetix.util;

/**
 * Provides a collection of ANSI escape codes to colour the messages written into the console.
 *
 */
public enum ConsoleANSIColor {
    /**
     * Resets the colour to the console's default.
     */
    RESET("\u001B[0m"),

    /**
     * Yellow.
     */
    YELLOW("\u001B[33m"),

    /**
     * Cyan.
     */
    CYAN("\u001B[36m"),

    /**
     * Bright red.
     */
    BRIGHT_RED("\u001B[91m"),

    /**
     * Bright green.
     */
    BRIGHT_GREEN("\u001B[92m");

    private final String code;

    ConsoleANSIColor(final String code) {
        this.code = code;
    }

    /**
     * Returns the ANSI escape code.
     *
     * @return The ANSI escape code.
     */
    public String getANSICode() {
        return this.code;
    }
}
