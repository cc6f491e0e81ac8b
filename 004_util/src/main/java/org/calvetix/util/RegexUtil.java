package org.calvetix.util;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all sort of regular expressions and pattern matching.
 *
 */
@Deprecated(since = "2.1.0", forRemoval = true)
public final class RegexUtil {

    private static final Logger log = LoggerFactory.getLogger(RegexUtil.class);

    /**
     * Takes the specified quoted filename and unquotes every quoted character.
     *
     * @param string The quoted string, usually a filename.
     * @return The possibly unquoted string.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static String unQuoteString(final String string) {
        // Forwards unchanged to StringUtil.unquote.
        return StringUtil.unquote(string);
    }

    /**
     * Returns the integer or string representation of the input string, i.e. an integer or roman number.
     *
     * @param string The string to process.
     * @return The integer value.
     * @throws IllegalArgumentException Thrown in case of an invalid integer string format.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static int extractInteger(final String string) {
        // Defaults to Locale.US, so commas are read as thousands separators.
        return extractInteger(string, Locale.US);
    }

    /**
     * Returns the integer or string representation of the input string, i.e. an integer or roman number.
     *
     * @param string The string to process.
     * @param locale The locale to use when retrieving the content of the specified numeric string.
     * @return The integer value.
     * @throws IllegalArgumentException Thrown in case of an invalid integer string format.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static int extractInteger(final String string, final Locale locale) {
        // Despite the name, this also accepts a roman numeral when the string contains no digit.
        return NumberUtil.extractIntegerOrRoman(string, locale);
    }

    /**
     * Used to extract a float value from the given string.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static float extractFloat(final String string) {
        // Defaults to Locale.US, so "1,5" is read as 15.
        return extractFloat(string, Locale.US);
    }

    /**
     * Extracts the float value from the specified string.
     *
     * @param string The string to process.
     * @param locale The locale to use when retrieving the content of the specified numeric string.
     * @return The parsed float value.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static float extractFloat(final String string, final Locale locale) {
        // Forwards unchanged, including the fallback that treats commas as decimal points.
        return NumberUtil.extractFloat(string, locale);
    }

    /**
     * Performs a pattern matching, either the specified string contains only digits.
     *
     * @param string The string to evaluate using pattern matching.
     * @return <code>true</code>, if the specified string starts with digits.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static boolean isDigitsOnly(final String string) {
        // Returns true for any string that starts with a digit, not only all-digit strings.
        return NumberUtil.isDigitsOnly(string);
    }

    /**
     * Extracts a number from the specified string representation.
     *
     * @param string The string to extract the parsed number from.
     * @return The parsed number from the specified string.
     */
    @Deprecated(since = "2.1.0", forRemoval = true)
    public static Number extractNumber(final String string) {
        // Yields a Double whenever the string contains a digit.
        return NumberUtil.extractNumber(string);
    }
}
