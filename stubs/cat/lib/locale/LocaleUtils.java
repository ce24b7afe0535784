// Stand-in for the maker's cat.lib utility library (not served by any registry).
package cat.lib.locale;

import java.util.Locale;

public class LocaleUtils {

    /** The two-letter ISO 639-1 language of the locale, "" for none. */
    public static String getISO1Language(Locale locale) {
        return locale == null ? "" : locale.getLanguage();
    }
}
