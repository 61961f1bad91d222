/*
 * Converts objects to and from Base64 text by wrapping the inherited byte methods serialize and
 * readFromBytes with android.util.Base64. Failures from the Base64 codec are rethrown as
 * app.serial.SerializationException with the original cause kept.
 */
package net.albetix.siesta;

import android.util.Base64;

import org.jetbrains.annotations.NotNull;

public final class Base64Serializer extends app.serial.Serializer {

    @NotNull
    public String toBase64(@NotNull Object obj) throws app.serial.SerializationException {
        // This call sits outside the try, so its own SerializationException propagates unchanged
        // and only encoding failures are wrapped.
        byte[] serialized = serialize(obj);
        try {
            // Base64.DEFAULT breaks long output into lines, and decoding with the same flag
            // accepts those line breaks.
            return Base64.encodeToString(serialized, Base64.DEFAULT);
        } catch (Exception e) {
            throw new app.serial.SerializationException(e.getMessage(), e);
        }
    }

    public <T> T fromBase64(@NotNull String str, @NotNull Class<T> clazz) throws app.serial.SerializationException {
        byte[] bytes;
        try {
            // Malformed Base64 is rethrown as app.serial.SerializationException, with the cause kept.
            bytes = Base64.decode(str, Base64.DEFAULT);
        } catch (Exception e) {
            throw new app.serial.SerializationException(e.getMessage(), e);
        }
        return readFromBytes(bytes, clazz);
    }
}
