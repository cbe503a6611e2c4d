package com.fenvolio.dm.router.api;

import com.fenvolio.dm.util.logging.Logger;

/**
 * Thrown when there is a problem with the preparation
 * or transmittal of an outgoing message.
 */
public class MessageSendException extends MessageRouterException {

    /** Default logger. */
    private static final Logger LOG = Logger.getLogger(MessageSendException.class);
    
    /** Serialization version. */
    private static final long serialVersionUID = 1L;
    
    /** Id of the current version. */
    public final static String VERSION_ID = "$Id: MessageSendException.java 29869 2006-03-13 17:41:22Z devuser $";    
    
    /** Default constructor. */
    public MessageSendException() {
        // This exception is unchecked, so send paths can throw it without declaring it; it is
        // caught as a MessageRouterException like the others.
        super();
    }

    /**
     * Create a new exception with the given 'message'.
     * @param message The message.
     */
    public MessageSendException(final String message) {
        super(message);
    }

    /**
     * Create a new exception holding the given 'cause' exception.
     * @param cause The cause.
     */
    public MessageSendException(final Throwable cause) {
        super(cause);
    }

    /**
     * Create a new exception holding the given 'cause' exception and a message.
     * @param message The message.
     * @param cause The cause.
     */
    public MessageSendException(final String message,
                                    final Throwable cause) {
        // The cause is kept, so a failure while preparing or transmitting a message keeps its
        // original stack trace.
        super(message, cause);
    }
}
