package com.fenvolio.dm.router.api;

import java.io.Serializable;
import java.util.List;

/**
 * Normalized message class. Used by both transmitters and receivers.
 * Reliable Sends need to set the message's 'ack' property if the
 * client is to await for an acknowledgement from the reciever of a
 * message.
 */
public interface Message {

    /**
     * Set the list of destinations of this message.
     * @param destinations Comma separated list of content ids.
     */
    void setDestinations(String destinations);

    /**
     * Set the list of destinations of this message.
     * @param destinations String collection of destinations.
     */
    void setDestinations(List destinations);    

    /**
     * Set the message object payload.
     * @param payload A serializable object to use as the message payload.
     */
    void setObjectPayload(Serializable payload);

    /**
     * Set the message byte payload.
     * @param payload The binary payload.
     */
    void setBinaryPayload(byte[] payload);
    
    /**
     * Does this message have an object based payload.
     * @return True/false.
     */
    boolean isObjectPayload();
    
    /**
     * Does this message have a binary based payload.
     * @return True/false.
     */
    boolean isBinaryPayload();
    
    /**
     * Gets the message payload.
     * @return The payload. byte[] or a Serializable object.
     */
    Object getPayload();    
    
    /**
     * Get the unique id of the message sender.
     * @return The id of the message sender.
     */
    String getSender();           
    
    /**
     * Get the correlation id.
     * @return correlationId.
     */
    String getCorrelationId();

    /**
     * Sets the optional correlation id.
     * @param correlationId The correlationId.
     */
    void setCorrelationId(String correlationId);    
    
    /**
     * Is the message reliable or not. If zero, the message is not reliable. If
     * set to a value greater than zero the message is reliable. The sender will
     * wait that number of milliseconds for an acknowledgement of message delivery.
     * @param ackTimeout The acknowledge timeout in milliseconds.
     */
    void setAck(long ackTimeout);

    /**
     * Is the message reliable or not. If zero, the message is not reliable. If
     * set to a value greater than zero the message is reliable. The sender will
     * wait that number of milliseconds for an acknowledgement of message delivery.
     * @return The acknowledge timeout in milliseconds.
     */
    long getAckTimeout();
}
