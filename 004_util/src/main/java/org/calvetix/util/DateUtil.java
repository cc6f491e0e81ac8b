package org.calvetix.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Provides all functionality to provide global date functionality.
 *
 */
public final class DateUtil {

    /**
     * The date/time formatter using the pattern <code>EEE, d MMM yyyy HH:mm:ss GMT</code> constraint for the US locale.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US);

    /**
     * The zone ID uses the <code>GMT</code> constraint.
     */
    private static final ZoneId ZONE_ID = ZoneId.of("GMT");

    /**
     * Formats the specified timestamp into a valid date/time format.<br/>
     * Format: <code>Fri, 16 Jun 2000 07:07:43 GMT</code><br/>
     * Constraint: {@link #DATE_TIME_FORMATTER} and {@link #ZONE_ID}
     *
     * @param timestamp The timestamp to format.
     * @return The formatted timestamp.
     */
    public static String format(final long timestamp) {
        // Locale.US keeps day and month names in English whatever the default locale is. For
        // example, 0 formats as "Thu, 1 Jan 1970 00:00:00 GMT".
        return Instant.ofEpochMilli(timestamp).atZone(ZONE_ID).format(DATE_TIME_FORMATTER);
    }
}
