package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.smr.client.connection.Communicator;
import com.fenvolio.dm.util.logging.Logger;

import java.security.KeyStoreException;

/**
 * Responsible for reconnecting to a single socket communicator.
 * A new thread is spawned for each router.
 * 
 */
class SMRReconnector extends Thread {
    
    /**
     * For logging
     */
    private static final Logger LOG = Logger.getLogger(SMRReconnector.class);
    
    /**
     * Whether or not the thread is alive
     */
    private volatile boolean alive = false;

    /**
     * Whether or not the connector is connected to the SMR
     */
    private volatile boolean connected = false;

    /**
     * The client responsible for attaching SMR listeners to sockets
     */
    protected SMRMessageRouterClient mrc;

    /**
     * Socket communicator that should be reconnected to the SMR
     */
    private Communicator smr;

    /**
     * Interval between retries
     */
    private long retryInterval = 10000;

    /**
     * Parameterized constructor
     * 
     * @param mrc The SMR client, responsible for attaching the listener to the socket
     * @param smr The socket communicating with an SMR instance
     */
    SMRReconnector(SMRMessageRouterClient mrc, Communicator smr) {
        super();
        
        if(mrc == null) {
            throw new IllegalArgumentException("Message router client cannot be null");
        }
        
        if(smr == null) {
            throw new IllegalArgumentException("Communicator instance cannot be null");
        }
        
        this.mrc = mrc;
        this.smr = smr;
        // The thread is marked alive when constructed, so close() before start() makes run() end
        // at once.
        alive = true;
        String identity = null;
        if (mrc.getConfiguration() != null) {
            identity = mrc.getConfiguration().getIdentity();
        }
        // The date suffix keeps thread names apart when a node is reconnected more than once.
        setName(new StringBuffer("SMR:").
          append(smr.getConfig().getName()).append(":").
          append("Reconnector:").
          append(identity == null ? "" : identity + ":").
          append(SMRUtils.getDateString()).toString());
    }

    /**
     * Main reconnection thread method.
     */
    public void run() {
        
        // Keep looping until we have stopped or we have successfully connected
        int retryCount = 0;
        long start = System.currentTimeMillis();
        // Loops until connected, closed or interrupted, once per retry interval (10000 ms by
        // default).
        while(alive && !isConnected()) {
            try {
                connect();
                if(!isConnected()) {
                	// The sleep is skipped once close() has cleared the alive flag, so a stopped
                	// reconnector does not wait a full interval.
                	if(alive) {Thread.sleep(this.retryInterval);}
                	LOG.info("Failed reconnect " +
                	    new StringBuffer("[thread=").append(getName()).
                	    append(", retry-count=").append(retryCount).
                	    append(", retry-interval=").append(this.retryInterval).append("]"));
                }
            }
            catch(KeyStoreException kse) {
                // Key store errors will not go away by retrying, so the thread ends and never
                // connects.
                LOG.error("Have a non-recoverable exception with the key store, not reconnecting", kse);
                alive = false;
                return;
            }
            catch(InterruptedException e) {
                LOG.info("Reconnect thread has been interrupted, returning");
                if(LOG.isDebugEnabled()) {LOG.debug("Interrupted reconnect thread stack trace", e);}
                // An interrupt, for example from close(), drops any connection made during this
                // attempt.
                if(isConnected()) {disconnect();}
                alive = false;
                return;
            }
            if(LOG.isDebugEnabled()) LOG.debug("Reconnect attempt " +
                new StringBuffer("[thread=").append(getName()).
                append(", retry-count=").append(++retryCount).append("]"));
        }
        
        // Returning here keeps a stopped reconnector from unregistering or reporting success. A
        // connection made while it was being stopped is dropped, as on an interrupt.
        if(!alive) {
            LOG.debug("Reconnect thread has been stopped, returning");
            if(isConnected()) {disconnect();}
            return;
        }
        if(LOG.isInfoEnabled()) {
            LOG.info("Succeeded reconnect " +
                new StringBuffer("[thread=").append(getName()).
                append(", time-taken=").append(System.currentTimeMillis() - start).append("ms").
                append(", retry-count=").append(retryCount).append("]"));
        }
        String name = this.smr.getConfig().getName();
        // This reconnector unregisters itself first, then tells the cluster listener the node is
        // connected again.
        this.mrc.getClusterReconnector().unregister(name, false);
        this.mrc.getClusterListener().onConnectionSuccess(name);
    }

    /**
     * Returns whether or not the communicator is connected to the SMR
     * 
     * @return <code>true</code> If it is connected, <code>false</code>otherwise
     */
    public boolean isConnected() {return this.connected;}

    /**
     * Set whether or not the connector is connected to the SMR
     * 
     * @param connected Whether or not the connector is connected to the SMR
     */
    public void setConnected(boolean connected) {this.connected = connected;}

    /**
     * Submit a disconnect for this particular connection
     */
    public void disconnect() {
        try {
            // Disconnect from the smr instance
            if(null != this.smr && isConnected()) {this.smr.disconnect();}
            // The flag is cleared even when this.smr is null or was not connected.
            setConnected(false);
        } catch(Exception e) {
            LOG.error("Failed to disconnect from SMR socket communicator", e);
        }
    }

    /**
     * Connect to this router instance
     * 
     * @throws KeyStoreException
     */
    private void connect() throws KeyStoreException {
        
        /*
         * Make sure someone is listening to this client, otherwise
         * what is the point?
         */
        if(this.mrc.getClusterListener() == null) {
            // Without a cluster listener there is nowhere to report the result, so connecting is
            // refused.
            throw new IllegalStateException(
                "Cannot connect as no listeners have been added");
        }
        try {
            this.smr.connect();
            setConnected(true);
        } catch(KeyStoreException kse) {
            // Key store failures are rethrown so run() can stop. Any other failure is reported and
            // left for the next retry.
            throw kse;
        }catch(Exception e){onException(e);return;}
        if(LOG.isDebugEnabled()) {
            LOG.debug(
                new StringBuffer("Returning from connect attempt [connected=").
                append(isConnected()).append("]").toString());
        }
    }
    
    /**
     * Reports a failed attempt: it disconnects, then tells the cluster listener the node failed.
     */
    public void onException(Exception e) {
    	// Disconnect from the old socket communicator 
    	String node = this.smr.getConfig().getName();
        LOG.info("Have a connection failure, reconnecting [node="+ node +"]");
        disconnect();
        this.mrc.getClusterListener().onConnectionFailure(node);
    }

    /**
     * Stop this client
     */
    public synchronized void close() {
        // The flag is cleared before the interrupt, so the thread finds it false when it wakes
        // from sleep.
        this.alive = false;
        interrupt();
    }
}
