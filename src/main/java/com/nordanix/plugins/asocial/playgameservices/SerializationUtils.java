/*
 * Converts Serializable objects to bytes and back with Java object streams. Any stream or
 * class-lookup failure is rethrown as an unchecked IllegalStateException, so callers need no
 * checked exception handling.
 */
package com.nordanix.plugins.asocial.playgameservices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of save data.
 */
final class SerializationUtils {
    private SerializationUtils() {
    }

    static byte[] serialize(Serializable object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(object);
            // Closing flushes the object stream into the byte buffer before toByteArray reads it.
            oos.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Throws IllegalStateException if the bytes hold no serialized object.
     */
    @SuppressWarnings("unchecked")
    static <T> T deserialize(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                // The cast is unchecked, so a wrong target type fails only where the caller
                // assigns the result, as a ClassCastException.
                return (T) ois.readObject();
            } finally {
                ois.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
