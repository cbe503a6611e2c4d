package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.List;

/**
 * A connection to one router node.
 */
public interface Communicator {

    /** Id of the current version. */
    String VERSION_ID = "$Id: Communicator.java 1 2026-12-12 00:00:00Z devuser $";

    /**
     * Hears what arrives on a connection.
     */
    interface Listener {

        /**
         * A frame arrived.
         * @param wm The frame.
         */
        void onMessage(WireMessage wm);

        /**
         * The connection failed or the peer closed it.
         * @param e What happened.
         */
        void onException(Exception e);
    }

    /**
     * Connect to the node and announce this entity. May be called again after the connection is
     * lost.
     * @throws KeyStoreException If a key or trust store cannot be used.
     * @throws IOException If the node cannot be reached.
     */
    void connect() throws KeyStoreException, IOException;

    /**
     * Close the connection quietly: the listeners are not told.
     */
    void disconnect();

    /**
     * Is the connection up.
     * @return True if connected.
     */
    boolean isConnected();

    /**
     * Write one frame.
     * @param wm The frame.
     */
    void send(WireMessage wm);

    /**
     * Get the node's settings.
     * @return The settings.
     */
    Config getConfig();

    /**
     * Add a listener.
     * @param listener The listener.
     */
    void addListener(Listener listener);

    /**
     * Get the listeners.
     * @return A List of the listeners.
     */
    List getAllListeners();

    /**
     * Remove every listener.
     */
    void removeAllListeners();
}
