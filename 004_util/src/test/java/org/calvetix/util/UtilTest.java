/*
 * Covers the string, date and console helpers: joining collections, unquoting file names,
 * formatting epoch milliseconds in GMT, printing with carriage returns and line separators, and
 * wrapping text in ANSI colour codes. printed captures System.out for the print tests here and for
 * the download progress in IOUtilTest.
 */
package org.calvetix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void joinAndUnquote() {
        // A LinkedHashSet keeps insertion order, so the joined text of the set is predictable.
        assertEquals("a,b", StringUtil.join(new LinkedHashSet<>(List.of("a", "b")), ','));
        assertEquals("a;b;c", StringUtil.join(List.of("a", "b", "c"), ';'));
        // A null collection and an empty one both give an empty string.
        assertEquals("", StringUtil.join((Set<String>) null, ','));
        assertEquals("", StringUtil.join(List.of(), ','));
        assertEquals("my file.mp3", StringUtil.unquote("\"my file.mp3\""));
        // Besides the outer quotes, the slash and the apostrophe are removed from the name.
        assertEquals("ACDC - dont stop.mp3", StringUtil.unquote("\"AC/DC - don't stop.mp3\""));
    }

    @Test
    void formatsTimestampsInGmt() {
        // Epoch 0 shows the day of the month without a leading zero and the zone as GMT.
        assertEquals("Thu, 1 Jan 1970 00:00:00 GMT", DateUtil.format(0L));
        assertEquals("Sun, 9 Sep 2001 01:46:40 GMT", DateUtil.format(1_000_000_000_000L));
    }

    @Test
    void printsWithReturnsAndNewlines() {
        // The line separator depends on the platform, so the expected text is built from it.
        String n = System.lineSeparator();
        assertEquals("a 1", printed(() -> ConsoleUtil.print("a %d", 1)));
        assertEquals("a" + n, printed(() -> ConsoleUtil.printL("a")));
        assertEquals("a\r", printed(() -> ConsoleUtil.printR("a")));
        assertEquals("\ra", printed(() -> ConsoleUtil.printRR("a")));
        assertEquals("\ra\r", printed(() -> ConsoleUtil.printRRR("a")));
        // printRRL takes a char and puts a carriage return before it and a line separator after
        // it.
        assertEquals("\rb" + n, printed(() -> ConsoleUtil.printRRL('b')));
    }

    @Test
    void colourises() {
        assertEquals("\u001B[33mx\u001B[0m", ConsoleUtil.colourise('x', ConsoleANSIColor.YELLOW));
        // RGB colours use the 24-bit form 38;2;r;g;b and end with the reset code.
        assertEquals("\u001B[38;2;1;2;3mx\u001B[0m", ConsoleUtil.colouriseRGB("x", 1, 2, 3));
        // Each component must lie within 0 to 255; 256 and -1 are refused.
        assertThrows(IllegalArgumentException.class, () -> ConsoleUtil.colouriseRGB("x", 256, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> ConsoleUtil.colouriseRGB("x", 0, 0, -1));
    }

    static String printed(Runnable print) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make the buffer hold everything printed, decodable as it was
        // written.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            print.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
