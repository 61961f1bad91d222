/*
 * Contract for objects that encode and decode their own fields through the serial streams.
 */
package app.serial;

import java.io.IOException;

public interface SelfSerializable {
    
    public void readFrom(SerialInput in) throws IOException;
    
    public void writeTo(SerialOutput out) throws IOException;
    
}
