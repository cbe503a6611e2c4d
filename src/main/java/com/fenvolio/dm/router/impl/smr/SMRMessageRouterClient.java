/*
 * Sends messages from a client to a group of router nodes and blocks, where asked, for
 * acknowledgements or correlated replies. The order of calls is fixed: configure builds the
 * chunker and two FIFO send queues, and connect then builds one SocketCommunicator with an
 * SMRMessageListener for each node URL and passes them to the cluster reconnector. send takes one
 * of three paths: it queues an unchunked message for the sender threads, queues a chunked batch on
 * the second queue, or blocks in doAckableSend until each chunk is acked. Pending acks and
 * correlations sit in two synchronized maps keyed by id, and waiting threads park on the response
 * objects' locks. disconnect tears everything down and clears the configured flag, so the next
 * connect rebuilds the queues.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.router.api.ConnectionListener;
import com.fenvolio.dm.router.api.MalformedMessageException;
import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageAckTimeoutException;
import com.fenvolio.dm.router.api.MessageListener;
import com.fenvolio.dm.router.api.MessageRouterClient;
import com.fenvolio.dm.router.api.MessageSendException;
import com.fenvolio.dm.router.api.RouterEventListener;
import com.fenvolio.dm.smr.client.connection.Communicator;
import com.fenvolio.dm.smr.client.connection.SocketCommunicator;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.guid.GuidGenerator;
import com.fenvolio.dm.smr.common.guid.GuidGeneratorImpl;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.smr.common.util.FIFOQueue;
import com.fenvolio.dm.smr.common.util.FIFOQueueFactory;
import com.fenvolio.dm.smr.common.util.ParserUtils;
import com.fenvolio.dm.smr.common.util.QueueProcessor;
import com.fenvolio.dm.util.StringUtil;
import com.fenvolio.dm.util.logging.Logger;

import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class SMRMessageRouterClient
    implements MessageRouterClient {

    private static final Logger LOG = Logger.getLogger(SMRMessageRouterClient.class);
    public static final long serialVersionUID = 1L;
    public static final String VERSION_ID =
        "$Id: SMRMessageRouterClient.java 61799 2008-07-17 11:20:18Z builder $";

    /**
     * Set by the constructor or by configure; null with the no-arg constructor until configure
     * runs, and lookupNodes, createWireConfig and send all dereference it.
     */
    private ClientConfiguration config;

    // Shared with message listeners
    final List routers = Collections.synchronizedList(new ArrayList());
    /**
     * Built in the constructor with a reference back to this client; doDisconnect reports each
     * router's name to it as that router is torn down.
     */
    private SMRClusterConnectionListener clusterListener;
    /**
     * doConnect passes it the routers, connect calls ensureRunning on it, and doDisconnect
     * unregisters all of them.
     */
    private SMRClusterReconnector clusterReconnector;
    /**
     * The three listener sets are plain HashSets, so the add and remove methods lock the set
     * itself; connectionListeners is also handed to SMRUtils.lookupNodes.
     */
    final Set messageListeners = new HashSet();
    final Set connectionListeners = new HashSet();
    final Set routerEventListeners = new HashSet();
    /**
     * Backs isConnected and is read on every send. configure and doDisconnect reset it to false;
     * it is also read and written through synchronized accessors.
     */
    private volatile boolean anyConnectionOK = false;
    /**
     * Round-robin cursor for SendQueueProcessor, kept in the range 0 to router count minus one;
     * doAckableSend has a local of the same name that hides it.
     */
    private int index = 0;
    /**
     * Maps an ack id, as a String built from the wire bytes, to the SMRAckResponse a sender is
     * waiting on. doAckableSend adds an entry for each attempt and removes it afterwards;
     * SendQueueProcessor removes it when no router is connected.
     */
    private final Map idsToBeAcked = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a correlation id to the SMRCorrelationResponse of a blocked sendAndReceive; a second
     * pending call with the same id replaces the earlier entry.
     */
    private Map idsToBeCorrelated = Collections.synchronizedMap(new HashMap());

    /**
     * Created in configure; getAndSetChunks and removeChunks delegate to it and throw
     * NullPointerException before configure has run.
     */
    private SMRChunker chunker;

    /**
     * Both queues are created in configure, each with config.getSenderThreads() threads, and
     * closed in doDisconnect; they are null before configure.
     */
    private FIFOQueue sendQueue = null;
    private FIFOQueue chunkSendQueue = null;

    /**
     * True between configure and doDisconnect. While it is set, configure is a no-op, so connect
     * after a disconnect must go through reConfigure to get new queues.
     */
    private volatile boolean configured = false;
    /**
     * Set by doConnect and cleared by doDisconnect; while it is set, connect ignores further
     * calls.
     */
    private volatile boolean connecting = false;

    // Shared with message listeners
    protected final static GuidGenerator guidGenerator = new GuidGeneratorImpl();
    
    /**
     * Leaves config null, so configure must be called before connect, which reads config in
     * lookupNodes.
     */
    public SMRMessageRouterClient() {
        clusterListener = new SMRClusterConnectionListener(this);
        clusterReconnector = new SMRClusterReconnector(this);
    }

    /**
     * Rejects null before delegating; configure then runs at once, so the queues exist when the
     * constructor returns.
     */
    public SMRMessageRouterClient(ClientConfiguration config) {

        this();
        if (config == null) {
            throw new IllegalArgumentException("Null config not allowed");
        }

        this.config = config;
        configure(config);
    }

    private boolean isConfigured() {

        return configured;
    }

    void setConfigured(boolean configured) {

        this.configured = configured;
    }

    /**
     * Synchronized so two threads cannot build two sets of queues. It installs SMRMessageProtocol
     * on the caller's config object, then creates the chunker and both queues. It does not touch
     * the routers list, which lookupNodes fills.
     */
    public synchronized void configure(ClientConfiguration config) {

        if (config == null) {
            throw new IllegalArgumentException("Cannot configure with a null config");
        }

        // The new config is ignored entirely, including the config field, until doDisconnect
        // clears the flag.
        if (isConfigured()) {
            LOG.info("Ignoring the attempt to configure when already configured");
            return;
        }

        config.setMessageProtocol(new SMRMessageProtocol());
        this.config = config;

        chunker = new SMRChunker(config);

        // Send Queue
        String identity = config.getIdentity();
        // With identity "desk1" the name is "SMR:desk1:SendMessage:Processor"; with a null
        // identity it is "SMR:SendMessage:Processor". The chunk queue follows the same pattern.
        String name =
            "SMR:" + ((identity == null) ? "" : (identity + ":")) + "SendMessage:" + "Processor";
        sendQueue = FIFOQueueFactory.create(new SendQueueProcessor(), config.getSenderThreads(),
            name);

        // Chunked Message Send Queue
        chunkSendQueue = FIFOQueueFactory.create(new ChunkedMessageSendQueueProcessor(),
            config.getSenderThreads(), "SMR:"
            + ((identity == null) ? "" : (identity + ":")) + "ChunkedMessageSender:" + "Processor");

        // The connection flag is cleared here, so a freshly configured client reports not
        // connected until something sets it true.
        setConfigured(true);
        setAnyConnectionOK(false);
    }

    /**
     * Resolves the node list and builds one Communicator for each URL, appending to routers; only
     * doDisconnect clears that list. With a non-blank naming host, the lookup result replaces
     * config's URLs. An empty list then fails with IllegalStateException.
     */
    void lookupNodes()
        throws KeyStoreException {

        long start = System.currentTimeMillis();

        // This call will set the urls property of 'config'
        if (!StringUtil.isWhitespace(config.getNamingHost())) {
            config.setUrls(SMRUtils.lookupNodes(config, connectionListeners));
        }

        if (config.getUrls().size() == 0) {
            throw new IllegalStateException(
                "There are no router urls specified from the naming host or individually.");
        }

        for (Iterator i = config.getUrls().iterator(); i.hasNext();) {
            String url = (String) i.next();
            // Each URL is split on ':': "nodeA:9000" gives host nodeA and port 9000, and "nodeA"
            // alone falls back to port 443. Tokens after the port are ignored. A non-numeric port
            // throws NumberFormatException, and an empty URL makes nextToken throw
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(url, ":");
            String host = st.nextToken();
            int port = 443;
            if (st.hasMoreElements()) {
                port = Integer.parseInt(st.nextToken());
            }
            Config c = createWireConfig();
            c.setHost(host);
            c.setPort(port);
            // The full URL string becomes the router's name, which logs and
            // clusterListener.doDisconnect use to identify it.
            c.setName(url);

            String socketFactory = config.getSocketFactory();
            if (socketFactory != null) {
                c.setSocketFactory(socketFactory);
            }

            String certSelector = config.getCertificateSelector();
            if (certSelector != null) {
                c.setCertificateSelectorClass(certSelector);
            }

            String securityProvider = config.getSecurityProvider();
            if (securityProvider != null) {
                c.setSecurityProviderClass(securityProvider);
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Configuring smr "
                        + new StringBuffer().append("[").append("host=").append(host).append(", ")
                            .append("port=").append(port).append("]").toString());
            }
            Communicator smr = new SocketCommunicator(c);
            // The listener is attached before the communicator joins routers, and it receives this
            // client, the communicator and the URL.
            smr.addListener(new SMRMessageListener(this, smr, url));
            routers.add(smr);
        }

        long end = System.currentTimeMillis();

        LOG
            .info("Have retrieved EFX message routers list "
                + new StringBuffer().append("[").append("time-taken=").append(end - start)
                    .append("]").toString());
    }

    /**
     * Re-runs configure with the stored config. It only has an effect once doDisconnect has
     * cleared the configured flag, and it logs the time the rebuild took.
     */
    synchronized void reConfigure() {

        long start = System.currentTimeMillis();
        configure(config);
        if (LOG.isInfoEnabled()) {
            long end = System.currentTimeMillis();
            LOG.info("Reconfigured message router client "
                    + new StringBuffer().append("[").append("time-taken=").append(end - start)
                        .append("]").toString());
        }
    }

    /**
     * Copies keystore, truststore, proxy, chunk-size, identity and retry settings from the client
     * config into a new wire-level Config. The optional socket factory, certificate selector and
     * security provider are copied only when they are non-null.
     */
    private Config createWireConfig() {

        Config c = new Config(new Properties());
        c.setKeyStorePath(config.getKeyStorePath());
        c.setKeyStoreType(config.getKeyStoreType());
        c.setKeyStorePassword(config.getKeyStorePassword());
        c.setTrustStorePath(config.getTrustStorePath());
        c.setTrustStoreType(config.getTrustStoreType());
        c.setTrustStorePassword(config.getTrustStorePassword());
        c.setProxyHost(config.getProxyHost());
        c.setProxyPort(config.getProxyPort());
        c.setProxyLogin(config.getProxyLogin());
        c.setProxyPassword(config.getProxyPassword());
        c.setProxyIgnoreHosts(config.getProxyIgnoreHosts());
        // Proxying is on whenever a proxy host is set, even an empty string; a null host turns it
        // off.
        c.setProxying(null != config.getProxyHost());

        c.setChunkSize(config.getChunkSize());
        c.setIdentity(config.getIdentity());
        c.setRetryInterval(config.getNodeConnectRetryInterval());

        String socketFactory = config.getSocketFactory();
        if (socketFactory != null) {
            c.setSocketFactory(socketFactory);
        }

        String certificateSelector = config.getCertificateSelector();
        if (certificateSelector != null) {
            c.setCertificateSelectorClass(certificateSelector);
        }

        String securityProvider = config.getSecurityProvider();
        if (securityProvider != null) {
            c.setSecurityProviderClass(securityProvider);
        }

        // The keystore and truststore passwords are always logged as "****"; the proxy password is
        // logged as "null" when absent and "****" otherwise.
        if (LOG.isInfoEnabled()) {
            LOG
                .info("Have created a smr config object "
                        + new StringBuffer().append("[")
                            .append("keystore-path=").append( c.getKeyStorePath()).append(", ")
                            .append("keystore-pass=")
                                //Do not log the keystore password
                                .append("****")
                                .append(", ")
                            .append("keystore-type=").append( c.getKeyStoreType()).append(", ")
                            .append("truststore-path=").append( c.getTrustStorePath() ).append(", ")
                            .append("truststore-pass=")
                                //Do not log the truststore password
                                .append("****")
                                .append(", ")
                            .append("truststore-type=")
                                .append( c.getTrustStoreType())
                                .append( (c.getSocketFactory() != null ) ? (", socket-factory=" + c.getSocketFactory()) : "")
                                .append( (c.getCertificateSelectorClass() != null ) ? (", certificate-selector=" + c.getCertificateSelectorClass() ) : "")
                                .append( (c.getSecurityProviderClass() != null ) ? (", security-provider=" + c.getSecurityProviderClass() ) : "")
                                .append(", ")
                            .append("proxy-host=").append( c.getProxyHost() ).append(", ")
                            .append("proxy-port=").append( c.getProxyPort() ).append(", ")
                            .append("proxy-user=").append( c.getProxyLogin() ).append(", ")
                            .append("proxy-pass=")
                                //Careful not to log the actual password
                                .append((c.getProxyPassword() == null) ? "null" : "****")
                                .append(", ")
                            .append("is-proxying=").append( c.isProxying() ).append(", ")
                            .append("chunk-size=").append( c.getChunkSize() ).append(", ")
                            .append("identity=").append( c.getIdentity()).append(", " )
                            .append("retry-interval=").append( c.getRetryInterval())
                        .append("]")
                        .toString());
        }

        return c;
    }

    /**
     * This method returns the configuration used by the client to connect to message routers.
     * 
     * @return the configuration the client is using.
     */

    public ClientConfiguration getConfiguration() {

        return config;
    }

    /**
     * Create a new message that can be sent to the message router.
     * 
     * @return a new non-null message.
     */

    public Message create() {

        // Returns a new SMRMessage whatever the connection state. send and sendAndReceive cast to
        // SMRMessage, so messages from any other implementation fail with ClassCastException.
        return new SMRMessage();
    }

    /**
     * This method connects a SMRMessageRouterClient to the message router.
     * 
     * @throws KeyStoreException
     */

    public synchronized void connect()
        throws KeyStoreException {

        // Calling connect again while connecting or connected returns at once, without looking up
        // nodes a second time.
        if (isConnecting() || isConnected()) {
            LOG.info("Ignoring attempt to connect when already connecting/connected");
            return;
        }

        // Nodes are looked up before the configured check. After a disconnect, routers is empty
        // and the queues are closed, so both the lookup and reConfigure are needed again.
        lookupNodes();

        if (!isConfigured()) {
            reConfigure();
        }

        // connect does not wait for any router to come up; isConnected stays false until
        // setAnyConnectionOK(true) is called.
        doConnect();

        clusterReconnector.ensureRunning();
    }

    /**
     * Marks the client as connecting before handing every router to the reconnector.
     */
    private synchronized void doConnect() {

        setConnecting(true);

        clusterReconnector.registerAll(routers);
    }

    public synchronized void disconnect() {

        doDisconnect();
    }

    /**
     * Runs the teardown in order: close both queues, then stop each router's listeners, remove
     * them and disconnect the router, then empty routers. Finally it unregisters from the
     * reconnector and resets all three flags. Each listener is cast to SMRMessageListener, the
     * only type lookupNodes attaches.
     */
    private synchronized void doDisconnect() {

        sendQueue.close();
        chunkSendQueue.close();

        // Iterating a synchronizedList requires holding its lock, so no sender can copy the list
        // halfway through the teardown.
        synchronized (routers) {
            for (Iterator i = routers.iterator(); i.hasNext();) {
                Communicator smr = (Communicator) i.next();
                List listeners = smr.getAllListeners();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Stopping listeners "
                            + new StringBuffer().append("[").append("count=")
                                .append(listeners.size()).append("]").toString());
                }
                for (Iterator j = listeners.iterator(); j.hasNext();) {
                    SMRMessageListener listener = (SMRMessageListener) j.next();
                    if (listener != null) {
                        listener.stop();
                    }
                }
                smr.removeAllListeners();
                smr.disconnect();
                // The cluster listener is told by name, using the URL set in lookupNodes.
                clusterListener.doDisconnect(smr.getConfig().getName());
            }

            routers.clear();
        }

        clusterReconnector.unregisterAll();

        // Clearing configured makes the next connect call reConfigure, which creates fresh queues
        // in place of the closed ones.
        setConfigured(false);
        setConnecting(false);
        setAnyConnectionOK(false);
    }

    /**
     * Reflects only the flag, not a live check of any communicator.
     */
    public boolean isConnected() {

        return isAnyConnectionOK();
    }

    private void setConnecting(boolean connecting) {

        this.connecting = connecting;
    }

    private boolean isConnecting() {

        return connecting;
    }

    /**
     * Broadcasts a manage message to every connected router. The list is copied under its lock so
     * that sending does not hold the lock. Each router gets its own clone. Routers that are not
     * connected are logged and skipped, and no error is raised even if none are connected.
     */
    private void sendToCluster(WireMessage message) {

        Communicator smr = null;
        List routersCopy = null;

        synchronized (routers) {
            routersCopy = new ArrayList(routers);
        }

        for (Iterator i = routersCopy.iterator(); i.hasNext();) {
            smr = (Communicator) i.next();

            if (smr.isConnected()) {
                // We must be sending a clone as things like GUID's, ackable etc. may be changed by
                // the receiver node
                WireMessage wm = (WireMessage) message.clone();

                // We need to change the acknowledgement id otherwise message confirm may get
                // messed up
                if (wm.getAckId().length != 0) {
                    // Each connected router's copy gets its own fresh id; an empty ack id means no
                    // ack is wanted and is left untouched.
                    String ackId = guidGenerator.getId();
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Modifying cluster-wide message "
                                + new StringBuffer().append("[").append("old-ack-id=")
                                    .append(new String(message.getAckId())).append(", ")
                                    .append("new-ack-id=").append(ackId).append("]").toString());
                    }
                    wm.setAckId(ackId.getBytes());
                }

                // Correlation responses cannot be matched reliably across the cluster - so warn
                if (wm.getCorrelationId().length != 0) {
                    LOG
                        .warn("Sending a message to the cluster with correlation-id, "
                                + "this will cause non-deterministic results "
                                + new StringBuffer().append("[").append("message=").append(wm)
                                    .append("]").toString());
                }

                smr.send(wm);

            } else {
                LOG.warn("Not connected to SMR "
                        + new StringBuffer().append("[").append("smr=")
                            .append(smr.getConfig().getName()).append("]").toString());
            }
        }
    }

    /**
     * This method sends a message from a client to an application during normal operations (i.e,
     * when it doesn't expect a response). Note that if we are being used in chunking mode and we
     * must acknowledge the message the thread running this method can take a while to return.
     * 
     * @param message
     *            the message to send to the client.
     * @throws IllegalStateException
     *             if the client is not connected to a server.
     */

    public void send(Message message) {

        // The connection check comes first, so a null message on a disconnected client reports not
        // connected.
        if (!isConnected()) {
            throw new IllegalStateException("Send failed as we are not connected to any router");
        }

        if (message == null) {
            throw new IllegalStateException("Cannot send a null message");
        }

        validateMessage((SMRMessage) message);

        SMRAckResponse ackResponse = new SMRAckResponse();

        WireMessage msg = ((SMRMessage) message).getWireMessage();

        // An ack is required only when the message's own ack timeout is positive; the chunk ack
        // timeout substituted below does not change requiresAck.
        long timeout = message.getAckTimeout();
        boolean requiresAck = (timeout > 0);

        // With a chunk size of 1000, a 2500-byte wire message is split by ParserUtils.chunk; a
        // 1000-byte message is not split and goes as one entry.
        boolean chunking = (msg.getLength() > config.getChunkSize());
        Map chunks = new HashMap();
        if (chunking) {
            chunks = ParserUtils.chunk(msg, config.getChunkSize());
            // A chunked message without its own timeout waits config.getChunkAckTimeout() for each
            // chunk, and its chunks are still sent one ack at a time.
            if (timeout <= 0) {
                timeout = config.getChunkAckTimeout();
            }
        } else {
            // Key 1 wraps an unsplit message as a one-entry map, so doAckableSend handles both
            // cases alike.
            chunks.put(new Integer(1), msg);
        }

        if (!requiresAck) {
            if (!chunking) {
                // Fire-and-forget: no ack entry is registered, so if no router is connected when
                // the queue processes it, the message is dropped without any error reaching the
                // caller.
                sendQueue.add(msg);
            } else {
                ChunkedMessageDetails dtls = new ChunkedMessageDetails(ackResponse, chunks, timeout);
                // The message sender thread calls doAckableSend as it sends, it doesn't finish till
                // the message is either acked etc. so make sure its running in another queue
                chunkSendQueue.add(dtls);
            }
        } else {
            // The caller's thread blocks until every chunk is acked or an exception is thrown.
            doAckableSend(chunks, ackResponse, chunking, timeout);
        }
    }

    /**
     * Sends each chunk through the send queue and waits on the shared ackResponse lock until an
     * ack, a nack or the timeout. Only chunked messages are retried on timeout. A nack or an early
     * wakeup fails at once with MessageSendException.
     */
    private void doAckableSend(Map chunks, SMRAckResponse ackResponse, boolean chunking,
        long timeout) {

        String ackId = null;
        // Number of attempts made so far for the current chunk
        int retries = 1;
        // Counts acked chunks so a failure can report chunk-number as index plus one.
        int index = 0;

        // Chunks go out one at a time, in the map's iteration order. Each must be acked before the
        // next is sent, and one ackResponse is shared across all of them, cleared for each attempt.
        for (Iterator i = chunks.values().iterator(); i.hasNext();) {
            WireMessage wm = (WireMessage) i.next();
            ackId = new String(wm.getAckId());
            int retryCount = 0;
            // Attempts are bounded by the configured chunk retry count; if that count is zero or
            // less, the loop never runs and the chunk is neither sent nor waited for.
            while (retryCount < config.getChunkRetryCount()) {
                // Registered before the message is queued, so an ack that arrives quickly still
                // finds the entry.
                idsToBeAcked.put(ackId, ackResponse);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Have added ack id "
                            + new StringBuffer().append("[").append("ack-response=")
                                .append(ackResponse).append(", ").append("ack-id=").append(ackId)
                                .append("]").toString());
                }

                boolean hasTimedOut = false;
                // The flags are reset and the chunk is queued while holding the lock, so a
                // notifier that also locks ackResponse.lock cannot run until wait has released it,
                // and no notify is lost.
                synchronized (ackResponse.lock) {
                    ackResponse.acked = false;
                    ackResponse.nacked = false;
                    // addToFront puts the chunk ahead of queued fire-and-forget messages; a sender
                    // thread sends it while this thread waits.
                    sendQueue.addToFront(wm);
                    try {
                        long before = System.currentTimeMillis();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("About to wait "
                                    + new StringBuffer().append("[").append("ack-response=")
                                        .append(ackResponse).append(", ").append("timeout=")
                                        .append(timeout).append("]").toString());
                        }
                        // wait returns on notify, on timeout or spuriously, so the elapsed time
                        // and the flags decide the outcome.
                        ackResponse.lock.wait(timeout);
                        // Look to see if timeout really has occurred
                        long after = System.currentTimeMillis();
                        // With a timeout of 5000, a wakeup at 1200 ms is not a timeout; a wakeup
                        // at 5000 ms or later is.
                        if ((after - before) >= timeout) {
                            hasTimedOut = true;
                        }

                        // Optional delay between chunks
                        if (chunking && (config.getChunkDelayInterval() > 0) && ((i.hasNext()))) {
                            Thread.sleep(config.getChunkDelayInterval());
                        }
                    }

                    catch (InterruptedException e) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Wait in ackable send was interrupted by another thread, "
                                    + "ignoring " + new StringBuffer().append("[")
                                        .append("reason=").append(e.getMessage()).append("]")
                                        .toString());
                        }
                    }
                }

                // The entry is removed after every attempt, whatever the outcome; a retry re-adds
                // it under the same id.
                idsToBeAcked.remove(ackId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Have removed ack id " + new StringBuffer().append("[")
                        .append("ack-id=").append(ackId).append("]").toString());
                }
                // An ack takes priority, even when the wait also reached the timeout.
                if (ackResponse.acked) {
                    // We're OK (could have timed out etc. *after* we were acked)
                    retries = 1;
                    index++;
                    break;
                } else {
                    if (hasTimedOut) {
                        // An unchunked message gets no retry: its first timeout throws.
                        if (!chunking) {
                            throw new MessageAckTimeoutException("Timed out while waiting for an ack "
                                    + new StringBuffer().append("[").append("destinations=")
                                        .append(wm.getDestinations()).append(", ").append("ack-id=")
                                        .append(ackId).append(", ").append("timeout=").append(timeout)
                                        .append("ms").append("]").toString());
                        } else {
                            // Reached final retry
                            if (retries >= config.getChunkRetryCount()) {
                                String chunkDetails = new StringBuffer().append(", ")
                                    .append("ack-id=").append(ackId).append(", ")
                                    .append("chunk-number=").append((index + 1)).append(", ")
                                    .append("chunk-total=").append(chunks.size()).toString();
                                throw new MessageAckTimeoutException(
                                    "Timed out while waiting for an ack on a chunked message "
                                            + new StringBuffer().append("[").append("destinations=")
                                                .append(wm.getDestinations()).append(", ")
                                                .append("timeout=").append(timeout).append(", ")
                                                .append("retries=").append(retries)
                                                .append(chunkDetails).append("]").toString());
                            }
    
                            retries++;
                            retryCount++;
                            // Re-enters the while loop to resend the same chunk with the same ack
                            // id.
                            continue; 
                        }
                    }
                    else if (ackResponse.nacked) {
                        // A nack, for example one set by SendQueueProcessor when no router is
                        // connected, ends the send at once, even for chunks.
                        throw new MessageSendException(
                            "Failed to send message to client, NACK received "
                                    + new StringBuffer().append("[").append("destinations=")
                                        .append(wm.getDestinations()).append(", ").append("ack-id=")
                                        .append(ackId).append(", ").append("timeout=")
                                        .append(timeout).append("ms").append("]").toString());
                    } else {
                        // Reached when wait returned early with neither flag set.
                        throw new MessageSendException("Failed to send message to client, "
                                + "something weird happened, we have not timed out and have not "
                                + "received an ACK, it looks like the wait was interrrupted by "
                                + "another thread " + new StringBuffer().append("[")
                                    .append("destinations=").append(wm.getDestinations())
                                    .append(", ").append("ack-id=").append(ackId).append(", ")
                                    .append("wait-object=").append(ackResponse).append(", ")
                                    .append("timeout=").append(timeout).append("ms").append("]")
                                    .toString());
                    }
                }
            }
        }
    }

    /**
     * This method allows a client to send a message to the message routers and await a response
     * with the same correlation id as the sent message.
     * 
     * @param message
     *            the message to be sent to the client.
     * @param timeout
     *            the number of milliseconds to wait for a message to be sent back with the same
     *            correlation id (> 0 and not negative).
     * @return the response message received from the client.
     * @throws NullPointerException
     *             if <code>message</code> is <code>null</code>.
     * @throws IllegalArgumentException
     *             if <code>timeout</code> is <= 0 or the correlation id is not specified.
     * @throws IllegalStateException
     *             if the client is not currently connected to a cluster.
     * @throws MessageSendException
     *             if the message is not received by the third party.
     * @throws MessageAckTimeoutException
     *             if the message was not received in the time specified.
     */

    public Message sendAndReceive(Message message, long timeout) {

        if (message == null) {
            throw new NullPointerException("Message cannot be null");
        }

        if (!isConnected()) {
            throw new IllegalStateException("Send failed as we are not connected to any router");
        }

        // The id is read from the Message itself, and the same string keys the correlation map.
        String correlationId = message.getCorrelationId();
        if ((correlationId == null) || (correlationId.trim().length() == 0)) {
            throw new IllegalArgumentException("Correlation id must be specified");
        }

        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be greater than zero");
        }

        validateMessage((SMRMessage) message);

        SMRCorrelationResponse correlationResponse = new SMRCorrelationResponse();

        WireMessage wm = ((SMRMessage) message).getWireMessage();

        // Registered before sending, so a reply that comes back quickly still finds a waiting
        // entry.
        idsToBeCorrelated.put(correlationId, correlationResponse);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Have added correlation id "
                    + new StringBuffer().append("[").append("correlation-id=")
                        .append(correlationId).append("]").toString());
        }

        boolean hasTimedOut = false;
        // The lock is held across both send and wait, so a notifier that locks the same object
        // cannot deliver the reply before wait begins. Any blocking ack wait inside send also
        // happens under this lock.
        synchronized (correlationResponse.lock) {
            // Marks the wire message as needing an ack before it is sent.
            wm.setNeedsAck(true);
            try {
                send(message);
            } catch (MessageSendException e) {
                // Only MessageSendException is wrapped here, with the destinations, correlation id
                // and timeout added; other exceptions from send propagate as they are.
                throw new MessageSendException("Failed to send message to entity "
                        + new StringBuffer().append("[").append("destinations=")
                            .append(wm.getDestinations()).append(", ").append("correlation-id=")
                            .append(correlationId).append(", ").append("timeout=")
                            .append(timeout).append("ms").append("]").toString(), e);
            }

            try {
                long before = System.currentTimeMillis();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("About to wait " + new StringBuffer().append("[")
                        .append("correlation-response=").append(correlationResponse).append(", ")
                        .append("timeout=").append(timeout).append("]").toString());
                }
                correlationResponse.lock.wait(timeout);
                // Check to see if we have timed out or not
                long after = System.currentTimeMillis();

                // As in doAckableSend, reaching the full timeout counts as timed out, even if a
                // reply arrived at the same instant.
                if ((after - before) >= timeout) {
                    hasTimedOut = true;
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("After wait " + new StringBuffer().append("[")
                        .append("time-waited=").append((after - before)).append(", ")
                        .append("timeout=").append(timeout).append("]").toString());
                }
            } catch (InterruptedException e) {
                // Interruption is ignored; the response check below decides the outcome
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Thread interrupted, ignoring", e);
                }
            }
        }

        // Removed on every path that reaches here, so a late reply finds no entry.
        idsToBeCorrelated.remove(correlationId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Have removed correlation id "
                    + new StringBuffer().append("[").append("correlation-id=")
                        .append(correlationId).append("]").toString());
        }

        if (hasTimedOut) {
            throw new MessageAckTimeoutException(
                    "Timed out waiting for a correlation id response "
                            + new StringBuffer().append("[").append("destinations=")
                                .append(wm.getDestinations()).append(", ")
                                .append("correlation-id=").append(correlationId).append(", ")
                                .append("timeout=").append(timeout).append("ms").append("]")
                                .toString());
        }

        // Was failure due to client not being connected
        synchronized (correlationResponse.lock) {
            // The flag is read under the same lock the notifier holds when it sets it. An early
            // wakeup without a reply is reported as the client not being connected.
            if (!correlationResponse.responseReceived) {
                throw new MessageSendException("Failed to send message to client "
                        + new StringBuffer().append("[").append("destinations=")
                            .append(wm.getDestinations()).append(", ")
                            .append("correlation-id=").append(correlationId).append(", ")
                            .append("reason=client is not connected to router").append(", ")
                            .append("timeout=").append(timeout).append("ms").append("]")
                            .toString());
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Have succeeded in getting a correlation response "
                    + new StringBuffer().append("[").append("correlation-response=")
                        .append(correlationResponse).append("]").toString());
        }
        // The reply message stored on the response by whoever notified it.
        return correlationResponse.message;
    }

    private void validateMessage(SMRMessage message) {

        // Only a null destinations value is rejected; the message is not checked any further.
        if (message.getDestinations() == null) {
            throw new MalformedMessageException("Destination must be specified."
                    + new StringBuffer().append("[").append("destinations=<")
                        .append(message.getDestinations()).append(">, ").append("payload=<")
                        .append(message.getPayload()).append(">]").toString());
        }
    }

    /**
     * This method adds a message listener to the client, so that any messages coming back will be
     * available to it.
     * 
     * @param listener
     *            the message listener to add.
     */

    public void addMessageListener(MessageListener listener) {

        // Listeners are kept in a HashSet, so adding one twice keeps a single entry, and removing
        // an absent listener does nothing.
        synchronized (messageListeners) {
            messageListeners.add(listener);
        }
    }

    /**
     * This method removes a message listener from the client, so that messages coming back are no
     * longer passed to it.
     * 
     * @param listener
     *            the message listener to remove.
     */

    public void removeMessageListener(MessageListener listener) {

        synchronized (messageListeners) {
            messageListeners.remove(listener);
        }
    }

    /**
     * This method adds a connection listener to the client, to be notified of connection events.
     * 
     * @param listener
     *            the connection listener to add.
     */

    public void addConnectionListener(ConnectionListener listener) {

        synchronized (connectionListeners) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {

        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * This method adds a router event listener to the client, to be notified of router events.
     * 
     * @param listener
     *            the listener to add.
     */

    public void addRouterEventListener(RouterEventListener listener) {

        synchronized (routerEventListeners) {
            routerEventListeners.add(listener);
        }
    }

    public void removeRouterEventListener(RouterEventListener listener) {

        synchronized (routerEventListeners) {
            routerEventListeners.remove(listener);
        }
    }

    public SMRClusterConnectionListener getClusterListener() {

        return clusterListener;
    }

    public SMRClusterReconnector getClusterReconnector() {

        return clusterReconnector;
    }

    /**
     * Delegates to the chunker that configure created, which holds partially received chunk sets
     * by id.
     */
    public Map getAndSetChunks(String chunkSetId, int chunkTotal) {

        return chunker.getAndSetChunks(chunkSetId, chunkTotal);
    }

    public void removeChunks(String chunkSetId) {

        chunker.removeChunks(chunkSetId);
    }

    /**
     * Replaces any response already registered under the same ack id.
     */
    void putAckResponse(String ackId, SMRAckResponse ackResponse) {
        idsToBeAcked.put(ackId, ackResponse);
    }

    /**
     * Returns null when the id is not pending, for instance after doAckableSend has removed it.
     */
    SMRAckResponse getAckResponse(String ackId) {
        return (SMRAckResponse) idsToBeAcked.get(ackId);
    }
    
    /**
     * Returns null once sendAndReceive has removed the id, so a late reply finds nothing to
     * notify.
     */
    SMRCorrelationResponse getCorrelationResponse(String correlationId) {
        return (SMRCorrelationResponse) idsToBeCorrelated.get(correlationId);
    }
    
    public synchronized boolean isAnyConnectionOK() {
        return anyConnectionOK;
    }
    
    public synchronized void setAnyConnectionOK(boolean anyConnectionOK) {
        this.anyConnectionOK = anyConnectionOK;
    }

    /**
     * Runs on the send queue's threads and shares routers, the round-robin index and idsToBeAcked
     * with the outer client. Each message goes to one connected router, or to all of them when it
     * is a manage message. If no router is connected, any waiting sender is woken with a nack.
     */
    private class SendQueueProcessor implements QueueProcessor {
        private final Logger LOG = Logger.getLogger(SendQueueProcessor.class);

        public void process(Object object) {

            WireMessage message = (WireMessage) object;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Sending message "
                        + new StringBuffer().append("[").append("length=")
                            .append(message.getLength()).append(", ").append("payload-length=")
                            .append(message.getPayload().length).append("]").toString());
            }

            // Manage messages bypass round-robin and go to every connected router through
            // sendToCluster.
            if (message.isManage()) {
                sendToCluster(message);
                return;
            }

            // count caps the picks at the router count. With an empty list, the loop body never
            // runs, so the modulo never divides by zero.
            int count = 0;
            Communicator smr = null;
            List routersCopy = null;

            synchronized (routers) {
                routersCopy = new ArrayList(routers);
            }

            // Round-robin over the routers until a connected one is found
            while (count++ < routersCopy.size()) {
                // Advances the shared index before each pick, so with three routers and index 0
                // the picks run 1, 2, 0; successive messages start at different routers. The field
                // is unsynchronized across sender threads, so the order is approximate. It stays
                // below the router count, so it never overflows.
                smr = (Communicator) routersCopy.get(index = (index + 1) % routersCopy.size());
                if (smr.isConnected()) {
                    smr.send(message);
                    return;
                }
            }

            // Reached only when no router is connected. The pending ack entry is removed and
            // marked nacked so a thread blocked in doAckableSend wakes at once instead of waiting
            // out its timeout; it then fails the send as not received.
            SMRAckResponse ackResponse = null;
            // A synchronizedMap uses itself as its lock, so this block is atomic with the map's
            // other operations.
            synchronized (idsToBeAcked) {
                // Converts the bytes the same way doAckableSend does, so the key matches the one
                // that was registered.
                String ackId = new String(message.getAckId());
                ackResponse = (SMRAckResponse) idsToBeAcked.remove(ackId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Have removed ack id " + new StringBuffer().append("[")
                        .append("ack-response=").append(ackResponse).append(", ")
                        .append("ack-id=").append(ackId).append("]").toString());
                }
            }

            // Null for fire-and-forget messages and for ids that the sender has already removed.
            if (ackResponse != null) {
                // nacked must be set and notifyAll called while holding ackResponse.lock, the
                // monitor the sender waits on; otherwise the flag may not be visible or the notify
                // may be lost.
                synchronized (ackResponse.lock) {
                    ackResponse.nacked = true;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("About to notify all " + new StringBuffer().append("[")
                            .append("ack-response=").append(ackResponse).append("]").toString());
                    }
                    ackResponse.lock.notifyAll();
                }
            }
        }
    }

    /**
     * Bundles doAckableSend's arguments so that one queue item carries a whole chunked message.
     */
    private static class ChunkedMessageDetails {
        final Map chunks;
        final SMRAckResponse ackResponse;
        final long timeout;

        public ChunkedMessageDetails(SMRAckResponse ackResponse, Map chunks, long timeout) {
            this.ackResponse = ackResponse;
            this.chunks = chunks;
            this.timeout = timeout;
        }
    }

    /**
     * Runs a chunked send on the chunk queue's thread so that the caller of send does not block.
     * Ack timeouts and send failures are only logged, and other runtime exceptions pass to the
     * queue.
     */
    private class ChunkedMessageSendQueueProcessor implements QueueProcessor {
        public void process(Object object) {

            ChunkedMessageDetails dtls = (ChunkedMessageDetails) object;
            try {
                // The chunking flag is always true here, so timeouts are retried up to the
                // configured count.
                doAckableSend(dtls.chunks, dtls.ackResponse, true, dtls.timeout);
            } catch (MessageAckTimeoutException mte) {
                LOG.info("MessageAckTimeoutException occurred sending chunk "
                        + new StringBuffer().append("[").append("msg=").append(mte.getMessage())
                            .append("]").toString());
            } catch (MessageSendException mse) {
                LOG.info("MessageSendException occurred sending chunk "
                        + new StringBuffer().append("[").append("msg=").append(mse.getMessage())
                            .append("]").toString());
            }
        }
    }
}
