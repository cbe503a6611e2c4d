package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.smr.common.guid.GuidGenerator;
import com.fenvolio.dm.smr.common.guid.GuidGeneratorImpl;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for frames: comparing their byte fields, and cutting a message into chunks and putting
 * it together again.
 */
public final class ParserUtils {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: ParserUtils.java 1 2026-12-12 00:00:00Z devuser $";

    /** Gives each chunk set its id. */
    private static final GuidGenerator GUIDS = new GuidGeneratorImpl();

    /** No instances. */
    private ParserUtils() {
        super();
    }

    /**
     * Compare two byte arrays by content.
     * @param a One array.
     * @param b The other.
     * @return True if they hold the same bytes.
     */
    public static boolean equals(final byte[] a, final byte[] b) {
        // True for two nulls; false if only one is null.
        return Arrays.equals(a, b);
    }

    /**
     * Cut a message into chunks, each carrying the next chunkSize bytes of the message's encoded
     * frame, the message's action, destinations, origin and correlation id, an ack id of its own,
     * the set id, its index and the total.
     * @param wm The message.
     * @param chunkSize The number of frame bytes in each chunk.
     * @return A Map from Integer index, 1 to n, to the chunk frames, in index order.
     */
    public static Map chunk(final WireMessage wm, final int chunkSize) {
        final byte[] frame = wm.toBytes();
        // Rounds up: a 1000-byte frame with chunkSize 400 gives 3 chunks of 400, 400 and 200
        // bytes. chunkSize must be positive.
        final int total = (frame.length + chunkSize - 1) / chunkSize;
        // One set id is shared by every chunk of the message.
        final byte[] setId = GUIDS.getId().getBytes();
        final Map chunks = new TreeMap();
        for (int i = 1; i <= total; i++) {
            final WireMessage chunk = new WireMessage();
            // Action, origin and correlation id are the message's own arrays, not copies.
            chunk.setAction(wm.getAction());
            chunk.setDestinations(wm.getDestinations());
            chunk.setOrigin(wm.getOrigin());
            chunk.setCorrelationId(wm.getCorrelationId());
            // Each chunk is a new frame, so each gets its own ack id here.
            chunk.setNeedsAck(true);
            chunk.setChunkSetId(setId);
            chunk.setChunkIndex(String.valueOf(i).getBytes());
            chunk.setChunkTotal(String.valueOf(total).getBytes());
            final int from = (i - 1) * chunkSize;
            // Each chunk carries a slice of the whole encoded frame, including its length prefix,
            // so deChunk can read it back with readFrom. The chunks' payload type stays empty.
            chunk.setPayload(Arrays.copyOfRange(frame, from, Math.min(from + chunkSize, frame.length)));
            chunks.put(new Integer(i), chunk);
        }
        return chunks;
    }

    /**
     * Put a chunked message together again. The message takes the chunks' origin, which the
     * router stamps on each chunk.
     * @param chunks A Map from Integer index to every chunk of one set.
     * @return The message.
     */
    public static WireMessage deChunk(final Map chunks) {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] origin = new byte[0];
        // Copying into a TreeMap joins the chunks in key order, whatever order the given Map has.
        // Keys must be Integers, and gaps are not detected here.
        for (final Iterator i = new TreeMap(chunks).values().iterator(); i.hasNext();) {
            final WireMessage chunk = (WireMessage) i.next();
            frame.write(chunk.getPayload(), 0, chunk.getPayload().length);
            // The last chunk's origin wins.
            origin = chunk.getOrigin();
        }
        try {
            // An empty Map joins to no bytes, and readFrom then returns null, which is returned as
            // is.
            final WireMessage wm = WireMessage.readFrom(new ByteArrayInputStream(frame.toByteArray()));
            if (origin.length != 0) {
                wm.setOrigin(origin);
            }
            return wm;
        } catch (IOException e) {
            // Reached when the joined bytes end before the frame they declare is complete.
            throw new IllegalArgumentException("Incomplete chunk set [chunks=" + chunks.size() + "]");
        }
    }
}
