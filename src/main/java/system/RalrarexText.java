/*
 * Thin static wrapper over Language.translate and StringUtil.format; it holds no state and cannot
 * be instantiated.
 */
package system;

import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

/**
 * Texts of the platform screens, looked up by their Japanese source text in the language table
 * (text.txt). Markup such as <0>, <br>, <co=...>, "|" and "&" is kept for the callers.
 */
public final class RalrarexText {

    private RalrarexText() {
    }

    public static String get(String key) {
        return Language.translate(key);
    }

    /** args holds the values for <0>, <1>... separated by tabs. */
    public static String format(String key, String args) {
        return StringUtil.format(get(key), args);
    }

    public static String formatNumber(String key, int n) {
        // The number becomes the only argument and fills <0>, e.g. 5 fills it with "5".
        return format(key, String.valueOf(n));
    }
}
