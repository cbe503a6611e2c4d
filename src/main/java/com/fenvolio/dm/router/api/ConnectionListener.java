package com.fenvolio.dm.router.api;

/**
 *  Connection event listener. Add the listener using an instance of the client.
 */
public interface ConnectionListener {
    
    /**
     * Id of the current version.
     */
    String VERSION_ID = "$Id: ConnectionListener.java 58827 2008-01-07 14:39:49Z devuser $";
    
    /**
     * This method is invoked when a connection attempt succeeds.  This method
     * may be invoked multiple times.
     */    
    void onConnectionSuccess();
    
    /**
     * This method is invoked when a connection attempt fails. This method
     * may be invoked multiple times.
     * @param t The exception thrown by the underlying messaging mechanism.
     */
    void onConnectionFailure(Throwable t);
}
