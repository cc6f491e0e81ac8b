package org.calvetix.util;

/**
 * Handles all sort of console specific stuff.
 *
 */
public class ConsoleUtil {

    /**
     * A bare carriage return moves the cursor to the start of the line without advancing it. The
     * next output then overwrites the current line, which the printR variants use to redraw a
     * status line in place.
     */
    private static final String CR = "\r";

    /**
     * This is a format specifier, not a literal newline. It only becomes the platform line
     * separator because every message passes through printf.
     */
    private static final String NEWLINE = "%n";

    /**
     * Prints the message represented by {@link java.lang.String} with the given {@link java.lang.Object} arguments to {@link java.lang.System#out}.
     *
     * @param message The message to print.
     * @param args    Objects of which the field values are used to modify the format of the string to print.
     */
    public static void print(final String message, final Object... args) {
        // The message itself is the format string, so a literal percent sign must be written as
        // %%. Otherwise it is read as a conversion and may consume an argument or throw.
        System.out.printf(message, args);
    }

    /**
     * Prints the message represented by {@link java.lang.String} with the given {@link java.lang.Object} arguments to {@link java.lang.System#out} and appends
     * a newline character.
     *
     * @param message The message to print.
     * @param args    Objects of which the field values are used to modify the format of the string to print.
     */
    public static void printL(final String message, final Object... args) {
        print(message + NEWLINE, args);
    }

    /**
     * Prints the message represented by {@link java.lang.String} with the given {@link java.lang.Object} arguments to {@link java.lang.System#out} and appends
     * a return character.
     *
     * @param message The message to print.
     * @param args    Objects of which the field values are used to modify the format of the string to print.
     */
    public static void printR(final String message, final Object... args) {
        print(message + CR, args);
    }

    /**
     * Prints the message represented by {@link java.lang.String} with the given {@link java.lang.Object} arguments to {@link java.lang.System#out} and prepends
     * a return character.
     *
     * @param message The message to print.
     * @param args    Objects of which the field values are used to modify the format of the string to print.
     */
    public static void printRR(final String message, final Object... args) {
        print(CR + message, args);
    }

    /**
     * Prints the message represented by {@link java.lang.String} with the given {@link java.lang.Object} arguments to {@link java.lang.System#out}, prepends
     * and appends a return character.
     *
     * @param message The message to print.
     * @param args    Objects of which the field values are used to modify the format of the string to print.
     */
    public static void printRRR(final String message, final Object... args) {
        print(CR + message + CR, args);
    }

    /**
     * Prints the message represented by {@link java.lang.String} with the given {@link java.lang.Object} arguments to {@link java.lang.System#out} and prepends
     * a return character and appends a newline character.
     *
     * @param message The message to print.
     * @param args    Objects of which the field values are used to modify the format of the string to print.
     */
    public static void printRRL(final String message, final Object... args) {
        print(CR + message + NEWLINE, args);
    }

    /**
     * Prints a character to {@link java.lang.System#out} and prepends a return character and appends a newline character.
     *
     * @param character The character to print.
     */
    public static void printRRL(final char character) {
        // The character is also treated as part of a format string, so a lone '%' is combined with
        // the appended specifier rather than printed as is.
        printRRL(String.valueOf(character));
    }

    /**
     * Returns the specified text with the console colour character derived from the specified console colour.
     *
     * @param text   The text to modify.
     * @param colour The color code.
     * @return The modified text.
     */
    public static String colourise(final String text, final ConsoleANSIColor colour) {
        // The reset code is always appended so the colour does not carry over into later console
        // output.
        return colour.getANSICode() + text + ConsoleANSIColor.RESET.getANSICode();
    }

    /**
     * Returns the specified character with the console colour character derived from the specified console colour.
     *
     * @param character The character to modify.
     * @param colour    The color code.
     * @return The modified character.
     */
    public static String colourise(final char character, final ConsoleANSIColor colour) {
        return colourise(String.valueOf(character), colour);
    }

    /**
     * Encodes the specified text in {@link java.awt.Color} (24-bit color) and adds the reset code.
     *
     * @param text  The text to modify.
     * @param red   The red component.
     * @param green The green component.
     * @param blue  The blue component.
     * @return The modified text.
     */
    public static String colouriseRGB(final String text, final int red, final int green, final int blue) {
        // Each component must fit in one byte, 0 to 255. Out-of-range values are rejected instead
        // of emitting a sequence the terminal would misread.
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException("Valid 24-bit colors must be within the range of 0-255.");
        }
        return "\u001B[38;2;" + red + ";" + green + ";" + blue + "m" + text + ConsoleANSIColor.RESET.getANSICode();
    }
}
