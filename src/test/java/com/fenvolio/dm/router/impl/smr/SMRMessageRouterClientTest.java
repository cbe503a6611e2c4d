/*
 * Drives SMRMessageRouterClient end to end against StubRouter nodes and naming hosts on free local
 * ports, and against hand-written sockets that play a silent node, an HTTP redirect, a CONNECT
 * proxy and a node that acks only one chunk. Each test builds Peer objects, which register as
 * every kind of listener on their client and record each callback as a named event. Tests then
 * wait on those events, or on a node's count of CONNECT frames, before they assert. A fresh
 * StubRouter is started before each test; afterwards every Peer is disconnected, every socket
 * opened through listen is closed, and the router is stopped, in that order.
 */
package com.fenvolio.dm.router.impl.smr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.router.api.ConnectionListener;
import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageAckTimeoutException;
import com.fenvolio.dm.router.api.MessageListener;
import com.fenvolio.dm.router.api.MessageSendException;
import com.fenvolio.dm.router.api.RouterEventListener;
import com.fenvolio.dm.router.stub.StubRouter;
import com.fenvolio.dm.smr.client.connection.Communicator;
import com.fenvolio.dm.smr.client.socket.NonSecureSocketFactory;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.CommandRequest;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What a client does, each through SMRMessageRouterClient as a user joins it, against the
 * stub router on free ports, and the error paths that they rest on.
 */
public class SMRMessageRouterClientTest {

    /**
     * Directory that holds the stub's key and trust stores; the router and every configuration
     * read their files from here.
     */
    private static final String KEYS = "stubs/keys";

    /**
     * Created anew before each test, so node ports and connect counts never carry over from one
     * test to the next.
     */
    private StubRouter router;

    /**
     * Every Peer adds itself here in its constructor, so teardown disconnects all of them even
     * when a test fails partway through.
     */
    private final List peers = new ArrayList();

    /**
     * Server sockets opened through listen, closed in teardown.
     */
    private final List sockets = new ArrayList();

    @Before
    public void startRouter() throws Exception {
        router = new StubRouter(KEYS);
    }

    @After
    public void stopAll() throws Exception {
        // Peers are disconnected before any listener they talk to is closed.
        for (final Iterator i = peers.iterator(); i.hasNext();) {
            ((Peer) i.next()).client.disconnect();
        }
        for (final Iterator i = sockets.iterator(); i.hasNext();) {
            ((ServerSocket) i.next()).close();
        }
        router.stop();
    }

    /** A client configured with the stub's key stores and short intervals. */
    private static ClientConfiguration config(final String identity, final String location) {
        final ClientConfiguration config = new ClientConfiguration();
        config.setLocation(location);
        config.setIdentity(identity);
        config.setKeyStorePath(KEYS + "/client.p12");
        config.setKeyStorePassword(StubRouter.PASSWORD);
        config.setTrustStorePath(KEYS + "/trust.jks");
        config.setTrustStorePassword(StubRouter.PASSWORD);
        // Short retry intervals keep the tests that wait for a reconnect or a repeated lookup well
        // inside the ten seconds that await allows.
        config.setNodeConnectRetryInterval(100);
        config.setNodeLookupRetryInterval(100);
        return config;
    }

    /**
     * Same as config, but it names NonSecureSocketFactory by class; used with nodes started by
     * startNode(false, ...).
     */
    private static ClientConfiguration tcp(final String identity, final String location) {
        final ClientConfiguration config = config(identity, location);
        config.setSocketFactory(NonSecureSocketFactory.class.getName());
        return config;
    }

    /**
     * A node's address in the host:port form that the location and the node list take.
     */
    private static String at(final StubRouter.Node node) {
        return "localhost:" + node.port();
    }

    /** Wait until a node has taken a number of CONNECT frames: its entities are routed. */
    private static void routed(final StubRouter.Node node, final int connects) throws Exception {
        // Polls every 10 ms for at most 500 rounds, about five seconds, then asserts the exact
        // count, so a node that took more CONNECT frames than expected fails as well.
        for (int i = 0; i < 500 && node.connects() < connects; i++) {
            Thread.sleep(10);
        }
        assertEquals(connects, node.connects());
    }

    private ServerSocket listen(final int port) throws IOException {
        // A backlog of 50, bound to localhost only; port 0 lets the system pick a free port, which
        // is read back through getLocalPort.
        final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        sockets.add(socket);
        return socket;
    }

    /**
     * Binds port 0 to learn a free port and closes it at once, giving a port where nothing listens
     * until a test starts something there.
     */
    private static int freePort() throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Object-payload message from a peer's client to the destinations written as one string.
     */
    private static Message message(final Peer from, final String to, final Serializable payload) {
        final Message m = from.client.create();
        m.setDestinations(to);
        m.setObjectPayload(payload);
        return m;
    }

    /** A client and everything its listeners heard. */
    private class Peer implements MessageListener, ConnectionListener, RouterEventListener {
        final SMRMessageRouterClient client;
        /**
         * Event names in the order they were heard: success, failure, cluster-failure, message,
         * connect:<entity> and disconnect:<entity>. Guarded by the Peer's own monitor.
         */
        final List events = new ArrayList();
        /**
         * Messages passed to onMessage, in order of arrival, read through message(int).
         */
        final List messages = new ArrayList();

        Peer(final ClientConfiguration config) {
            client = new SMRMessageRouterClient(config);
            client.addMessageListener(this);
            client.addConnectionListener(this);
            client.addRouterEventListener(this);
            // Registering here leaves the cleanup of every Peer to stopAll.
            peers.add(this);
        }

        Peer connect() throws Exception {
            client.connect();
            // The first success event, not the return of connect, is what shows the client got
            // through.
            await("success", 1);
            assertTrue(client.isConnected());
            return this;
        }

        /**
         * Synchronized like every callback, so events and messages change under the same monitor
         * that await waits on.
         */
        public synchronized void onMessage(final Message m) {
            messages.add(m);
            event("message");
        }

        public synchronized void onConnectionSuccess() {
            event("success");
        }

        public synchronized void onConnectionFailure(final Throwable t) {
            // A failure with no throwable is recorded separately as cluster-failure; the test
            // where every node fails waits on that event, while failed lookups are waited on as
            // failure.
            event((t == null) ? "cluster-failure" : "failure");
        }

        public synchronized void onEntityConnect(final String entity, final String router) {
            event("connect:" + entity);
        }

        public synchronized void onEntityDisconnect(final String entity, final String router) {
            event("disconnect:" + entity);
        }

        private synchronized void event(final String event) {
            events.add(event);
            // Wakes any waiting await so it counts again.
            notifyAll();
        }

        synchronized void await(final String event, final int count) throws InterruptedException {
            // Each call allows ten seconds from its own start and recomputes what is left after
            // every wakeup, so spurious wakeups and events of other kinds only loop back to the
            // count.
            final long end = System.currentTimeMillis() + 10000;
            // Counts occurrences rather than looking at the last event: with events [success,
            // message, message], await("message", 2) returns at once.
            while (Collections.frequency(events, event) < count) {
                final long left = end - System.currentTimeMillis();
                // Once time is up the assertion fails and lists everything heard; it also keeps
                // wait from being called with zero, which would wait with no limit.
                assertTrue("waited for " + count + " x " + event + ", heard " + events, left > 0);
                wait(left);
            }
        }

        synchronized Message message(final int index) {
            return (Message) messages.get(index);
        }
    }

    @Test
    public void connectsOverTlsWithAKeyStoreTrustStoreAndCertificateSelector() throws Exception {
        // true starts the node with TLS; port 0 lets it choose its own port.
        final StubRouter.Node node = router.startNode(true, 0);
        final ClientConfiguration config = config("a", at(node));
        config.setCertificateSelector("client");
        new Peer(config).connect();
        // One CONNECT frame at the node shows the client's entity was routed, not merely that a
        // socket opened.
        routed(node, 1);
    }

    @Test
    public void connectsOverPlainTcp() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        new Peer(tcp("a", at(node))).connect();
        routed(node, 1);
    }

    // an http naming host that redirects to the https one
    @Test
    public void findsTheNodesThroughTheNamingHostFollowingARedirect() throws Exception {
        final StubRouter.Node node = router.startNode(true, 0);
        final int naming = router.startNamingHost(true, 0);
        // This listener plays an HTTP server that answers a single request with a redirect to the
        // naming host's HTTPS URL.
        final ServerSocket redirect = listen(0);
        new Thread() {
            public void run() {
                try {
                    final Socket socket = redirect.accept();
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads lines until the blank one that ends the request head; nothing after it
                    // is read.
                    while (in.readLine().length() > 0) {
                        // the request head
                    }
                    // The Location header points at the https naming host, so the client has to
                    // follow a redirect from http to https to find the node.
                    socket.getOutputStream().write(("HTTP/1.0 302 Found\r\nLocation: https://localhost:"
                        + naming + "/nodes\r\n\r\n").getBytes("US-ASCII"));
                    socket.close();
                } catch (IOException e) {
                    // the test fails on its own
                }
            }
        }.start();
        final ClientConfiguration config = config("a", "http://localhost:" + redirect.getLocalPort() + "/");
        new Peer(config).connect();
        // After the lookup the configuration's node list holds only the stub node's address.
        assertEquals(Collections.singletonList(at(node)), config.getUrls());
    }

    // a failed lookup is retried and reported
    @Test
    public void retriesAFailedNamingHostLookupAndReportsIt() throws Exception {
        final StubRouter.Node node = router.startNode(true, 0);
        // Nothing listens on this port yet, so each lookup fails until a naming host is started
        // there.
        final int naming = freePort();
        final Peer a = new Peer(config("a", "http://localhost:" + naming + "/"));
        // connect runs on its own thread because the test has to go on while the lookups fail.
        new Thread() {
            public void run() {
                try {
                    a.client.connect();
                } catch (KeyStoreException e) {
                    fail(e.toString());
                }
            }
        }.start();
        // Two failure events show the lookup was tried again after the first one failed, before
        // any naming host exists.
        a.await("failure", 2);
        // false gives a plain HTTP naming host, matching the http URL in the location.
        router.startNamingHost(false, naming);
        a.await("success", 1);
        routed(node, 1);
    }

    @Test
    public void aKeyStoreThatCannotBeUsedLeavesConnectAsKeyStoreException() throws Exception {
        // Only a naming host is started; the KeyStoreException is expected from connect itself, on
        // the calling thread.
        final int naming = router.startNamingHost(false, 0);
        final ClientConfiguration config = config("a", "http://localhost:" + naming + "/");
        config.setKeyStorePath(KEYS + "/missing.p12");
        try {
            new Peer(config).client.connect();
            fail("connected with a missing key store");
        } catch (KeyStoreException expected) {
            // refused
        }
    }

    @Test
    public void aNodeWhoseKeyStoreCannotBeUsedStaysDownUntilConnectedAgain() throws Exception {
        final StubRouter.Node node = router.startNode(true, 0);
        final ClientConfiguration config = config("a", at(node));
        config.setKeyStorePath(KEYS + "/missing.p12");
        final Peer a = new Peer(config);
        // Given a node address directly instead of a naming host, connect is expected to return
        // without a KeyStoreException, and half a second later the client is still not connected.
        a.client.connect();
        Thread.sleep(500);
        assertFalse(a.client.isConnected());
        a.client.disconnect();
        // The path is corrected on the same configuration object the client was built with, and
        // the fresh connect is expected to use it.
        config.setKeyStorePath(KEYS + "/client.p12");
        a.connect();
        routed(node, 1);
    }

    /** A CONNECT proxy that asks for a login when it is given one, and keeps each request head. */
    private class Proxy extends Thread {
        /**
         * Port chosen by the system; opened through listen, so teardown closes it.
         */
        final ServerSocket server;
        /**
         * The value expected after "Proxy-Authorization: Basic", or null for a proxy that asks for
         * no login.
         */
        final String login;
        /**
         * A synchronized list, because the proxy thread adds heads while the test thread reads
         * them.
         */
        final List heads = Collections.synchronizedList(new ArrayList());

        Proxy(final String login) throws IOException {
            this.server = listen(0);
            this.login = login;
            // A daemon thread, so a loop blocked in accept does not keep the JVM alive; closing
            // the server socket in teardown ends the loop through the IOException.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                while (true) {
                    final Socket client = server.accept();
                    final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    final StringBuffer head = new StringBuffer();
                    // Each header line is kept with a newline in place of the line end that
                    // readLine strips, so heads can be matched against "CONNECT host:port
                    // HTTP/1.0\n".
                    for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
                        head.append(line).append("\n");
                    }
                    heads.add(head.toString());
                    final OutputStream out = client.getOutputStream();
                    // With a login set, any head that lacks that exact header line gets 407 and
                    // the connection is closed.
                    if (login != null && head.indexOf("Proxy-Authorization: Basic " + login + "\n") < 0) {
                        out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
                        client.close();
                        continue;
                    }
                    // The first line reads "CONNECT host:port HTTP/...", so index 8 is just past
                    // "CONNECT "; for example "CONNECT localhost:4711 HTTP/1.0" yields
                    // ["localhost", "4711"].
                    final String[] target = head.substring(8, head.indexOf(" HTTP/")).split(":");
                    final Socket node = new Socket(target[0], Integer.parseInt(target[1]));
                    // The 200 answer goes out only after the socket to the node is open; then two
                    // threads copy bytes, one in each direction.
                    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    pump(client.getInputStream(), node.getOutputStream());
                    pump(node.getInputStream(), out);
                }
            } catch (IOException e) {
                // closed
            }
        }

        private void pump(final InputStream in, final OutputStream out) {
            new Thread() {
                public void run() {
                    try {
                        final byte[] buffer = new byte[4096];
                        // Copies until end of stream, then closes the output so the far end sees
                        // the stream end too.
                        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                    } catch (IOException e) {
                        // one side closed
                    }
                }
            }.start();
        }
    }

    @Test
    public void connectsThroughAProxyWithAndWithoutALogin() throws Exception {
        final StubRouter.Node node = router.startNode(true, 0);
        final Proxy open = new Proxy(null);
        final ClientConfiguration config = config("a", at(node));
        config.setProxyHost("localhost");
        config.setProxyPort(open.server.getLocalPort());
        final Peer a = new Peer(config).connect();
        // The client's tunnel request is expected to name the node as host:port over HTTP/1.0.
        assertTrue(open.heads.get(0).toString().startsWith("CONNECT " + at(node) + " HTTP/1.0\n"));
        // No login was configured, so no credentials go to the open proxy.
        assertTrue(open.heads.get(0).toString().indexOf("Proxy-Authorization") < 0);

        // The guarded proxy accepts only the header value given here; the login and password set
        // below are expected to produce it.
        final Proxy guarded = new Proxy("dXNlcjpzZWNyZXQ=");
        final ClientConfiguration login = config("b", at(node));
        login.setProxyHost("localhost");
        login.setProxyPort(guarded.server.getLocalPort());
        login.setProxyLogin("user");
        login.setProxyPassword("secret");
        final Peer b = new Peer(login).connect();
        // Both peers are routed at the same node: two CONNECT frames.
        routed(node, 2);

        // a reaches the node through one proxy and b through the other, so this message crosses
        // both tunnels.
        final Message m = message(a, "b", "through two proxies");
        m.setAck(5000);
        a.client.send(m);
        b.await("message", 1);
        assertEquals("through two proxies", b.message(0).getPayload());
    }

    @Test
    public void hostsInTheProxyIgnoreListGoDirect() throws Exception {
        final StubRouter.Node node = router.startNode(true, 0);
        final Proxy proxy = new Proxy(null);
        final ClientConfiguration config = config("a", at(node));
        config.setProxyHost("localhost");
        config.setProxyPort(proxy.server.getLocalPort());
        // The second pattern, local*, covers localhost, and the proxy is expected to receive no
        // request at all.
        config.setProxyIgnoreHosts("*.example.org|local*");
        new Peer(config).connect();
        routed(node, 1);
        assertEquals(0, proxy.heads.size());
    }

    @Test
    public void deliversToOneSeveralAllAndOneOfTheOthers() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(node))).connect();
        final Peer b = new Peer(tcp("b", at(node))).connect();
        final Peer c = new Peer(tcp("c", at(node))).connect();
        routed(node, 3);

        final Message binary = a.client.create();
        // Binary payload to one destination; the receiver sees the sender's identity and the same
        // bytes, marked as binary.
        binary.setDestinations("b");
        binary.setBinaryPayload(new byte[] {1, 2, 3});
        a.client.send(binary);
        b.await("message", 1);
        assertEquals("a", b.message(0).getSender());
        assertTrue(b.message(0).isBinaryPayload());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) b.message(0).getPayload());

        final Message several = a.client.create();
        // Several destinations given as a list: b and c each receive one copy.
        several.setDestinations(Arrays.asList(new String[] {"b", "c"}));
        several.setObjectPayload(new Integer(7));
        a.client.send(several);
        b.await("message", 2);
        c.await("message", 1);
        assertTrue(c.message(0).isObjectPayload());
        assertEquals(new Integer(7), c.message(0).getPayload());

        // The protocol's all-destinations value reaches b and c but not the sender, as the final
        // assertion on a checks.
        a.client.send(message(a, a.client.getConfiguration().getMessageProtocol().getAllDestinations(), "all"));
        b.await("message", 3);
        c.await("message", 2);
        // The single-destination value reaches exactly one of the others: b has 3 (binary,
        // several, all), c has 2 (several, all), and this one more makes 6.
        a.client.send(message(a, a.client.getConfiguration().getMessageProtocol().getSingleDestination(), "one"));
        // Which receiver gets it is not fixed, so there is no single event to await and the test
        // sleeps instead.
        Thread.sleep(300);
        assertEquals(6, b.messages.size() + c.messages.size());
        assertEquals(0, a.messages.size());
    }

    @Test
    public void reliableSendReturnsOnAckAndFailsOnNack() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(node))).connect();
        final Peer b = new Peer(tcp("b", at(node))).connect();
        routed(node, 2);
        final Message m = message(a, "b", "reliable");
        // With an ack timeout set, send returns only after the node acks.
        m.setAck(5000);
        a.client.send(m);
        b.await("message", 1);

        // No entity named nobody is connected, so the node is expected to NACK and send to throw
        // MessageSendException.
        final Message lost = message(a, "nobody", "lost");
        lost.setAck(5000);
        try {
            a.client.send(lost);
            fail("no NACK");
        } catch (MessageSendException expected) {
            // NACKed
        }
    }

    // a peer that accepts and never answers
    @Test
    public void reliableSendTimesOutWhenNoAckComes() throws Exception {
        // Nothing ever accepts on or answers through this socket, yet the client is expected to
        // report success; the ack for the 300 ms send never comes.
        final ServerSocket silent = listen(0);
        final Peer a = new Peer(tcp("a", "localhost:" + silent.getLocalPort())).connect();
        final Message m = message(a, "b", "unanswered");
        m.setAck(300);
        try {
            a.client.send(m);
            fail("no ack timeout");
        } catch (MessageAckTimeoutException expected) {
            // timed out
        }
    }

    // the only node dropped and the client has not yet heard that it failed
    @Test
    public void reliableSendFailsWhenNoNodeIsConnected() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final ClientConfiguration config = tcp("a", at(node));
        // A two-second retry interval keeps the client from reconnecting before the send below.
        config.setNodeConnectRetryInterval(2000);
        final Peer a = new Peer(config).connect();
        routed(node, 1);
        node.dropAll();
        // The client's routers list is read directly; its first element is the Communicator for
        // the only node, polled for up to five seconds until it reports the link down.
        final Communicator link = (Communicator) a.client.routers.get(0);
        for (int i = 0; i < 500 && link.isConnected(); i++) {
            Thread.sleep(10);
        }
        final Message m = message(a, "a", "nowhere");
        m.setAck(5000);
        try {
            a.client.send(m);
            fail("no node was connected, yet the send succeeded");
        } catch (MessageSendException expected) {
            // not sent
        }
    }

    @Test
    public void aLargeMessageGoesInChunksAndIsWholeAtTheReceiver() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final ClientConfiguration config = tcp("a", at(node));
        // A 512 chunk size makes the 10000-byte payload go out as many chunks.
        config.setChunkSize(512);
        final Peer a = new Peer(config).connect();
        final Peer b = new Peer(tcp("b", at(node))).connect();
        routed(node, 2);
        final byte[] large = new byte[10000];
        for (int i = 0; i < large.length; i++) {
            // The cast wraps, so values run 0 to 127 then -128 to -1 and repeat, and a chunk put
            // back out of order would change the array.
            large[i] = (byte) i;
        }
        final Message acked = a.client.create();
        acked.setDestinations("b");
        acked.setBinaryPayload(large);
        acked.setAck(5000);
        a.client.send(acked);
        b.await("message", 1);
        assertEquals("a", b.message(0).getSender());
        assertArrayEquals(large, (byte[]) b.message(0).getPayload());

        // The same payload again without an ack, so chunking is also checked when no chunk is
        // acked.
        a.client.send(message(a, "b", large));
        b.await("message", 2);
        assertArrayEquals(large, (byte[]) b.message(1).getPayload());
    }

    // a chunk NACKed once earlier chunks were acked
    @Test
    public void aChunkNackedAfterOthersWereAckedFailsTheSend() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final ClientConfiguration config = tcp("a", at(node));
        config.setChunkSize(512);
        // With a 300 delay between chunks and b leaving after 150 ms, b disconnects while the
        // 2000-byte payload's chunks are still going out, so a later chunk is NACKed.
        config.setChunkDelayInterval(300);
        final Peer a = new Peer(config).connect();
        final Peer b = new Peer(tcp("b", at(node))).connect();
        routed(node, 2);
        final Message m = message(a, "b", new byte[2000]);
        m.setAck(5000);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    return;
                }
                b.client.disconnect();
            }
        }.start();
        try {
            a.client.send(m);
            fail("b left during the send, yet it succeeded");
        } catch (MessageSendException expected) {
            // the chunk after b left was NACKed
        }
    }

    // a node that acks the first chunk and never the next
    @Test
    public void aChunkNeverAckedAfterAnAckedChunkTimesOut() throws Exception {
        final ServerSocket server = listen(0);
        new Thread() {
            public void run() {
                try {
                    final Socket s = server.accept();
                    final InputStream in = s.getInputStream();
                    WireMessage wm = WireMessage.readFrom(in);
                    // Skips frames, such as the client's CONNECT, until the first chunk arrives.
                    while (!wm.isChunk()) {
                        wm = WireMessage.readFrom(in);
                    }
                    // Acks only that first chunk, echoing its ack id.
                    final WireMessage ack = new WireMessage();
                    ack.setAction(Protocol.ACK);
                    ack.setAckId(wm.getAckId());
                    ack.writeTo(s.getOutputStream());
                    // Reads and discards every later frame until the stream ends, answering none.
                    while (WireMessage.readFrom(in) != null) {
                        // later chunks go unanswered
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }.start();
        final ClientConfiguration config = tcp("a", "localhost:" + server.getLocalPort());
        config.setChunkSize(512);
        // With 2 retries and a 200 ack timeout, the unanswered second chunk is expected to end in
        // MessageAckTimeoutException.
        config.setChunkRetryCount(2);
        final Peer a = new Peer(config).connect();
        // 600 bytes with a 512 chunk size needs more than one chunk, so a second chunk follows the
        // acked one.
        final Message m = message(a, "b", new byte[600]);
        m.setAck(200);
        try {
            a.client.send(m);
            fail("the second chunk was never acked, yet the send succeeded");
        } catch (MessageAckTimeoutException expected) {
            // timed out on the last retry
        }
    }

    // an incomplete chunk set is dropped
    @Test
    public void anIncompleteChunkSetIsDroppedAfterTheFailureTimeout() throws Exception {
        // Port 1 is never reached, since the client is never connected; only the chunk store is
        // exercised.
        final ClientConfiguration config = tcp("a", "localhost:1");
        config.setChunkSetFailureTimeout(100);
        final SMRMessageRouterClient client = new SMRMessageRouterClient(config);
        final Map chunks = client.getAndSetChunks("set", 3);
        chunks.put(new Integer(1), "chunk");
        // A second call with the same key inside the timeout returns a map equal to the first,
        // still holding the stored chunk.
        assertEquals(chunks, client.getAndSetChunks("set", 3));
        // 400 ms is well past the 100 timeout, so the set is dropped and the next call starts an
        // empty map that is not the old one.
        Thread.sleep(400);
        final Map after = client.getAndSetChunks("set", 3);
        assertNotSame(chunks, after);
        assertTrue(after.isEmpty());
    }

    @Test
    public void sendAndReceiveReturnsTheReply() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(node))).connect();
        final Peer b = new Peer(tcp("b", at(node))).connect();
        routed(node, 2);
        // b answers every message with a reply to its sender carrying the same correlation id,
        // which is how sendAndReceive pairs the reply with the request.
        b.client.addMessageListener(new MessageListener() {
            public void onMessage(final Message m) {
                final Message reply = message(b, m.getSender(), "re: " + m.getPayload());
                reply.setCorrelationId(m.getCorrelationId());
                b.client.send(reply);
            }
        });
        final Message request = message(a, "b", "question");
        request.setCorrelationId("q1");
        final Message reply = a.client.sendAndReceive(request, 5000);
        assertEquals("re: question", reply.getPayload());
        assertEquals("b", reply.getSender());
        // The reply is handed back by sendAndReceive and never reaches a's message listeners.
        assertEquals(0, a.messages.size());
    }

    // sendAndReceive's error paths
    @Test
    public void sendAndReceiveRefusesBadArgumentsAndReportsNackAndTimeout() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(node))).connect();
        new Peer(tcp("b", at(node))).connect();
        routed(node, 2);
        try {
            // A request without a correlation id is refused before sending, and so is a zero
            // timeout.
            a.client.sendAndReceive(message(a, "b", "no id"), 1000);
            fail("no correlation id taken");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        final Message request = message(a, "b", "question");
        request.setCorrelationId("q1");
        try {
            a.client.sendAndReceive(request, 0);
            fail("zero timeout taken");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            // b has no responder here, so no reply comes within 300.
            a.client.sendAndReceive(request, 300);
            fail("b answered");
        } catch (MessageAckTimeoutException expected) {
            // no reply
        }
        final Message lost = message(a, "nobody", "question");
        lost.setCorrelationId("q2");
        try {
            a.client.sendAndReceive(lost, 5000);
            fail("no NACK");
        } catch (MessageSendException expected) {
            // NACKed
        }
    }

    @Test
    public void aManagementCommandIsAnsweredByEveryConnectedRouter() throws Exception {
        final StubRouter.Node one = router.startNode(false, 0);
        final StubRouter.Node two = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(one) + "," + at(two))).connect();
        final Message command = a.client.create();
        // No destination is set; the payload is a management command, and each of the two
        // connected nodes answers, with the node's address as sender.
        command.setObjectPayload(new CommandRequest(StubRouter.LIST_ENTITIES, new String[0]));
        a.client.send(command);
        a.await("message", 2);
        assertEquals(new HashSet(Arrays.asList(new String[] {at(one), at(two)})),
            new HashSet(Arrays.asList(new String[] {a.message(0).getSender(), a.message(1).getSender()})));
        // a is the only entity on either node, so the reply lists just a.
        assertEquals(Collections.singletonList("a"), a.message(0).getPayload());
    }

    @Test
    public void hearsEntitiesComeAndGo() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer watcher = new Peer(tcp("w", at(node))).connect();
        final Peer a = new Peer(tcp("a", at(node))).connect();
        // The watcher learns of a's arrival and departure through its router event callbacks.
        watcher.await("connect:a", 1);
        a.client.disconnect();
        watcher.await("disconnect:a", 1);
    }

    // the same identity connecting again elsewhere
    @Test
    public void aForcedDisconnectStopsReconnects() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        new Peer(tcp("x", at(node))).connect();
        routed(node, 1);
        // A second client with the same identity, x, connects to the same node.
        new Peer(tcp("x", at(node))).connect();
        routed(node, 2);
        Thread.sleep(300);
        node.dropAll();
        // After the drop exactly one of the two clients named x comes back: the count goes to 3
        // and stays there for a second.
        routed(node, 3);
        Thread.sleep(1000);
        assertEquals(3, node.connects());
    }

    @Test
    public void aClusterSpreadsSendsAndIsConnectedWhenEveryNodeAnsweredAndOneSucceeded()
        throws Exception {
        final StubRouter.Node one = router.startNode(false, 0);
        final StubRouter.Node two = router.startNode(false, 0);
        final Peer first = new Peer(tcp("r", at(one))).connect();
        final Peer second = new Peer(tcp("r", at(two))).connect();
        // The third address is a free port where nothing listens; the client is still expected to
        // report success once every node has answered and two of them succeeded.
        final Peer a = new Peer(tcp("a", at(one) + "," + at(two) + ",localhost:" + freePort())).connect();
        routed(one, 2);
        routed(two, 2);
        // Four sends to r, which is connected at both nodes, are expected to split two and two
        // between them.
        for (int i = 0; i < 4; i++) {
            a.client.send(message(a, "r", new Integer(i)));
        }
        first.await("message", 2);
        second.await("message", 2);
    }

    @Test
    public void aNodeThatDropsIsReconnected() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(node))).connect();
        routed(node, 1);
        node.dropAll();
        // The reconnect after the drop shows up as a second CONNECT frame.
        routed(node, 2);
        // An acked message to itself shows the new link carries traffic both ways.
        final Message m = message(a, "a", "back");
        m.setAck(5000);
        a.client.send(m);
        a.await("message", 1);
    }

    @Test
    public void whenEveryNodeFailsTheListenersHearItAndTheClientStartsAgain() throws Exception {
        // Nothing listens on this port, so the only node fails and cluster-failure is expected.
        final int port = freePort();
        final Peer a = new Peer(tcp("a", "localhost:" + port));
        a.client.connect();
        a.await("cluster-failure", 1);
        // A node started afterwards on that same port is found when the client starts again.
        final StubRouter.Node node = router.startNode(false, port);
        a.await("success", 1);
        routed(node, 1);

        final int failures;
        // Counted under the Peer's monitor, because callbacks may still be adding events; several
        // cluster failures may have come before the node started, so the next wait is relative to
        // this count.
        synchronized (a) {
            failures = Collections.frequency(a.events, "cluster-failure");
        }
        router.stop();
        a.await("cluster-failure", failures + 1);
        // A node started again on the same port brings the second success.
        router.startNode(false, port);
        a.await("success", 2);
    }

    @Test
    public void disconnectsAndConnectsAgain() throws Exception {
        final StubRouter.Node node = router.startNode(false, 0);
        final Peer a = new Peer(tcp("a", at(node))).connect();
        routed(node, 1);
        a.client.disconnect();
        // The client reports itself not connected as soon as disconnect returns.
        assertFalse(a.client.isConnected());
        a.client.connect();
        // The same listeners hear a second success, and the node a second CONNECT.
        a.await("success", 2);
        routed(node, 2);
        final Message m = message(a, "a", "again");
        m.setAck(5000);
        a.client.send(m);
        a.await("message", 1);
    }
}
