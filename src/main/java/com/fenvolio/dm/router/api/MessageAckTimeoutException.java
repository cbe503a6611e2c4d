package com.fenvolio.dm.router.api;

import com.fenvolio.dm.util.logging.Logger;

/**
 * Thrown when a reliable send operation does not successfully receive
 * an ACK message within a preset timeout interval.
 */
public class MessageAckTimeoutException extends MessageRouterException {

    /** Default logger. */
    private static final Logger LOG = Logger.getLogger(MessageAckTimeoutException.class);
    
    /** Serialization version. */
    private static final long serialVersionUID = 1L;
    
    /** Id of the current version. */
    public final static String VERSION_ID = "$Id: MessageAckTimeoutException.java 29869 2006-03-13 17:41:22Z devuser $";    
    
    /** Default constructor. */
    public MessageAckTimeoutException() {
        // This exception is unchecked, so a reliable send can throw it without a throws clause;
        // callers must catch it on purpose to handle a missing ACK.
        super();
    }

    /**
     * Create a new exception with the given 'message'.
     * @param message The message.
     */
    public MessageAckTimeoutException(final String message) {
        super(message);
    }

    /**
     * Create a new exception holding the given 'cause' exception.
     * @param cause The cause.
     */
    public MessageAckTimeoutException(final Throwable cause) {
        super(cause);
    }

    /**
     * Create a new exception holding the given 'cause' exception and a message.
     * @param message The message.
     * @param cause The cause.
     */
    public MessageAckTimeoutException(final String message,
                                    final Throwable cause) {
        // The cause is kept with the message, so a timeout caused by a lower-level failure still
        // shows that original failure.
        super(message, cause);
    }
}
