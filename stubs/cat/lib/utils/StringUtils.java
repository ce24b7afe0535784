// Stand-in for the maker's cat.lib utility library (not served by any registry): the string
// helpers that Titani and its ad layer call, written from their callers.
package cat.lib.utils;

import java.util.Locale;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The value, or the default when the value is empty. */
    public static String notEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /** The index-th field of the text split on the separator, "" when there is none. */
    public static String getParam(String text, char separator, int index) {
        String res = "";
        if (text != null && index >= 0) {
            String[] fields = text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
            if (index < fields.length) {
                res = fields[index];
            }
        }
        return res;
    }

    /**
     * Replaces find by replace (null counts as empty) from position start on: mode 0 replaces the
     * first match only, any other mode every match.
     */
    public static String substString(String text, String find, String replace, byte mode, int start, boolean caseSensitive) {
        if (isEmpty(text) || isEmpty(find)) {
            return text;
        }
        String with = replace == null ? "" : replace;
        StringBuilder res = new StringBuilder(text.substring(0, Math.min(Math.max(start, 0), text.length())));
        int from = res.length();
        int pos = stringPos(text, find, from, caseSensitive);
        while (pos != -1) {
            res.append(text, from, pos).append(with);
            from = pos + find.length();
            pos = mode == 0 ? -1 : stringPos(text, find, from, caseSensitive);
        }
        return res.append(text.substring(from)).toString();
    }

    public static boolean equals(String text1, String text2, boolean caseSensitive) {
        if (text1 == null || text2 == null) {
            return text1 == text2;
        }
        return caseSensitive ? text1.equals(text2) : text1.equalsIgnoreCase(text2);
    }

    /** Position of find in text from start on, or -1. */
    public static int stringPos(String text, String find, int start, boolean caseSensitive) {
        if (text == null || find == null) {
            return -1;
        }
        return caseSensitive
            ? text.indexOf(find, start)
            : text.toLowerCase(Locale.ROOT).indexOf(find.toLowerCase(Locale.ROOT), start);
    }

    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.ROOT);
    }

    /** Up to count characters of text from start, "" outside it. */
    public static String copy(String text, int start, int count) {
        if (text == null || start < 0 || start >= text.length() || count <= 0) {
            return "";
        }
        return text.substring(start, Math.min(text.length(), start + count));
    }
}
