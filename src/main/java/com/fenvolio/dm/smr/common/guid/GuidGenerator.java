package com.fenvolio.dm.smr.common.guid;

/**
 * Source of globally unique ids.
 */
public interface GuidGenerator {

    /** Id of the current version. */
    String VERSION_ID = "$Id: GuidGenerator.java 1 2026-12-12 00:00:00Z devuser $";

    /**
     * Get a new id.
     * @return An id no other call returns.
     */
    String getId();
}
