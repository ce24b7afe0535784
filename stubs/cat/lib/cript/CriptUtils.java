// Stand-in for the maker's cat.lib utility library (not served by any registry). The hidden
// strings stay hidden: this member decodes nothing, reports an error and returns "".
package cat.lib.cript;

import cat.lib.errors.ErrorEx;

public class CriptUtils {

    public static String bookUncript(String text, ErrorEx error) {
        error.setError("NO_UNCRIPT", "DESCRIPTION: Stand-in, the text is not decoded");
        return "";
    }
}
