package com.fenvolio.dm.router.api;

/**
 * Receive message callback. Programs that wish to receive messages from
 * the router must implement this interface and register it appropriately
 * with the router.
 */
public interface MessageListener {

    /**
     * This method is invoked when receiving an incoming message.
     * @param message The incoming message.
     */
    void onMessage(Message message);
}
