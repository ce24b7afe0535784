// Stand-in for the maker's cat.lib utility library (not served by any registry).
package cat.lib.utils;

public class StringToNumber {

    /** The number in the text, or the default when the text holds none. */
    public static int intValue(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /** true / T / 1 and false / F / 0 in any case, else the default. */
    public static boolean booleanValue(String text, boolean defaultValue) {
        String value = text == null ? "" : text.trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("T") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("F") || value.equals("0")) {
            return false;
        }
        return defaultValue;
    }
}
