package com.fenvolio.dm.util.logging;

import java.util.logging.Level;

/**
 * Logger of the router client, handing each record on to java.util.logging under the name of the
 * class that logs.
 */
public final class Logger {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: Logger.java 1 2026-12-12 00:00:00Z devuser $";

    /** The java.util.logging logger that records go to. */
    private final java.util.logging.Logger delegate;

    /**
     * Create a logger for the given name.
     * @param name The logger name.
     */
    private Logger(final String name) {
        delegate = java.util.logging.Logger.getLogger(name);
    }

    /**
     * Get the logger of a class.
     * @param clazz The class that logs.
     * @return The logger.
     */
    public static Logger getLogger(final Class clazz) {
        // Each call makes a new wrapper, but java.util.logging returns one logger per name, so
        // levels set by class name reach every wrapper.
        return new Logger(clazz.getName());
    }

    /**
     * Is debug output on.
     * @return True if debug records are logged.
     */
    public boolean isDebugEnabled() {
        // Debug maps to FINE and nothing here logs below it, so debug is on exactly when FINE is
        // loggable.
        return delegate.isLoggable(Level.FINE);
    }

    /**
     * Is info output on.
     * @return True if info records are logged.
     */
    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    /**
     * Log a debug message.
     * @param message The message.
     */
    public void debug(final Object message) {
        log(Level.FINE, message, null);
    }

    /**
     * Log a debug message with its cause.
     * @param message The message.
     * @param t The cause.
     */
    public void debug(final Object message, final Throwable t) {
        log(Level.FINE, message, t);
    }

    /**
     * Log an info message.
     * @param message The message.
     */
    public void info(final Object message) {
        log(Level.INFO, message, null);
    }

    /**
     * Log a notice: an info message worth noticing.
     * @param message The message.
     */
    public void notice(final Object message) {
        // Notice has no level of its own and logs at INFO, the same as info.
        log(Level.INFO, message, null);
    }

    /**
     * Log a warning.
     * @param message The message.
     */
    public void warn(final Object message) {
        log(Level.WARNING, message, null);
    }

    /**
     * Log a warning with its cause.
     * @param message The message.
     * @param t The cause.
     */
    public void warn(final Object message, final Throwable t) {
        log(Level.WARNING, message, t);
    }

    /**
     * Log an error with its cause.
     * @param message The message.
     * @param t The cause.
     */
    public void error(final Object message, final Throwable t) {
        log(Level.SEVERE, message, t);
    }

    /**
     * Log a fatal error.
     * @param message The message.
     */
    public void fatal(final Object message) {
        log(Level.SEVERE, message, null);
    }

    /**
     * Hand a record on to java.util.logging.
     * @param level The level.
     * @param message The message.
     * @param t The cause, or null.
     */
    private void log(final Level level, final Object message, final Throwable t) {
        if (delegate.isLoggable(level)) {
            // The logger name is given as the source class and no method, so java.util.logging
            // does not infer the caller. A null message is logged as the text null.
            delegate.logp(level, delegate.getName(), null, String.valueOf(message), t);
        }
    }
}
