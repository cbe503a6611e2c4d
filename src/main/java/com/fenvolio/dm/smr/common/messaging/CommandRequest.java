package com.fenvolio.dm.smr.common.messaging;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A command for a router's management layer: its name and arguments.
 */
public class CommandRequest implements Serializable {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: CommandRequest.java 1 2026-12-12 00:00:00Z devuser $";

    /** The command name. */
    private final String name;

    /** The command arguments. */
    private final String[] arguments;

    /**
     * Create a command.
     * @param name The command name.
     * @param arguments The command arguments.
     */
    public CommandRequest(final String name, final String[] arguments) {
        // The array is kept as given, not copied, so later changes by the caller show in this
        // request.
        this.name = name;
        this.arguments = arguments;
    }

    /**
     * Get the command name.
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Overridden to provide a printable string format.
     * @return The name and arguments.
     */
    public String toString() {
        // Null arguments print as "null"; Arrays.asList prints the elements rather than the
        // array's identity.
        return new StringBuffer().append("CommandRequest [name=").append(name)
            .append(", arguments=").append((arguments == null) ? null : Arrays.asList(arguments)).append("]").toString();
    }
}
