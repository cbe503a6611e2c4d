package com.fenvolio.dm.smr.common.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.util.ParserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The frame format, and chunking, that every send rests on.
 */
public class WireMessageTest {

    private static WireMessage message(final int payloadLength) {
        final WireMessage wm = new WireMessage();
        wm.setAction(Protocol.MESSAGE);
        // Commas and semicolons both separate destinations, and spaces are dropped: "b, c;d" reads
        // back as b, c and d.
        wm.setDestinations("b, c;d".getBytes());
        wm.setPayloadType(Protocol.BINARY);
        final byte[] payload = new byte[payloadLength];
        for (int i = 0; i < payload.length; i++) {
            // These bytes vary, so a chunk put back in the wrong place shows up. Byte 0 is 0,
            // which cloneSharesNothing relies on.
            payload[i] = (byte) (i * 31);
        }
        wm.setPayload(payload);
        wm.setCorrelationId("corr".getBytes());
        wm.setNeedsAck(true);
        return wm;
    }

    @Test
    public void frameIsReadBackAsWritten() throws Exception {
        final WireMessage wm = message(300);
        wm.setOrigin("a".getBytes());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        wm.writeTo(out);
        // Two frames are written back to back, so readFrom must stop exactly at the end of the
        // first.
        wm.writeTo(out);
        assertEquals(2 * wm.getLength(), out.size());

        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        final WireMessage read = WireMessage.readFrom(in);
        assertEquals(Arrays.asList(new String[] {"b", "c", "d"}), read.getDestinations());
        assertTrue(read.isMessage());
        assertTrue(read.isNeedsAck());
        assertArrayEquals(wm.getAckId(), read.getAckId());
        // No ack id was set, yet one must exist once an ack is needed.
        assertTrue(wm.getAckId().length > 0);
        assertArrayEquals(wm.getPayload(), read.getPayload());
        assertArrayEquals("a".getBytes(), read.getOrigin());
        assertArrayEquals("corr".getBytes(), read.getCorrelationId());
        assertEquals(wm.toString(), read.toString());
        assertEquals(wm.toString(), WireMessage.readFrom(in).toString());
        // The end of the stream gives null, not an exception.
        assertNull(WireMessage.readFrom(in));
    }

    @Test
    public void cloneSharesNothing() {
        final WireMessage wm = message(10);
        final WireMessage copy = (WireMessage) wm.clone();
        copy.getPayload()[0] = 99;
        copy.getDestinations().add("e");
        copy.setAckId("other".getBytes());
        assertEquals(0, wm.getPayload()[0]);
        assertEquals(3, wm.getDestinations().size());
        assertFalse(ParserUtils.equals(wm.getAckId(), copy.getAckId()));
    }

    @Test
    public void messageChunkedIsWholeAgain() {
        final WireMessage wm = message(1000);
        final Map chunks = ParserUtils.chunk(wm, 256);
        // The chunk size applies to the whole frame length, rounded up: a length of 1100 gives
        // (1100 + 255) / 256 = 5 chunks.
        final int total = (wm.getLength() + 255) / 256;
        assertEquals(total, chunks.size());

        final Set ackIds = new HashSet();
        for (final Iterator i = chunks.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final WireMessage chunk = (WireMessage) entry.getValue();
            assertTrue(chunk.isChunk() && chunk.isMessage() && chunk.isNeedsAck());
            // Each chunk is keyed by its own index, written as text.
            assertEquals(entry.getKey().toString(), new String(chunk.getChunkIndex()));
            assertEquals(String.valueOf(total), new String(chunk.getChunkTotal()));
            assertEquals(wm.getDestinations(), chunk.getDestinations());
            // Every chunk needs an ack id of its own. None may equal the whole message's, and
            // deChunk must give that one back.
            assertTrue(ackIds.add(new String(chunk.getAckId())));
            // The origin is set on the chunks only, as a router stamps them, so deChunk must carry
            // it to the whole message.
            chunk.setOrigin("a".getBytes());
        }
        assertFalse(ackIds.contains(new String(wm.getAckId())));

        final WireMessage whole = ParserUtils.deChunk(chunks);
        assertFalse(whole.isChunk());
        assertArrayEquals(wm.getPayload(), whole.getPayload());
        assertArrayEquals(wm.getAckId(), whole.getAckId());
        assertArrayEquals("a".getBytes(), whole.getOrigin());
    }
}
