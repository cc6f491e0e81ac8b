package org.calvetix.util;

/**
 * Represents a roman numeral, such as <code>MCMXCIV</code>, and its integer value.
 *
 */
public class RomanNumeral {

    private static final String SYMBOLS = "IVXLCDM";

    private static final int[] VALUES = {1, 5, 10, 50, 100, 500, 1000};

    private final int value;

    /**
     * Parses the specified roman numeral.
     *
     * @param numeral The roman numeral.
     * @throws IllegalArgumentException Thrown when the numeral is empty or holds a character that is not a roman numeral.
     */
    public RomanNumeral(final String numeral) {
        if (numeral == null || numeral.isEmpty()) {
            throw new IllegalArgumentException("An empty string is not a roman numeral.");
        }
        var sum = 0;
        for (var i = 0; i < numeral.length(); i++) {
            final var current = valueOf(numeral, i);
            // A smaller numeral before a bigger one is subtracted, e.g. IV
            sum += i + 1 < numeral.length() && current < valueOf(numeral, i + 1) ? -current : current;
        }
        this.value = sum;
    }

    private static int valueOf(final String numeral, final int index) {
        final var position = SYMBOLS.indexOf(Character.toUpperCase(numeral.charAt(index)));
        if (position < 0) {
            throw new IllegalArgumentException("'" + numeral + "' is not a roman numeral.");
        }
        return VALUES[position];
    }

    /**
     * Returns the integer value of the roman numeral.
     *
     * @return The integer value.
     */
    public int toInt() {
        return this.value;
    }
}
