package com.fenvolio.dm.util;

/**
 * String helpers.
 */
public final class StringUtil {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: StringUtil.java 1 2026-12-12 00:00:00Z devuser $";

    /** No instances. */
    private StringUtil() {
        super();
    }

    /**
     * Is the string null, empty or made of whitespace alone.
     * @param s The string.
     * @return True if there is nothing but whitespace in it.
     */
    public static boolean isWhitespace(final String s) {
        // Null counts as blank. trim drops only characters up to the space character, so other
        // Unicode spaces count as content.
        return s == null || s.trim().length() == 0;
    }
}
