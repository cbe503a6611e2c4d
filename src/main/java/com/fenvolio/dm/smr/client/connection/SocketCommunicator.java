package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.client.socket.AbstractSocketFactory;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A connection to one router node over a socket from the configured socket factory. A reader
 * thread hands each frame that arrives to every listener.
 */
public class SocketCommunicator implements Communicator {

    /** The logger. */
    private static final Logger LOG = Logger.getLogger(SocketCommunicator.class);

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: SocketCommunicator.java 1 2026-12-12 00:00:00Z devuser $";

    /** The node's settings. */
    private final Config config;

    /** The listeners. */
    private final List listeners = new ArrayList();

    /** The socket of the current connection, or null; guarded by this. */
    private Socket socket;

    /** Where frames are written; guarded by this. */
    private OutputStream out;

    /** Is the connection up. */
    private volatile boolean connected = false;

    /**
     * Create the communicator of one node.
     * @param config The node's settings.
     */
    public SocketCommunicator(final Config config) {
        this.config = config;
    }

    /**
     * Connect to the node, send the CONNECT frame that names this entity and start reading.
     * @throws KeyStoreException If a key or trust store cannot be used.
     * @throws IOException If the node cannot be reached.
     */
    public synchronized void connect() throws KeyStoreException, IOException {
        // Proxy settings reach the factory only when proxying is on. Otherwise the proxy host is
        // null and the factory connects directly, even if proxy.host is set. A timeout of 0 lets
        // the connect wait without limit.
        final boolean proxying = config.isProxying();
        final AbstractSocketFactory factory = AbstractSocketFactory.getInstance(
            config.getSocketFactory(), config.getSecurityProviderClass(),
            config.getCertificateSelectorClass(), config.getHost(), config.getPort(),
            proxying ? config.getProxyHost() : null, proxying ? config.getProxyPort() : -1,
            proxying ? config.getProxyIgnoreHosts() : null,
            proxying ? config.getProxyLogin() : null, proxying ? config.getProxyPassword() : null,
            config.getKeyStorePath(), config.getKeyStorePassword(), config.getKeyStoreType(),
            config.getTrustStorePath(), config.getTrustStorePassword(), config.getTrustStoreType(),
            0);
        // The socket comes back connected, with any proxy tunnel and TLS handshake already done.
        final Socket s = factory.create();
        // The CONNECT frame goes out before the socket is published. If writing it fails, the new
        // socket is closed and the socket field is left as it was.
        try {
            out = new BufferedOutputStream(s.getOutputStream());
            final WireMessage hello = new WireMessage();
            hello.setAction(Protocol.CONNECT);
            hello.setOrigin(config.getIdentity().getBytes());
            hello.writeTo(out);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        // socket must be set before the reader starts, because the reader owns the connection only
        // while socket is still its own s.
        socket = s;
        connected = true;
        final Thread reader = new Thread(new Reader(s), "SMR:" + config.getName() + ":Reader");
        // A daemon reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        LOG.info("Connected [node=" + config.getName() + ", identity=" + config.getIdentity() + "]");
    }

    /**
     * Close the connection quietly, after telling the node that this entity leaves.
     */
    public synchronized void disconnect() {
        // Clearing socket below means the reader, when the close ends its read, sees a different
        // socket and returns without telling the listeners. That is what makes this close quiet.
        connected = false;
        if (socket == null) {
            return;
        }
        try {
            final WireMessage bye = new WireMessage();
            bye.setAction(Protocol.DISCONNECT);
            bye.setOrigin(config.getIdentity().getBytes());
            bye.writeTo(out);
            socket.close();
        } catch (IOException e) {
            LOG.debug("Failed to close the connection quietly [node=" + config.getName() + "]", e);
        }
        // Cleared even when the DISCONNECT frame or the close fails.
        socket = null;
    }

    /**
     * Is the connection up.
     * @return True if connected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Write one frame.
     * @param wm The frame.
     */
    public synchronized void send(final WireMessage wm) {
        // socket is null before the first connect, after disconnect() and after the reader finds
        // the connection lost.
        if (socket == null) {
            throw new IllegalStateException("Not connected [node=" + config.getName() + "]");
        }
        try {
            wm.writeTo(out);
        } catch (IOException e) {
            // Write failures surface as IllegalStateException.
            throw new IllegalStateException("Failed to send [node=" + config.getName()
                + ", reason=" + e.getMessage() + "]");
        }
    }

    /**
     * Get the node's settings.
     * @return The settings.
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Add a listener.
     * @param listener The listener.
     */
    public void addListener(final Communicator.Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Get the listeners.
     * @return A copy of the List of listeners.
     */
    public List getAllListeners() {
        // A copy is returned, so dispatch runs outside the lock and a listener may add listeners
        // while it is being called.
        synchronized (listeners) {
            return new ArrayList(listeners);
        }
    }

    /**
     * Remove every listener.
     */
    public void removeAllListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** Reads the frames of one connection until it ends. */
    private class Reader implements Runnable {

        /** The connection's socket. */
        private final Socket s;

        /**
         * Read from a socket.
         * @param s The connection's socket.
         */
        Reader(final Socket s) {
            this.s = s;
        }

        public void run() {
            try {
                final InputStream in = new BufferedInputStream(s.getInputStream());
                // readFrom gives null at the end of the stream. That is turned into an
                // EOFException, so a clean close and a failure take the same path. A
                // RuntimeException thrown by a listener also ends reading and is reported as a
                // lost connection.
                for (WireMessage wm = WireMessage.readFrom(in); wm != null; wm = WireMessage.readFrom(in)) {
                    for (final Iterator i = getAllListeners().iterator(); i.hasNext();) {
                        ((Communicator.Listener) i.next()).onMessage(wm);
                    }
                }
                throw new EOFException("The node closed the connection");
            } catch (Exception e) {
                // Taken under the communicator's lock, so this thread, disconnect() and connect()
                // agree on which socket is current.
                synchronized (SocketCommunicator.this) {
                    if (socket != s) {
                        // disconnect() closed it, or a newer connection replaced it
                        return;
                    }
                    connected = false;
                    socket = null;
                }
                try {
                    s.close();
                } catch (IOException e1) {
                    LOG.debug("Failed to close a lost connection", e1);
                }
                // Listeners are told outside the lock and after the state is cleared, so a
                // listener that calls connect() from onException finds it ready for a new
                // connection.
                for (final Iterator i = getAllListeners().iterator(); i.hasNext();) {
                    ((Communicator.Listener) i.next()).onException(e);
                }
            }
        }
    }
}
