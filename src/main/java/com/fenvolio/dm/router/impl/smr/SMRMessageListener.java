package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageListener;
import com.fenvolio.dm.router.api.RouterEventListener;
import com.fenvolio.dm.smr.client.connection.Communicator;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.smr.common.util.FIFOQueue;
import com.fenvolio.dm.smr.common.util.FIFOQueueFactory;
import com.fenvolio.dm.smr.common.util.ParserUtils;
import com.fenvolio.dm.smr.common.util.QueueProcessor;
import com.fenvolio.dm.util.logging.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A listener that gets notified on different events within the object model
 * 
 */
class SMRMessageListener implements Communicator.Listener, QueueProcessor {
    
    /**
     * For logging
     */
    private static final Logger LOG = Logger.getLogger(SMRMessageListener.class);

    /**
     * The connection that we have been registered with
     */
    private Communicator smr;
    
    /**
     * Holding area for fully formed incoming messages from the SMR
     */
    private FIFOQueue receivedMessages = null;
    
    /**
     * The client that we should inform of the event
     */
    private SMRMessageRouterClient router;
    
    /**
     * The router URL input from the user
     */
    private String routerUrl;

    /**
     * Whether or not we have been told to die
     */
    private volatile boolean zombie = false;

    /**
     * Constructor
     * 
     * @param router The client acting as the main callback
     * @param comm The socket that the SMR is running on
     * @param url The URL of the router we're currently listening to
     */
    public SMRMessageListener(SMRMessageRouterClient router, Communicator comm, String url) {
        // The queue is created last, after the fields it may call back into have been set.
        this.router = router;
        this.smr = comm;
        this.routerUrl = url;
        String identity = null;
        if (router.getConfiguration() != null) {
            identity = router.getConfiguration().getIdentity();
        }
        // The null check above covers only the identity, so a null configuration fails here
        // anyway.
        int receiverThreads = router.getConfiguration().getReceiverThreads();
        String name = new StringBuffer("SMR:").append(url).append(":").
            append(identity == null ? "" : identity + ":").
            append("ReceivedMessage:Processor").toString();
        this.receivedMessages = FIFOQueueFactory.create(this, receiverThreads, name);
    }

    /**
     * @see com.fenvolio.dm.smr.client.connection.Communicator.Listener#onException(Exception)
     */
    public synchronized void onException(Exception e) {
        
        // Once a forced disconnect has been seen, failures no longer trigger a reconnect, so the
        // connection stays down.
        if (zombie) {
            LOG.fatal("This connection has been told to die - doing nothing");
            return;
        }
        LOG.warn("Have received an Exception, the reconnector will automatically reconnect " +
            new StringBuffer("[router=").append(routerUrl).append(", retry-interval=").
            append(smr.getConfig().getRetryInterval()).append("ms]"), e);
        
        // Sleep for a given amount of time before reconnecting
        try {
            // The sleep runs while holding this object's lock, so further exceptions on this
            // listener wait for it, one retry interval each.
            Thread.sleep(smr.getConfig().getRetryInterval());
        }
        // An interrupt keeps its status and registers no reconnect.
        catch(InterruptedException e1) {LOG.debug("Interrupted while sleeping", e1); Thread.currentThread().interrupt(); return;}
        
        // The communicator is handed back to the cluster reconnector, which is left to restore the
        // connection.
        router.getClusterReconnector().register(smr);
    }

    /**
     * Null messages are dropped quietly. Per the comment below, ACK and NACK frames jump ahead of
     * queued data.
     */
    public void onMessage(WireMessage wm) {
        if(wm != null) {
            // ACK and NACK messages need preferential treatment
            if(wm.isAck() || wm.isNack()) {
                // Putting ACK and NACK frames at the front keeps senders from waiting behind a
                // backlog of ordinary messages.
                this.receivedMessages.addToFront(wm);
            } else {
                this.receivedMessages.add(wm);
            }
        }
    }
    
    /**
     * This is the callback used to process a FIFOQueue instance waiting
     * for items on which to act.  It does not matter the type of
     * message received, since that is evaluated internally.
     * 
     * @see com.fenvolio.dm.smr.common.util.QueueProcessor#process(java.lang.Object)
     */
    public void process(Object message) {
        // The queue only ever holds WireMessage objects added by onMessage, so this cast holds for
        // messages queued here.
        WireMessage wm = (WireMessage)message;
        
        if(wm.isManage()) {
            // Manage messages are stamped with the router URL, so consumers can tell which router
            // they came through.
            wm.setOrigin(this.routerUrl.getBytes());
        }

        if (LOG.isDebugEnabled()) LOG.debug("processing a message [wm=" + message + "]");
        
        // Convert to the message
        Message m = new SMRMessage(wm);

        byte[] ackbyteId = wm.getAckId();
        byte[] corrbyteId = wm.getCorrelationId();
        boolean isNack = wm.isNack();
        
        // The ack and correlation ids are read as byte arrays and decoded with the platform
        // default charset. A message without an id gives an empty string.
        String ackId = new String(ackbyteId);
        String correlationId = new String(corrbyteId);
        SMRAckResponse ackResponse = router.getAckResponse(ackId);
        
        // Create a receipt for any correlation ids encountering NACKS
        if(corrbyteId.length != 0 && isNack) {
            // A NACK that carries a correlation id only wakes the waiting requester. It is neither
            // delivered nor reassembled.
            processNackCorrelationResponse(correlationId);
            return;
        }
        
        // Create a receipt for any ACK id's
        if(ackResponse != null) {
            // The ACK or NACK is recorded before chunk handling, so a chunk that carries an ack id
            // still releases its sender.
            processAckResponse(isNack, ackId, ackResponse);
        }
        
        // A chunk of a message has been received,
        if(wm.isChunk()) {
            // A chunk is never delivered on its own. Only the reassembled message goes back
            // through the queue.
            processChunk(wm);
            return;
        }
        
        // Check if we should attach the message to a correlation response
        SMRCorrelationResponse correlationResponse = router.getCorrelationResponse(correlationId);
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Correlation response received [response=" + correlationResponse +
                ", is-ack=" + wm.isAck() + "]");
        }
        // ACKs carrying a correlation id are not taken as the reply, so the requester keeps
        // waiting for the real response.
        if(correlationResponse != null && !wm.isAck()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Processing response [resp=" + correlationResponse + ", message=" + m + "]");
            }
            processCorrelationResponse(m, correlationResponse);
        } else {
            notifyListeners(m);
        }
    }
    
    // Delivers messages to the message listeners and connect/disconnect events to the router event listeners
    private void notifyListeners(Message m) {
    	// Get the message
        WireMessage wm = ((SMRMessage)m).getWireMessage();
        
        // Data and manage messages go to message listeners. Connect and disconnect events go to
        // router event listeners, and any other type is dropped.
        if(wm.isMessage() || wm.isManage()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Processing message [length=" + wm.getLength() +
                    ", payload-length=" + wm.getPayload().length + "]");
            }
            
            // Deliver the message to the consumer
            Set listeners = new HashSet();
            // The listener set is copied under its lock, so callbacks run without holding it and
            // listeners may add or remove themselves during delivery.
            synchronized (this.router.messageListeners) {listeners.addAll(this.router.messageListeners);}
            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                MessageListener listener = (MessageListener) i.next();
                listener.onMessage(m);
            }
        } else if(wm.isConnect() || wm.isDisconnect()) {
            // A disconnect with an empty origin is a forced disconnect of this client. It is not
            // passed on, and it stops later reconnects.
            if(wm.isDisconnect() && wm.getOrigin().length == 0) {
                LOG.fatal("Receiving a forced disconnect from the SMR, dying...");
                this.zombie = true;
                return;
            }
            Set listeners = new HashSet();
            synchronized (this.router.routerEventListeners) {listeners.addAll(this.router.routerEventListeners);}
            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                RouterEventListener listener = (RouterEventListener) i.next();
                if(wm.isConnect()) {
                    listener.onEntityConnect(new String(wm.getOrigin()), this.routerUrl);
                } else {
                    listener.onEntityDisconnect(new String(wm.getOrigin()), this.routerUrl);
                }
            }
        }
    }
    
    // Put the chunk into the map.
    private void processChunk(WireMessage wm) {
        // set-id
        String chunkId = new String(wm.getChunkSetId());
        
        // index
        Integer chunkIndex = new Integer(new String(wm.getChunkIndex()));
        
        // total
        int chunkTotal = Integer.parseInt(new String(wm.getChunkTotal()));
        
        if(LOG.isDebugEnabled()) {
            LOG.debug("Processing a chunk [index=" + chunkIndex + ", set-id" +
                "=" + chunkId + ", total=" + chunkTotal + "]");
        }
        
        // Get the Map of wire messages corresponding to the id
        Map chunks = router.getAndSetChunks(chunkId, chunkTotal);
        // The reassembled map is copied while locked, so deChunk can run after the lock is
        // released.
        Map chunksCopy = null; // do ParserUtil.deChunk() out of the synchronization block
        
        // Set the message in the correct position.
        synchronized(chunks) {
            // Chunks are keyed by index, so a duplicate chunk replaces the earlier one without
            // growing the count.
            boolean added = (chunks.put(chunkIndex, wm) == null);
            if(LOG.isDebugEnabled()) {
                LOG.debug("Current chunks size [" + chunks.size() +
                    "]. Need to get [" + (chunkTotal - chunks.size()) + "] more");
            }
            // Exactly one thread sees the count reach the total; for example the 3rd of 3 chunks
            // triggers reassembly. A later duplicate adds nothing and does not trigger it again.
            if(added && chunks.size() == chunkTotal) {
                chunksCopy = new HashMap(chunks);
            }
        }
        
        if (chunksCopy != null) {
            // All chunks received, reassemble and queue the whole message
            WireMessage entireMsg = ParserUtils.deChunk(chunksCopy);
            // The whole message is queued again as a normal message, so it goes through the usual
            // ack and correlation checks.
            onMessage(entireMsg);
            // The chunk set is removed only after reassembly, so the id is freed once its message
            // is queued.
            router.removeChunks(chunkId);
        }
    }
    
    /**
     * Stores the reply and sets the flag under the lock before notifying, so a waiter woken on
     * this lock sees both.
     */
    private void processCorrelationResponse(Message m, SMRCorrelationResponse correlationResponse) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Have received a correlation response [correlation-id=" + m.getCorrelationId() + "]");
        }
        synchronized(correlationResponse.lock) {
            correlationResponse.message = m;
            correlationResponse.responseReceived = true;
            if(LOG.isDebugEnabled()) LOG.debug("About to notify all on [correlation-response=" +
                correlationResponse + "]");
            correlationResponse.lock.notifyAll();
        }
    }
    
    private void processNackCorrelationResponse(String cid) {
        if(LOG.isDebugEnabled()) LOG.debug("Processing a NACK [correlation-id=" + cid + "]");
        SMRCorrelationResponse correlationResponse = router.getCorrelationResponse(cid);
        if(correlationResponse != null) {
            synchronized(correlationResponse.lock) {
                // A NACK clears the flag and wakes waiters, who find no response and can give up.
                correlationResponse.responseReceived = false;
                
                if(LOG.isDebugEnabled()) LOG.debug("About to notify all on " +
                    "[correlation-response=" + correlationResponse + "]");
                
                correlationResponse.lock.notifyAll();
            }
        }
    }
    
    /**
     * Records an ACK or NACK and wakes any thread waiting on this response's lock.
     */
    private void processAckResponse(boolean nack, String id, SMRAckResponse ackResponse) {
        if(LOG.isDebugEnabled()) LOG.debug("Have received a" + (nack ? " NACK" : "n ACK") + " [id=" + id + "]");
        
        synchronized(ackResponse.lock) {
            if(nack) {
                ackResponse.nacked = true;
            } else {
                ackResponse.acked = true;
            }
            
            if(LOG.isDebugEnabled()) LOG.debug("About to notify all [ack-response=" +
                ackResponse + "]");
            
            ackResponse.lock.notifyAll();
        }
    }

    /**
     * Closes the queue of received messages; later processing depends on FIFOQueue.close.
     */
    public void stop() {
        synchronized(this.receivedMessages) {
            this.receivedMessages.close();
        }
    }
}
