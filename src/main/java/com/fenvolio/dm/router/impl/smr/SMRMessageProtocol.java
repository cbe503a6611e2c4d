/*
 * Reports the single-destination and all-destinations markers from Protocol and a colon identity
 * delimiter through the MessageProtocol interface; each getter builds a new String on every call,
 * so callers never share one instance.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.MessageProtocol;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.util.logging.Logger;

/**
 * Convenience class to convey properties of the SMR's messaging protocol.
 * 
 * @see Protocol
 */
class SMRMessageProtocol implements MessageProtocol {

    /**
     * For logging
     */
    private static final Logger LOG = Logger.getLogger(SMRMessageProtocol.class);
    
    private static final long serialVersionUID = 1L;
    
    public static final String VERSION_ID = 
        "$Id: SMRMessageProtocol.java 29869 2006-03-13 17:41:22Z devuser $";
    
    public SMRMessageProtocol() {
    }
    
    public String getSingleDestination() {return new String(Protocol.ONE);}
    
    public String getAllDestinations() {return new String(Protocol.ALL);}
    
    /**
     * The delimiter is a fixed literal here, unlike the two destination markers, which are taken
     * from Protocol.
     */
    public String getUidIdentityDelimiter() {return new String(":");}
}
