package com.fenvolio.dm.smr.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns objects into bytes and back by Java serialization.
 */
public final class Serializer {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: Serializer.java 1 2026-12-12 00:00:00Z devuser $";

    /** No instances. */
    private Serializer() {
        super();
    }

    /**
     * Serialize an object.
     * @param object The object.
     * @return Its serialized bytes.
     */
    public static byte[] serialize(final Serializable object) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffer into the byte array, so the array is read
            // only after close; read before it, the tail of the data would be missing.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize [object=" + object + "]", e);
        }
    }

    /**
     * Deserialize an object.
     * @param bytes Serialized bytes.
     * @return The object.
     */
    public static Object deserialize(final byte[] bytes) {
        try {
            // An IOException or an unknown class both become an IllegalArgumentException carrying
            // the byte length, so callers handle one unchecked type.
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize [length=" + bytes.length + "]", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize [length=" + bytes.length + "]", e);
        }
    }
}
