/*
 * Entry point that wraps raw streams or byte arrays in SerialInput and SerialOutput and converts
 * their IOExceptions into unchecked SerializationExceptions. It owns the class-to-TypeAdapter map
 * that both streams query for types they cannot encode themselves. readValue and writeValue are
 * overridable hooks around the top-level value.
 */
package app.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Serializer {
    
    /**
     * Keyed by exact Class; lookups do not walk superclasses or interfaces.
     */
    private final Map<Class<?>,TypeAdapter> adapters = new HashMap<>();

    public final <T> TypeAdapter<T> getTypeAdapter(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot get type adapter with type as null!");
        } else {
            // Yields null when no adapter is registered; both streams turn that into an
            // unsupported-type SerializationException.
            return adapters.get(type);
        }
    }
    
    protected <T> T readValue(SerialInput in, Class<T> type) throws IOException {
        return in.readObject(type);
    }
    
    public final <T> T readObject(InputStream in, Class<T> type) {
        try {
            // A fresh SerialInput wraps the stream on each call and is not closed here, so the
            // caller's stream stays open.
            return readValue(new SerialInput(this, in), type);
        } catch (IOException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        }
    }
    
    public final <T> T readFromBytes(byte[] data, Class<T> type) {
        return readObject(new ByteArrayInputStream(data), type);
    }
    
    protected void writeValue(SerialOutput out, Object value) throws IOException {
        out.writeObject(value);
        // Flushing pushes the bytes through to the wrapped stream before writeObject returns.
        out.flush();
    }
    
    public final void writeObject(OutputStream out, Object value) {
        try {
            writeValue(new SerialOutput(this, out), value);
        } catch (IOException ex) {
            throw new SerializationException(ex.getMessage(), ex);
        }
    }
    
    public final byte[] serialize(Object value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeObject(baos, value);
        return baos.toByteArray();
    }
    
}
