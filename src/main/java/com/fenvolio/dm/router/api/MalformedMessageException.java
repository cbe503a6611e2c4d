package com.fenvolio.dm.router.api;

import com.fenvolio.dm.util.logging.Logger;

/**
 * Thrown when the message router detects an invalidly formed message.
 */
public class MalformedMessageException extends MessageRouterException {

    /** Default logger. */
    private static final Logger LOG = Logger.getLogger(MalformedMessageException.class);
    
    /** Serialization version. */
    private static final long serialVersionUID = 1L;
    
    /** Id of the current version. */
    public final static String VERSION_ID = "$Id: MalformedMessageException.java 29869 2006-03-13 17:41:22Z devuser $";    
    
    /** Default constructor. */
    public MalformedMessageException() {
        // No extra state is added, so every constructor only passes its arguments to
        // MessageRouterException; this exception is unchecked and callers need not declare it.
        super();
    }

    /**
     * Create a new exception with the given 'message'.
     * @param message The message.
     */
    public MalformedMessageException(final String message) {
        super(message);
    }

    /**
     * Create a new exception holding the given 'cause' exception.
     * @param cause The cause.
     */
    public MalformedMessageException(final Throwable cause) {
        super(cause);
    }

    /**
     * Create a new exception holding the given 'cause' exception and a message.
     * @param message The message.
     * @param cause The cause.
     */
    public MalformedMessageException(final String message,
                                    final Throwable cause) {
        // Both the message and the cause are kept, so the stack trace shows why the message was
        // judged malformed.
        super(message, cause);
    }
}
