// Stand-in for the maker's cat.lib utility library (not served by any registry).
package cat.lib.utils;

public class NumberToString {

    public static String toString(int value) {
        return String.valueOf(value);
    }
}
