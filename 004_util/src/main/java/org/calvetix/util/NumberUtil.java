package org.calvetix.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles number parsing, conversion and random number generation.
 *
 */
public final class NumberUtil {

    private static final Logger log = LoggerFactory.getLogger(NumberUtil.class);

    private static final String EXCEPTION_MESSAGE = "The specified string '%s' does not contain any parsable %s value.";

    /**
     * The pseudo random number generator instance.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Generates a random integer within the specified scale.
     *
     * @param min The minimum value to process.
     * @param max The maximum value to process.
     * @return A random integer between the specified minimum and the maximum value.
     */
    public static int randomInteger(final int min, final int max) {
        // Both bounds are inclusive. For example, min 1 and max 6 gives nextInt(6) + 1, a value
        // from 1 to 6. If max - min + 1 is not positive, including when it overflows, nextInt
        // throws IllegalArgumentException.
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Generates a random float within the specified scale.
     *
     * @param min The minimum value to process.
     * @param max The maximum value to process.
     * @return A random float between the specified minimum and the maximum value.
     */
    public static float randomFloat(final float min, final float max) {
        // nextFloat lies in [0, 1), so min is inclusive and max is exclusive.
        return random.nextFloat() * (max - min) + min;
    }

    /**
     * Generates a random double value within the specified scale.
     *
     * @param min The minimum value to process.
     * @param max The maximum value to process.
     * @return A random double value between the specified minimum and the maximum value.
     */
    public static double randomDouble(final double min, final double max) {
        // nextDouble lies in [0, 1), so min is inclusive and max is exclusive.
        return random.nextDouble() * (max - min) + min;
    }

    /**
     * Converts the specified integer to its string representation.
     *
     * @param number The number to convert.
     * @return The string representation of the specified number.
     */
    public static String i2s(final Integer number) {
        // The Integer is unboxed, so a null argument throws NullPointerException.
        return Integer.toString(number);
    }

    /**
     * Converts the specified integer to its string representation.
     *
     * @param number The number to convert.
     * @return The string representation of the specified number.
     */
    public static String i2s(final int number) {
        return Integer.toString(number);
    }

    /**
     * Converts the specified number string into its integer presentation.
     *
     * @param number The string representation of a number to convert.
     * @return The integer value of the specified string representation.
     */
    public static int s2i(final String number) {
        // Non-numeric input throws NumberFormatException. No part of the string is extracted.
        return Integer.parseInt(number);
    }

    /**
     * Extracts a number from the specified string representation.
     *
     * @param string The string to extract the parsed number from.
     * @return The parsed number from the specified string.
     */
    public static Number extractNumber(final String string) {
        // The decimal path runs first and accepts any digit, so any string containing a digit
        // yields a Double ("12" gives 12.0). The integer-or-roman path is reached only when there
        // is no digit.
        Number number = null;
        try {
            number = extractDouble(string);
        } catch (final IllegalArgumentException e) {
            log.debug("{}", e.getMessage());
        }
        if (number != null) {
            return number;
        }
        try {
            return extractIntegerOrRoman(string);
        } catch (final IllegalArgumentException e) {
            log.debug("{}", e.getMessage());
            throw e;
        }
    }

    /**
     * Used to fetch digits from the specified <strong>String</strong>.
     */
    private static final Pattern EXTRACT_NUMBER = Pattern.compile("\\d++(?:,\\d+)*+");

    /**
     * Anchored at both ends, so the whole string must be an upper-case roman numeral. Four leading
     * Ms cap the value at MMMMCMXCIX, which is 4999.
     */
    private static final Pattern EXTRACT_ROMAN = Pattern.compile("^M{0,4}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3})$");

    /**
     * Returns the integer or roman representation of the input string, i.e. an integer typed string or a roman numeral.
     *
     * @param string The sequence string to process.
     * @return The integer value of the parsed number or roman numeral.
     * @throws IllegalArgumentException Thrown in case of an illegal roman format.
     */
    public static int extractIntegerOrRoman(final String string) {
        return extractIntegerOrRoman(string, Locale.US);
    }

    /**
     * Returns the integer or roman representation of the input string, i.e. an integer typed string or a roman numeral.
     *
     * @param string The sequence string to process.
     * @param locale The locale to use when retrieving the content of the specified numeric string.
     * @return The integer value of the parsed number or roman numeral.
     * @throws IllegalArgumentException Thrown in case of an illegal roman format.
     */
    public static int extractIntegerOrRoman(final String string, final Locale locale) {
        // Digits take precedence, and roman numerals are tried only when the string has no digit
        // at all.
        var m = EXTRACT_NUMBER.matcher(string);
        // find takes the first digit group anywhere in the string. For example, "Vol. 3" gives 3.
        if (m.find()) {
            try {
                // Under Locale.US commas group thousands, so "1,234" gives 1234. intValue drops
                // any fraction and narrows values beyond the int range.
                return NumberFormat.getNumberInstance(locale).parse(m.group()).intValue();
            } catch (final ParseException e) {
                log.debug("Unable to parse '{}' with locale '{}': {}", string, locale, e.getMessage(), e);
                return Integer.parseInt(m.group());
            }
        }
        m = EXTRACT_ROMAN.matcher(string);
        if (m.find()) {
            final var rn = new RomanNumeral(m.group());
            return rn.toInt();
        }
        throw new IllegalArgumentException(EXCEPTION_MESSAGE.formatted(string, "integer or roman number"));
    }

    /**
     * Extracts the number with a comma from the specified string. If there is no processable number found, then <code>-1</code> is returned.
     *
     * @param string The string to process using pattern matching.
     * @return The number or <code>-1</code> when the number has no digits.
     */
    public static double extractDoubleWithComma(final String string)  {
        // -1 is the not-found value. The pattern has no minus sign, so a real match is never
        // negative.
        if (string == null || string.isEmpty()) {
            return -1d;
        }
        // With comma check
        final var m = EXTRACT_NUMBER.matcher(string);
        if (!m.find()) {
            return -1d;
        }
        // Commas are treated as thousands separators, so "1,234,567" gives 1234567.0. The pattern
        // stops at '.', so "3.5" gives 3.0.
        final var rep = m.group().replace(",", "");
        if (rep.isEmpty()) {
            return -1d;
        }
        return Double.parseDouble(rep);
    }

    /**
     * Used to extract a float value from the given string.
     */
    private static final Pattern FETCH_FLOAT = Pattern.compile("\\d++(?:,\\d+)*+(?:\\.\\d+)?");

    /**
     * Extracts the double value from the specified string.
     *
     * @param string The string to process.
     * @return The parsed double value.
     */
    public static double extractDouble(final String string) {
        final var m = FETCH_FLOAT.matcher(string);
        if (!m.find()) {
            throw new IllegalArgumentException(EXCEPTION_MESSAGE.formatted(string, "double"));
        }
        try {
            // Only the first number counts and any sign is ignored. For example, "-2.5 and 7"
            // gives 2.5, and "1,234.5" gives 1234.5.
            return NumberFormat.getNumberInstance(Locale.US).parse(m.group()).doubleValue();
        } catch (final ParseException e) {
            log.debug("{}", e.getMessage(), e);
            final var rep = m.group().replace(",", "");
            // When parsing fails, commas are stripped and the group is read as plain digits with
            // an optional fraction.
            return Double.parseDouble(rep);
        }
    }

    /**
     * Extracts the float value from the specified string.
     *
     * @param string The string to process.
     * @return The parsed float value.
     */
    public static float extractFloat(final String string) {
        return extractFloat(string, Locale.US);
    }

    /**
     * Extracts the float value from the specified string.
     *
     * @param string The string to process.
     * @param locale The locale to use when retrieving the content of the specified numeric string.
     * @return The parsed float value.
     */
    public static float extractFloat(final String string, final Locale locale) {
        final var m = FETCH_FLOAT.matcher(string);
        if (!m.find()) {
            throw new IllegalArgumentException(EXCEPTION_MESSAGE.formatted(string, "float"));
        }
        try {
            // Comma handling depends on the locale. "1,5" gives 15 under Locale.US and 1.5 under
            // Locale.GERMANY.
            return NumberFormat.getNumberInstance(locale).parse(m.group()).floatValue();
        } catch (ParseException e) {
            log.debug("Unable to parse '{}' with locale '{}': {}", string, locale, e.getMessage(), e);
            // When parsing fails, commas are taken as decimal points instead, the opposite of
            // extractDouble.
            final var rep = m.group().replace(",", ".");
            return Float.parseFloat(rep);
        }
    }

    /**
     * Determines if the specified string starts with digits.
     */
    private static final Pattern DIGITS_ONLY = Pattern.compile("^\\d+");

    /**
     * Performs a pattern matching, either the specified string contains only digits.
     *
     * @param string The string to evaluate using pattern matching.
     * @return <code>true</code>, if the specified string starts with digits.
     */
    public static boolean isDigitsOnly(final String string) {
        // Only a leading digit is required. "12abc" gives true, and "" or "a1" gives false.
        final var m = DIGITS_ONLY.matcher(string);
        return m.find();
    }

    /**
     * Used to match the number prefix of a given text.
     */
    private static final Pattern TRIM_NUMBER = Pattern.compile("^\\d*:\\s?");

    /**
     * Bytes per kilobyte for the rate, which is binary.
     */
    private static final float KILOBYTE = 1024F;
    /**
     * Serves both as milliseconds per second and as the KB/s threshold for switching to MB/s.
     */
    private static final short K = 1000;

    /**
     * Removes the numeric prefix from the specified string.
     *
     * @param string The string to trim the prefixed numbers.
     * @return The trimmed string.
     */
    public static String trimNumber(final String string) {
        // Strips a leading "digits: " prefix, so "12: Title" gives "Title". Because \d* also
        // matches no digits, ":Title" gives "Title" as well.
        final var m = TRIM_NUMBER.matcher(string);
        return m.replaceAll("");
    }

    /**
     * Calculates the data rate of the specified bytes processed and their respective time delta.
     *
     * @param bytesDownloaded The number of streamed bytes.
     * @param startTime       The start time in milliseconds of processing the specified contents.
     * @param endTime         The end time in milliseconds of processing the specified contents.
     * @return The stringified data rate.
     */
    public static String calculateRate(final long bytesDownloaded, final long startTime, final long endTime) {
        // Elapsed time is clamped to at least 1 ms, so a zero or negative delta cannot divide by
        // zero. For example, 2,048,000 bytes over 2000 ms is 2000 KB / 2 s = 1000.0.
        final var rate = Precision.round((bytesDownloaded / KILOBYTE) / (Math.max(1, endTime - startTime) / (double) K), 2);
        // Strictly above 1000 KB/s the value is divided by 1024. For example, 1500.0 becomes "1.46
        // MBytes/sec", while exactly 1000.0 stays in KBytes/sec.
        if (rate > K) {
            return String.valueOf(Precision.round(rate / KILOBYTE, 2)).concat(" MBytes/sec");
        } else {
            return String.valueOf(rate).concat(" KBytes/sec");
        }
    }

}
