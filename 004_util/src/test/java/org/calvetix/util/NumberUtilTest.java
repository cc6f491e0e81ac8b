/*
 * Pins down how NumberUtil pulls numbers out of free text. Separators follow the locale, and
 * integer extraction falls back to roman numerals when the text has no digits. Failures raise
 * IllegalArgumentException, except in extractDoubleWithComma, which answers -1. It also covers
 * small helpers, transfer-rate text and random values kept within inclusive bounds.
 */
package org.calvetix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class NumberUtilTest {

    @Test
    void extractIntegerOrRomanReadsDigitsWithTheLocaleThenRomanNumerals() {
        // The comma is read as a grouping separator here, so 1,234 gives 1234.
        assertEquals(1234, NumberUtil.extractIntegerOrRoman("Episode 1,234"));
        // In German the comma is the decimal separator, so only the integer part 1 is kept.
        assertEquals(1, NumberUtil.extractIntegerOrRoman("1,234", Locale.GERMANY));
        assertEquals(1994, NumberUtil.extractIntegerOrRoman("MCMXCIV"));
        assertEquals(14, NumberUtil.extractIntegerOrRoman("XIV"));
        assertThrows(IllegalArgumentException.class, () -> NumberUtil.extractIntegerOrRoman("Episode ten"));
        // the roman pattern matches an empty string, which is no numeral
        assertThrows(IllegalArgumentException.class, () -> NumberUtil.extractIntegerOrRoman(""));
    }

    @Test
    void deprecatedRegexUtilHandsOnToNumberUtil() {
        // The deprecated class must give the same results, including the roman fallback and German
        // decimals.
        assertEquals(12, RegexUtil.extractInteger("XII"));
        assertEquals(2.5f, RegexUtil.extractFloat("2,5", Locale.GERMANY));
    }

    @Test
    void extractsDecimalNumbers() {
        assertEquals(3.5, NumberUtil.extractNumber("rated 3.5 stars"));
        // A grouping comma and a decimal point together: 1,234.5 gives 1234.5.
        assertEquals(1234.5, NumberUtil.extractDouble("size 1,234.5 MB"));
        assertThrows(IllegalArgumentException.class, () -> NumberUtil.extractDouble("none"));
        assertEquals(2.5f, NumberUtil.extractFloat("2,5 kg", Locale.GERMANY));
        assertEquals(2.5f, NumberUtil.extractFloat("2.5 kg"));
        assertThrows(IllegalArgumentException.class, () -> NumberUtil.extractFloat("none"));
    }

    @Test
    void extractDoubleWithCommaGivesMinusOneWithoutDigits() {
        assertEquals(1234d, NumberUtil.extractDoubleWithComma("1,234 plays"));
        // Null and text without digits both give -1 instead of an exception.
        assertEquals(-1d, NumberUtil.extractDoubleWithComma(null));
        assertEquals(-1d, NumberUtil.extractDoubleWithComma("no plays"));
    }

    @Test
    void digitsPrefixesAndConversions() {
        // Digits at the start count, but a number after a word does not.
        assertTrue(NumberUtil.isDigitsOnly("12 tracks"));
        assertFalse(NumberUtil.isDigitsOnly("track 12"));
        // trimNumber drops the leading track number together with its colon and space.
        assertEquals("Intro", NumberUtil.trimNumber("01: Intro"));
        assertEquals("42", NumberUtil.i2s(42));
        assertEquals(42, NumberUtil.s2i("42"));
    }

    @Test
    void calculateRateSwitchesToMegabytesAboveAThousandKilobytes() {
        // With 0 and 1000 as the time arguments, 2048 bytes give 2048 / 1024 = 2.0 KBytes/sec; 4
        // MiB is 4096 KBytes, above a thousand, so it is shown as 4096 / 1024 = 4.0 MBytes/sec.
        assertEquals("2.0 KBytes/sec", NumberUtil.calculateRate(2048, 0, 1000));
        assertEquals("4.0 MBytes/sec", NumberUtil.calculateRate(4L * 1024 * 1024, 0, 1000));
    }

    @Test
    void randomNumbersStayWithinTheRange() {
        // A hundred draws of each type, and the assertion treats both ends of every range as
        // allowed.
        for (int i = 0; i < 100; i++) {
            int integer = NumberUtil.randomInteger(3, 5);
            float f = NumberUtil.randomFloat(1f, 2f);
            double d = NumberUtil.randomDouble(-1d, 1d);
            assertTrue(integer >= 3 && integer <= 5 && f >= 1f && f <= 2f && d >= -1d && d <= 1d);
        }
    }
}
