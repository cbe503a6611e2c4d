package com.fenvolio.dm.util;

import java.text.SimpleDateFormat;

/**
 * Gives each thread its own SimpleDateFormat of one pattern, as SimpleDateFormat cannot be shared
 * between threads.
 */
public class SimpleDateFormatThreadLocal extends ThreadLocal {

    /** Id of the current version. */
    public static final String VERSION_ID =
        "$Id: SimpleDateFormatThreadLocal.java 1 2026-12-12 00:00:00Z devuser $";

    /** The date pattern. */
    private final String pattern;

    /**
     * Create the thread local for a pattern.
     * @param pattern The SimpleDateFormat pattern.
     */
    public SimpleDateFormatThreadLocal(final String pattern) {
        this.pattern = pattern;
    }

    /**
     * Make this thread's format.
     * @return A new SimpleDateFormat of the pattern.
     */
    protected Object initialValue() {
        // Called once per thread on its first get, so every thread formats and parses with its own
        // instance and none is shared.
        return new SimpleDateFormat(pattern);
    }
}
