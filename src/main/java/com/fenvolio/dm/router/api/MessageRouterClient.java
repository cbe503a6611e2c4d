package com.fenvolio.dm.router.api;

import java.security.KeyStoreException;

/**
 * Public API interface for all clients.
 */
public interface MessageRouterClient {
    
    /**
     * Configures the client.
     * @param config The configuration object.
     */
    void configure(ClientConfiguration config);
    
    /**
     * Returns the ClientConfiguration of this MRC instance.
     * @return The current ClientConfiguration.
     */
    ClientConfiguration getConfiguration();    

    /**
     * Connects the client to the router.
     * @throws KeyStoreException Problem creating the KeyStore from the configuration.
     */
    void connect() throws KeyStoreException;
    
    /**
     * Creates an empty instance of the concrete Message implementation.
     * @return An instance of the Message interface implementation.
     */
    Message create();
    
    /**
     * Disconnects the client.
     */
    void disconnect();
    
    /**
     * Are we connected to the Router.
     * @return True if connected to the Router.
     */
    boolean isConnected();    
    
    /**
     * Main Send message method.  Accepts a message sent from the client program.
     * @param message The object message to send.
     */
    void send(Message message);
        
    /**
     * Sends a request message and returns the response, waiting at most 'tmout'
     * milliseconds for it.
     * @param request Request message.
     * @param tmout Timeout in milliseconds to wait for a response.
     * @return response Response message.
     */
     Message sendAndReceive(Message request, long tmout);
              
    /**
     * Adds a message listener to the client connection.
     * @param messageListener The message listener to add.
     */
    void addMessageListener(MessageListener messageListener);

    /**
     * Removes a message listener from the client connection.
     * @param messageListener The message listener to remove.
     */    
    void removeMessageListener(MessageListener messageListener);    
    
    /**
     * Adds a connection listener to the client connection.
     * @param connectionListener The connection listener to add.
     */
    void addConnectionListener(ConnectionListener connectionListener);

    /**
     * Removes a connection listener from the client connection.
     * @param connectionListener The connection listener to remove.
     */    
    void removeConnectionListener(ConnectionListener connectionListener);    
    
    /**
     * Adds a router event listener to the client connection.
     * @param eventListener The router event listener to add.
     */
    void addRouterEventListener(RouterEventListener eventListener);

    /**
     * Removes a router event listener from the client connection.
     * @param eventListener The router event listener to remove.
     */    
    void removeRouterEventListener(RouterEventListener eventListener);    
}
