/*
 * Stand-in for the JRedis codec, which no registry serves: the two members MessageServer calls.
 */
package org.jredis.ri.alphazero.support;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class DefaultCodec {

    public static String toStr(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The object of Java-serialized bytes; null for null bytes. */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("not a serialized object", e);
        }
    }
}
