package org.calvetix.util;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class StringUtil {

    /**
     * Joins the specified set as a single string using the specified delimiter character.
     *
     * @param strings   The strings to join in a classic way.
     * @param delimiter The delimiter character.
     * @return The joined string.
     */
    public static String join(final Set<String> strings, final char delimiter) {
        // A null or empty input gives "" rather than a lone delimiter.
        if (strings == null || strings.isEmpty()) {
            return "";
        }
        final var sb = new StringBuilder();
        for (final String string : strings) {
            // Output order follows the set's iterator. A null element is appended as "null".
            sb.append(string).append(delimiter);
        }
        // At least one element was appended, so this removes exactly the trailing delimiter.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Joins the specified list as a single string using the specified delimiter character.
     *
     * @param fields    The strings to join in a classic way.
     * @param delimiter The delimiter character.
     * @return The joined string.
     */
    public static String join(final List<String> fields, final char delimiter) {
        if (fields == null || fields.isEmpty()) {
            return "";
        }
        final var b = new StringBuilder();
        for (final String f : fields) {
            b.append(f).append(delimiter);
        }
        b.setLength(b.length() - 1);
        return b.toString();
    }

    /**
     * Used to filter quotation marks out of the filenames on disk.
     *
     * Example: <code>"</code>
     */
    private static final Pattern UNQUOTED_ASCII = Pattern.compile("[#-&(-.0-~\\s!]+");

    /**
     * Takes the specified quoted filename and unquotes every quoted character.
     *
     * @param quoted The quoted string, usually a filename.
     * @return The possibly unquoted string.
     */
    public static String unquote(final String quoted) {
        // Keeps runs of printable ASCII plus whitespace. It drops '"', '\'', '/' and every
        // non-ASCII character, so "\"a'b\"" gives "ab".
        final var m = UNQUOTED_ASCII.matcher(quoted);
        if (m.find()) {
            final var unquoted = new StringBuilder();
            do {
                unquoted.append(m.group());
            } while (m.find());
            return unquoted.toString();
        }
        // If no character qualifies, the input is returned unchanged; for example, "\"\"" comes
        // back as is.
        return quoted;
    }
}
