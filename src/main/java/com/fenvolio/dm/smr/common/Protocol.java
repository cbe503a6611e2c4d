package com.fenvolio.dm.smr.common;

/**
 * The words of the router's wire protocol.
 */
public final class Protocol {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: Protocol.java 1 2026-12-12 00:00:00Z devuser $";

    /** Action: a message between entities. */
    public static final byte[] MESSAGE = "MESSAGE".getBytes();

    /** Action: a command for the router's management layer, or its answer. */
    public static final byte[] MANAGE = "MANAGE".getBytes();

    /** Action: the router delivered the frame with this ack id. */
    public static final byte[] ACK = "ACK".getBytes();

    /** Action: the router could not deliver the frame with this ack id. */
    public static final byte[] NACK = "NACK".getBytes();

    /** Action: an entity connects; its origin is the entity's identity. */
    public static final byte[] CONNECT = "CONNECT".getBytes();

    /** Action: an entity disconnects; an empty origin forces the receiver off. */
    public static final byte[] DISCONNECT = "DISCONNECT".getBytes();

    /** Payload type: a serialized Java object. */
    public static final byte[] JAVA = "JAVA".getBytes();

    /** Payload type: bytes. */
    public static final byte[] BINARY = "BINARY".getBytes();

    /** Destination: one other entity on the node. */
    public static final byte[] ONE = "#ONE".getBytes();

    /** Destination: every other entity on the node. */
    public static final byte[] ALL = "#ALL".getBytes();

    /** No instances. */
    private Protocol() {
        // Nothing calls this; the class only holds constants. Each constant is one array shared by
        // every caller, and frames set from it hold that same array, so no code may write into it.
        super();
    }
}
