/*
 * Unchecked exception for unsupported types, reflection failures and wrapped I/O errors during
 * serialization.
 */
package app.serial;

public class SerializationException extends RuntimeException {

    public SerializationException(String msg) {
        super(msg);
    }

    public SerializationException(String msg, Throwable exceptio) {
        super(msg, exceptio);
    }
    
}
