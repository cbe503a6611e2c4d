package com.fenvolio.dm.router.api;

import com.fenvolio.dm.util.logging.Logger;

/**
 * The top-level router runtime exception.
 * {@link RuntimeException} subclass that all other 
 * {@link com.fenvolio.dm.router.api} specific exceptions inherit from.
 */
public class MessageRouterException extends RuntimeException {

    /** Default logger. */
    private static final Logger LOG = Logger.getLogger(MessageRouterException.class);
    
    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /** Id of the current version. */
    public final static String VERSION_ID = "$Id: MessageRouterException.java 29869 2006-03-13 17:41:22Z devuser $";
    
    /** Default constructor. */
    public MessageRouterException() {
        // Extending RuntimeException makes every router exception unchecked, so no API method has
        // to declare the exceptions it throws.
        super();
    }

    /**
     * Create a new exception with the given message.
     * @param message The message.
     */
    public MessageRouterException(final String message) {
        super(message);
    }

    /**
     * Create a new exception holding the given cause exception.
     * @param cause The cause.
     */
    public MessageRouterException(final Throwable cause) {
        super(cause);
    }

    /**
     * Create a new exception holding the given cause exception and a message.
     * @param message The message.
     * @param cause The cause.
     */
    public MessageRouterException(final String message,
                           final Throwable cause) {
        // Every subclass passes its arguments straight to this constructor, so catching
        // MessageRouterException covers all router exceptions along with their causes.
        super(message, cause);
    }
}
