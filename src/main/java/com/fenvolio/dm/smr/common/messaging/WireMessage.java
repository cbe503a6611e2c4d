package com.fenvolio.dm.smr.common.messaging;

import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.guid.GuidGenerator;
import com.fenvolio.dm.smr.common.guid.GuidGeneratorImpl;
import com.fenvolio.dm.smr.common.util.ParserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The frame exchanged with a router node. On the wire a frame is its body's length as four bytes,
 * then the body: each byte field as its length and its bytes, in a fixed order, and the needs-ack
 * flag.
 */
public class WireMessage implements Cloneable {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: WireMessage.java 1 2026-12-12 00:00:00Z devuser $";

    /** Gives frames that need an ack their ack id. */
    private static final GuidGenerator GUIDS = new GuidGeneratorImpl();

    /** The action, one of the Protocol actions. */
    private byte[] action = new byte[0];

    /** The destination identities, as Strings. */
    private List destinations = new ArrayList();

    /** The payload type, Protocol.JAVA or Protocol.BINARY. */
    private byte[] payloadType = new byte[0];

    /** The payload. */
    private byte[] payload = new byte[0];

    /** The identity of the sender, set by the router. */
    private byte[] origin = new byte[0];

    /** The correlation id. */
    private byte[] correlationId = new byte[0];

    /** The id that an ACK or NACK of this frame carries. */
    private byte[] ackId = new byte[0];

    /** Does the sender want an ACK or NACK. */
    private boolean needsAck = false;

    /** The id of the chunk set that this frame is a chunk of. */
    private byte[] chunkSetId = new byte[0];

    /** The index of this chunk, from 1, as decimal text. */
    private byte[] chunkIndex = new byte[0];

    /** The number of chunks in the set, as decimal text. */
    private byte[] chunkTotal = new byte[0];

    /**
     * Get the action.
     * @return The action.
     */
    public byte[] getAction() {
        return action;
    }

    /**
     * Set the action.
     * @param action One of the Protocol actions.
     */
    public void setAction(final byte[] action) {
        this.action = action;
    }

    /**
     * Get the destinations.
     * @return A List of String identities.
     */
    public List getDestinations() {
        return destinations;
    }

    /**
     * Set the destinations.
     * @param destinations A comma, semicolon or space separated list.
     */
    public void setDestinations(final byte[] destinations) {
        final List list = new ArrayList();
        // Identities therefore cannot contain a comma, semicolon or space. Runs of separators give
        // no empty entries, so empty input gives an empty list.
        final StringTokenizer st = new StringTokenizer(new String(destinations), ",; ");
        while (st.hasMoreElements()) {
            list.add(st.nextToken());
        }
        // The list is replaced, not added to.
        this.destinations = list;
    }

    /**
     * Set the destinations.
     * @param destinations A List of String identities.
     */
    public void setDestinations(final List destinations) {
        // Copied so later changes to the caller's list do not alter this frame; getDestinations
        // returns this frame's own list, not a copy.
        this.destinations = new ArrayList(destinations);
    }

    /**
     * Get the payload type.
     * @return Protocol.JAVA, Protocol.BINARY or empty.
     */
    public byte[] getPayloadType() {
        return payloadType;
    }

    /**
     * Set the payload type.
     * @param payloadType Protocol.JAVA or Protocol.BINARY.
     */
    public void setPayloadType(final byte[] payloadType) {
        this.payloadType = payloadType;
    }

    /**
     * Get the payload.
     * @return The payload.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Set the payload.
     * @param payload The payload.
     */
    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    /**
     * Get the origin.
     * @return The identity of the sender.
     */
    public byte[] getOrigin() {
        return origin;
    }

    /**
     * Set the origin.
     * @param origin The identity of the sender.
     */
    public void setOrigin(final byte[] origin) {
        this.origin = origin;
    }

    /**
     * Get the correlation id.
     * @return The correlation id.
     */
    public byte[] getCorrelationId() {
        return correlationId;
    }

    /**
     * Set the correlation id.
     * @param correlationId The correlation id.
     */
    public void setCorrelationId(final byte[] correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Get the ack id.
     * @return The ack id.
     */
    public byte[] getAckId() {
        return ackId;
    }

    /**
     * Set the ack id.
     * @param ackId The ack id.
     */
    public void setAckId(final byte[] ackId) {
        this.ackId = ackId;
    }

    /**
     * Does the sender want an ACK or NACK.
     * @return True if it does.
     */
    public boolean isNeedsAck() {
        return needsAck;
    }

    /**
     * Ask for an ACK or NACK. A frame that needs one and has no ack id gets a new one.
     * @param needsAck True to ask for one.
     */
    public void setNeedsAck(final boolean needsAck) {
        this.needsAck = needsAck;
        // An ack id already set is kept, so a frame keeps the id its ACK or NACK will carry.
        // Turning the flag off leaves the ack id in place.
        if (needsAck && ackId.length == 0) {
            ackId = GUIDS.getId().getBytes();
        }
    }

    /**
     * Get the chunk set id.
     * @return The chunk set id.
     */
    public byte[] getChunkSetId() {
        return chunkSetId;
    }

    /**
     * Set the chunk set id.
     * @param chunkSetId The chunk set id.
     */
    public void setChunkSetId(final byte[] chunkSetId) {
        this.chunkSetId = chunkSetId;
    }

    /**
     * Get the chunk index.
     * @return The index, from 1, as decimal text.
     */
    public byte[] getChunkIndex() {
        return chunkIndex;
    }

    /**
     * Set the chunk index.
     * @param chunkIndex The index, from 1, as decimal text.
     */
    public void setChunkIndex(final byte[] chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    /**
     * Get the chunk total.
     * @return The number of chunks in the set, as decimal text.
     */
    public byte[] getChunkTotal() {
        return chunkTotal;
    }

    /**
     * Set the chunk total.
     * @param chunkTotal The number of chunks in the set, as decimal text.
     */
    public void setChunkTotal(final byte[] chunkTotal) {
        this.chunkTotal = chunkTotal;
    }

    /**
     * Is this a message.
     * @return True if its action is MESSAGE.
     */
    public boolean isMessage() {
        return ParserUtils.equals(Protocol.MESSAGE, action);
    }

    /**
     * Is this a management command or answer.
     * @return True if its action is MANAGE.
     */
    public boolean isManage() {
        return ParserUtils.equals(Protocol.MANAGE, action);
    }

    /**
     * Is this an ACK.
     * @return True if its action is ACK.
     */
    public boolean isAck() {
        return ParserUtils.equals(Protocol.ACK, action);
    }

    /**
     * Is this a NACK.
     * @return True if its action is NACK.
     */
    public boolean isNack() {
        return ParserUtils.equals(Protocol.NACK, action);
    }

    /**
     * Is this a connect.
     * @return True if its action is CONNECT.
     */
    public boolean isConnect() {
        return ParserUtils.equals(Protocol.CONNECT, action);
    }

    /**
     * Is this a disconnect.
     * @return True if its action is DISCONNECT.
     */
    public boolean isDisconnect() {
        return ParserUtils.equals(Protocol.DISCONNECT, action);
    }

    /**
     * Is this a chunk of a larger message.
     * @return True if it carries a chunk set id.
     */
    public boolean isChunk() {
        // Only the set id decides this; index and total are not checked.
        return chunkSetId.length != 0;
    }

    /**
     * Get the size of the encoded frame.
     * @return The number of bytes writeTo writes.
     */
    public int getLength() {
        // Encodes the whole frame on every call, so the cost grows with the payload.
        return toBytes().length;
    }

    /**
     * Encode the frame.
     * @return The frame's bytes, length first.
     */
    public byte[] toBytes() {
        final StringBuffer dests = new StringBuffer();
        // Joined with commas and no trailing comma: ["a", "b"] gives "a,b". readFrom splits this
        // again through setDestinations.
        for (final Iterator i = destinations.iterator(); i.hasNext();) {
            dests.append(i.next()).append(i.hasNext() ? "," : "");
        }
        // This order is the wire order, and readFrom reads the fields in the same order; change
        // both or neither. Every field must be non-null.
        final byte[][] fields = {action, dests.toString().getBytes(), payloadType, payload, origin,
            correlationId, ackId, chunkSetId, chunkIndex, chunkTotal};
        try {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(body);
            for (int i = 0; i < fields.length; i++) {
                out.writeInt(fields[i].length);
                out.write(fields[i]);
            }
            // The flag is last, as one byte.
            out.writeBoolean(needsAck);
            // The body is built first so that its size is known for the prefix. A frame with only
            // action "ACK" has a 44-byte body (ten 4-byte lengths, 3 action bytes, 1 flag byte),
            // so 48 bytes in all.
            final ByteArrayOutputStream frame = new ByteArrayOutputStream(body.size() + 4);
            new DataOutputStream(frame).writeInt(body.size());
            body.writeTo(frame);
            return frame.toByteArray();
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not throw IOException, so this is not
            // expected to run.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Write the frame to a stream.
     * @param out The stream.
     * @throws IOException If the stream fails.
     */
    public void writeTo(final OutputStream out) throws IOException {
        // The whole frame goes in one write, and the flush sends it now rather than leaving it in
        // a buffer.
        out.write(toBytes());
        out.flush();
    }

    /**
     * Read one frame from a stream.
     * @param in The stream.
     * @return The frame, or null if the stream ends before one starts.
     * @throws IOException If the stream fails or ends inside a frame.
     */
    public static WireMessage readFrom(final InputStream in) throws IOException {
        // Reading the first byte alone tells a clean end of stream (null) from one that ends
        // inside a frame (EOFException).
        final int first = in.read();
        if (first < 0) {
            return null;
        }
        final DataInputStream data = new DataInputStream(in);
        // Big-endian, as writeInt writes it: bytes 00 00 00 2C give a 44-byte body.
        final byte[] body = new byte[(first << 24) | (data.readUnsignedByte() << 16)
            | (data.readUnsignedByte() << 8) | data.readUnsignedByte()];
        // The whole body is read before any field is parsed, so no field can run on into the next
        // frame. A short stream gives EOFException.
        data.readFully(body);
        final DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body));
        final WireMessage wm = new WireMessage();
        // The same order as toBytes.
        wm.action = readField(fields);
        // Goes through the setter so the comma list is split back into identities.
        wm.setDestinations(readField(fields));
        wm.payloadType = readField(fields);
        wm.payload = readField(fields);
        wm.origin = readField(fields);
        wm.correlationId = readField(fields);
        wm.ackId = readField(fields);
        wm.chunkSetId = readField(fields);
        wm.chunkIndex = readField(fields);
        wm.chunkTotal = readField(fields);
        // Set directly rather than through setNeedsAck, so a frame read with the flag set and an
        // empty ack id keeps the ack id empty.
        wm.needsAck = fields.readBoolean();
        return wm;
    }

    /**
     * Read one length-prefixed field.
     * @param in The frame body.
     * @return The field's bytes.
     * @throws IOException If the body ends inside the field.
     */
    private static byte[] readField(final DataInputStream in) throws IOException {
        // The length is the one toBytes wrote; a length past the end of the body gives
        // EOFException.
        final byte[] field = new byte[in.readInt()];
        in.readFully(field);
        return field;
    }

    /**
     * Copy the frame deeply.
     * @return A WireMessage equal to this one that shares nothing with it.
     */
    public Object clone() {
        final WireMessage wm;
        try {
            wm = (WireMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable.
            throw new IllegalStateException(e.getMessage());
        }
        // super.clone copied needsAck; the arrays and the list are copied here so a change to
        // either frame does not show in the other. The destination Strings are shared, which is
        // harmless because Strings are immutable.
        wm.action = action.clone();
        wm.destinations = new ArrayList(destinations);
        wm.payloadType = payloadType.clone();
        wm.payload = payload.clone();
        wm.origin = origin.clone();
        wm.correlationId = correlationId.clone();
        wm.ackId = ackId.clone();
        wm.chunkSetId = chunkSetId.clone();
        wm.chunkIndex = chunkIndex.clone();
        wm.chunkTotal = chunkTotal.clone();
        return wm;
    }

    /**
     * Overridden to provide a printable string format.
     * @return The frame's fields, the payload by its length.
     */
    public String toString() {
        // The payload is shown only by its length; the other fields are decoded with the default
        // charset.
        return new StringBuffer().append("WireMessage [action=").append(new String(action))
            .append(", destinations=").append(destinations)
            .append(", origin=").append(new String(origin))
            .append(", correlation-id=").append(new String(correlationId))
            .append(", ack-id=").append(new String(ackId))
            .append(", needs-ack=").append(needsAck)
            .append(", chunk-set-id=").append(new String(chunkSetId))
            .append(", chunk-index=").append(new String(chunkIndex))
            .append(", chunk-total=").append(new String(chunkTotal))
            .append(", payload-type=").append(new String(payloadType))
            .append(", payload-length=").append(payload.length).append("]").toString();
    }
}
