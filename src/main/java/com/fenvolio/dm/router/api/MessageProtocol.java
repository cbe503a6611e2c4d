package com.fenvolio.dm.router.api;

/**
 * Callback interface used to retrieve data members of Message Router agnostic Message
 * implementations.
 */
public interface MessageProtocol {
    
    /** Id of the current version. */
    String VERSION_ID = "$Id: MessageProtocol.java 17603 2005-08-30 12:00:56Z devuser $";
    
    /**
     * Retrieves a string single destination id.
     * @return destinations As individual string id.
     */
    String getSingleDestination();


    /**
     * Retrieves a string list of the destinations of this message.
     * @return destinations Comma separated list of message destinations.
     */
    String getAllDestinations();
    
    /**
     * Gets the delimiter used to compose the uid string.
     * @return identityDelimiter.
     */
    String getUidIdentityDelimiter();    
}
