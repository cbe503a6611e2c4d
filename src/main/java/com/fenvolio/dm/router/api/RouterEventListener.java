package com.fenvolio.dm.router.api;

/**
 * Router event listener.
 */
public interface RouterEventListener {

    /** Id for the current version. */
    final public static String VERSION_ID = "$Id: RouterEventListener.java 12563 2005-05-10 10:33:11Z devuser $";

    
    /**
     * Fired when an entity connects to a message router node.
     * @param entityType The type of the entity connecting.
     * @param uid The uid of the entity.
     */
    void onEntityConnect(String entityType, String uid);
    
    /**
     * Fired when an entity disconnects from a message router node.
     * @param entityType The type of the entity disconnecting.
     * @param uid The uid of the entity.
     */
    void onEntityDisconnect(String entityType, String uid);
}
