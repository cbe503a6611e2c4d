package com.fenvolio.dm.smr.client.socket;

import java.net.Socket;

/**
 * Makes plain TCP sockets.
 */
public class NonSecureSocketFactory extends AbstractSocketFactory {

    /** Id of the current version. */
    public static final String VERSION_ID =
        "$Id: NonSecureSocketFactory.java 1 2026-12-12 00:00:00Z devuser $";

    /**
     * Use the connected socket as it is.
     * @param socket The connected socket.
     * @return The same socket.
     */
    protected Socket layer(final Socket socket) {
        // Frames go over plain TCP, and create() still resets the read timeout to 0.
        return socket;
    }
}
