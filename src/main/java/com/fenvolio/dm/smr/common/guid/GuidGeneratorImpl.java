package com.fenvolio.dm.smr.common.guid;

import java.util.UUID;

/**
 * Generates ids from random UUIDs.
 */
public class GuidGeneratorImpl implements GuidGenerator {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: GuidGeneratorImpl.java 1 2026-12-12 00:00:00Z devuser $";

    /**
     * Get a new id.
     * @return A random UUID as text.
     */
    public String getId() {
        // A random UUID makes a repeat very unlikely rather than impossible; calls share no state.
        return UUID.randomUUID().toString();
    }
}
