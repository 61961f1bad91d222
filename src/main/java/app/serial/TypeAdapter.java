/*
 * Plug-in encoder and decoder for a class the streams cannot handle natively.
 */
package app.serial;

public interface TypeAdapter<T> {
    
    public T read(Serializer parent, SerialInput in);
    
    public void write(Serializer parent, SerialOutput out, T value);
    
}
