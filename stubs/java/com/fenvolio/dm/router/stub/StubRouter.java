// STAND-IN for the message router, for runs and tests here: not the real router (see below).
package com.fenvolio.dm.router.stub;

import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.CommandRequest;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.smr.common.util.ParserUtils;
import com.fenvolio.dm.smr.common.util.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the message router, which cannot be had here; it is not the real router. One
 * process runs router nodes, over TLS or plain TCP, and the naming host that lists them, over
 * HTTP or HTTPS. Each node really routes the client's WireMessage frames between the entities
 * connected to it, acks and nacks them, tells entities of each other's comings and goings, and
 * answers one management command, {@link #LIST_ENTITIES}.
 *
 * <p>Run from the project root: {@code StubRouter tls:7001 tcp:7002 http:7080 https:7443}, any
 * mix; the key stores are those under stubs/keys, password {@link #PASSWORD}.</p>
 */
public class StubRouter {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: StubRouter.java 1 2026-12-12 00:00:00Z devuser $";

    /** The management command that lists the identities connected to a node. */
    public static final String LIST_ENTITIES = "list-entities";

    /** The password of every key store under stubs/keys. */
    public static final String PASSWORD = "changeit";

    /** The TLS context of the nodes and the HTTPS naming host. */
    private final SSLContext tls;

    /** The nodes started. */
    private final List nodes = Collections.synchronizedList(new ArrayList());

    /** The server sockets opened, nodes' and naming hosts'. */
    private final List servers = Collections.synchronizedList(new ArrayList());

    /**
     * Create a router whose TLS uses the router key and the trust store in a folder.
     * @param keyDir The folder of router.p12 and trust.jks.
     * @throws Exception If the key stores cannot be used.
     */
    public StubRouter(final String keyDir) throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        final KeyStore trust = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(keyDir + "/router.p12"), PASSWORD.toCharArray());
        trust.load(new FileInputStream(keyDir + "/trust.jks"), PASSWORD.toCharArray());
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        final TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    /**
     * Start the router nodes and naming hosts that the arguments name.
     * @param args Each "tls:PORT", "tcp:PORT", "http:PORT" or "https:PORT".
     * @throws Exception If one cannot start.
     */
    public static void main(final String[] args) throws Exception {
        final StubRouter router = new StubRouter("stubs/keys");
        for (int i = 0; i < args.length; i++) {
            final String kind = args[i].substring(0, args[i].indexOf(':'));
            final int port = Integer.parseInt(args[i].substring(args[i].indexOf(':') + 1));
            if (kind.startsWith("http")) {
                router.startNamingHost("https".equals(kind), port);
            } else {
                router.startNode("tls".equals(kind), port);
            }
            System.out.println("Stub router: " + kind + " on localhost:" + port);
        }
        // serve until killed
        Thread.currentThread().join();
    }

    /**
     * Start a router node.
     * @param secure True for TLS, false for plain TCP.
     * @param port The port, or 0 for any free one.
     * @return The running node.
     * @throws IOException If it cannot listen.
     */
    public Node startNode(final boolean secure, final int port) throws IOException {
        final Node node = new Node(listen(secure, port));
        nodes.add(node);
        startThread("node:" + node.port(), new Runnable() {
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = node.server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    startThread("entity", new Runnable() {
                        public void run() {
                            node.serve(new Entity(socket));
                        }
                    });
                }
            }
        });
        return node;
    }

    /**
     * Start a naming host: a GET answers 200 with the nodes as "localhost:port" separated by
     * commas.
     * @param secure True for HTTPS, false for HTTP.
     * @param port The port, or 0 for any free one.
     * @return The port it listens on.
     * @throws IOException If it cannot listen.
     */
    public int startNamingHost(final boolean secure, final int port) throws IOException {
        final ServerSocket server = listen(secure, port);
        startThread("naming:" + server.getLocalPort(), new Runnable() {
            public void run() {
                while (true) {
                    try {
                        answerLookup(server.accept());
                    } catch (IOException e) {
                        if (server.isClosed()) {
                            return;
                        }
                    }
                }
            }
        });
        return server.getLocalPort();
    }

    /**
     * Answer one naming host request.
     * @param socket The client's connection.
     * @throws IOException If the connection fails.
     */
    private void answerLookup(final Socket socket) throws IOException {
        try {
            final BufferedReader in =
                new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                // read the request head; the answer does not depend on it
            }
            final StringBuffer body = new StringBuffer();
            synchronized (nodes) {
                for (final Iterator i = nodes.iterator(); i.hasNext();) {
                    body.append("localhost:").append(((Node) i.next()).port()).append(i.hasNext() ? "," : "");
                }
            }
            final OutputStream out = socket.getOutputStream();
            out.write(new StringBuffer().append("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n")
                .append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body)
                .toString().getBytes("US-ASCII"));
            out.flush();
        } finally {
            socket.close();
        }
    }

    /**
     * Stop every node and naming host, closing every connection.
     */
    public void stop() {
        synchronized (servers) {
            for (final Iterator i = servers.iterator(); i.hasNext();) {
                close((ServerSocket) i.next());
            }
        }
        synchronized (nodes) {
            for (final Iterator i = nodes.iterator(); i.hasNext();) {
                ((Node) i.next()).dropAll();
            }
        }
    }

    /**
     * Open a server socket on the loopback interface.
     * @param secure True for TLS.
     * @param port The port, or 0 for any free one.
     * @return The server socket.
     * @throws IOException If it cannot listen.
     */
    private ServerSocket listen(final boolean secure, final int port) throws IOException {
        final InetAddress loopback = InetAddress.getByName("localhost");
        final ServerSocket server;
        if (secure) {
            server = tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
            ((SSLServerSocket) server).setWantClientAuth(true);
        } else {
            server = new ServerSocket(port, 50, loopback);
        }
        servers.add(server);
        return server;
    }

    /**
     * Start a daemon thread.
     * @param name The thread's name.
     * @param work What it does.
     */
    private static void startThread(final String name, final Runnable work) {
        final Thread thread = new Thread(work, "StubRouter:" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Close a socket or server socket, ignoring failure.
     * @param closeable The socket.
     */
    private static void close(final java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One router node: the entities connected to it, by identity. */
    public static class Node {

        /** The node's server socket. */
        private final ServerSocket server;

        /** Every open entity connection, routed or not. */
        private final Set connections = new HashSet();

        /** The routed entity connections by identity; guarded by connections. */
        private final Map entities = new HashMap();

        /** The number of CONNECT frames taken; guarded by connections. */
        private int connects = 0;

        /**
         * Create a node.
         * @param server The node's server socket.
         */
        Node(final ServerSocket server) {
            this.server = server;
        }

        /**
         * Get the node's port.
         * @return The port.
         */
        public int port() {
            return server.getLocalPort();
        }

        /**
         * Get the number of CONNECT frames taken so far.
         * @return The number of connections that named an identity.
         */
        public int connects() {
            synchronized (connections) {
                return connects;
            }
        }

        /**
         * Close every entity connection, as a node that drops does.
         */
        public void dropAll() {
            synchronized (connections) {
                for (final Iterator i = connections.iterator(); i.hasNext();) {
                    close(((Entity) i.next()).socket);
                }
            }
        }

        /**
         * Serve one entity connection until it ends.
         * @param entity The connection.
         */
        void serve(final Entity entity) {
            try {
                final WireMessage hello = entity.read();
                if (hello == null || !hello.isConnect()) {
                    return;
                }
                entity.identity = new String(hello.getOrigin());
                join(entity);
                for (WireMessage wm = entity.read(); wm != null && !wm.isDisconnect(); wm = entity.read()) {
                    if (wm.isManage()) {
                        manage(entity, wm);
                    } else if (wm.isMessage()) {
                        route(entity, wm);
                    }
                }
            } catch (IOException e) {
                // the entity has gone
            } finally {
                leave(entity);
            }
        }

        /**
         * Route an entity's identity to its connection, forcing off an earlier connection of the
         * same identity, and tell the others.
         * @param entity The connection.
         */
        private void join(final Entity entity) {
            final Entity old;
            synchronized (connections) {
                connects++;
                connections.add(entity);
                old = (Entity) entities.put(entity.identity, entity);
            }
            if (old != null) {
                old.write(frame(Protocol.DISCONNECT, ""));
            }
            tellOthers(entity, frame(Protocol.CONNECT, entity.identity));
        }

        /**
         * Forget a connection; if it was routed, tell the others that its entity left.
         * @param entity The connection.
         */
        private void leave(final Entity entity) {
            final boolean routed;
            synchronized (connections) {
                connections.remove(entity);
                routed = entity.identity != null && entities.get(entity.identity) == entity;
                if (routed) {
                    entities.remove(entity.identity);
                }
            }
            close(entity.socket);
            if (routed) {
                tellOthers(entity, frame(Protocol.DISCONNECT, entity.identity));
            }
        }

        /**
         * Write a frame to every routed entity but one.
         * @param except The one left out.
         * @param wm The frame.
         */
        private void tellOthers(final Entity except, final WireMessage wm) {
            for (final Iterator i = others(except).iterator(); i.hasNext();) {
                ((Entity) i.next()).write(wm);
            }
        }

        /**
         * Get the routed entities but one.
         * @param except The one left out.
         * @return A List of Entity.
         */
        private List others(final Entity except) {
            synchronized (connections) {
                final List others = new ArrayList(entities.values());
                others.remove(except);
                return others;
            }
        }

        /**
         * Stamp a message with its sender and write it to its destinations, then ack it if it
         * reached one, else nack it, when the sender wants that.
         * @param sender The sending connection.
         * @param wm The message.
         */
        private void route(final Entity sender, final WireMessage wm) {
            wm.setOrigin(sender.identity.getBytes());
            final Set targets = new HashSet();
            final List others = others(sender);
            for (final Iterator i = wm.getDestinations().iterator(); i.hasNext();) {
                final byte[] destination = ((String) i.next()).getBytes();
                if (ParserUtils.equals(Protocol.ALL, destination)) {
                    targets.addAll(others);
                } else if (ParserUtils.equals(Protocol.ONE, destination)) {
                    targets.addAll(others.subList(0, Math.min(1, others.size())));
                } else {
                    synchronized (connections) {
                        final Object target = entities.get(new String(destination));
                        if (target != null) {
                            targets.add(target);
                        }
                    }
                }
            }
            boolean reached = false;
            for (final Iterator i = targets.iterator(); i.hasNext();) {
                reached |= ((Entity) i.next()).write(wm);
            }
            if (wm.isNeedsAck()) {
                sender.write(reply(wm, reached ? Protocol.ACK : Protocol.NACK));
            }
        }

        /**
         * Answer a management command: ack it and send the result, or nack an unknown one.
         * @param sender The sending connection.
         * @param wm The command.
         */
        private void manage(final Entity sender, final WireMessage wm) {
            final Object command = Serializer.deserialize(wm.getPayload());
            if (!(command instanceof CommandRequest)
                || !LIST_ENTITIES.equals(((CommandRequest) command).getName())) {
                sender.write(reply(wm, Protocol.NACK));
                return;
            }
            if (wm.isNeedsAck()) {
                sender.write(reply(wm, Protocol.ACK));
            }
            final ArrayList identities;
            synchronized (connections) {
                identities = new ArrayList(entities.keySet());
            }
            Collections.sort(identities);
            final WireMessage result = reply(wm, Protocol.MANAGE);
            result.setPayloadType(Protocol.JAVA);
            result.setPayload(Serializer.serialize(identities));
            sender.write(result);
        }

        /**
         * Make a frame that answers another: same ack id and correlation id.
         * @param wm The frame answered.
         * @param action The answer's action.
         * @return The answer.
         */
        private static WireMessage reply(final WireMessage wm, final byte[] action) {
            final WireMessage answer = new WireMessage();
            answer.setAction(action);
            answer.setAckId(wm.getAckId());
            answer.setCorrelationId(wm.getCorrelationId());
            return answer;
        }

        /**
         * Make a CONNECT or DISCONNECT frame.
         * @param action The action.
         * @param origin The identity it tells of; empty forces the receiver off.
         * @return The frame.
         */
        private static WireMessage frame(final byte[] action, final String origin) {
            final WireMessage wm = new WireMessage();
            wm.setAction(action);
            wm.setOrigin(origin.getBytes());
            return wm;
        }
    }

    /** One entity's connection to a node. */
    static class Entity {

        /** The connection's socket. */
        final Socket socket;

        /** Where frames are read from. */
        private InputStream in;

        /** Where frames are written; guarded by this. */
        private OutputStream out;

        /** The identity that the entity's CONNECT frame named. */
        String identity;

        /**
         * Wrap a connection.
         * @param socket The connection's socket.
         */
        Entity(final Socket socket) {
            this.socket = socket;
        }

        /**
         * Read the next frame.
         * @return The frame, or null when the entity closed the connection.
         * @throws IOException If the connection fails.
         */
        WireMessage read() throws IOException {
            if (in == null) {
                in = new BufferedInputStream(socket.getInputStream());
            }
            return WireMessage.readFrom(in);
        }

        /**
         * Write a frame.
         * @param wm The frame.
         * @return True if it was written.
         */
        synchronized boolean write(final WireMessage wm) {
            try {
                if (out == null) {
                    out = new BufferedOutputStream(socket.getOutputStream());
                }
                wm.writeTo(out);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
