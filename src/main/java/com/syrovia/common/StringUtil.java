/*
 * String helpers for text layout that count and read Unicode code points, so a surrogate pair
 * (emoji, rare CJK) is one character.
 */
package com.syrovia.common;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Number of code points in s; 0 for null.
     */
    public static int codePointCount(CharSequence s) {
        if (s == null) {
            return 0;
        }
        return Character.codePointCount(s, 0, s.length());
    }

    /**
     * The code point starting at char index i; a high surrogate followed by a low one gives the
     * supplementary code point.
     */
    public static int codePointAt(CharSequence s, int i) {
        return Character.codePointAt(s, i);
    }

    /**
     * Splits s at every occurrence of the literal separator, keeping empty pieces; null for a null
     * string, the whole string when the separator is empty.
     */
    public static String[] split(String s, CharSequence separator) {
        if (s == null) {
            return null;
        }
        String sep = separator == null ? "" : separator.toString();
        if (sep.isEmpty()) {
            return new String[]{s};
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int index;
        while ((index = s.indexOf(sep, start)) >= 0) {
            parts.add(s.substring(start, index));
            start = index + sep.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
