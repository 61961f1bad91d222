package net.albetix.siesta;

import android.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Stores objects as Base64 text so they fit in string preferences.
 */
public final class JsonSerializer extends d.a.a.a_2 {

    @NotNull
    public String serialize(@NotNull Object obj) throws d.a.a.b_2 {
        byte[] serialized = a(obj);
        try {
            // With DEFAULT flags the output is wrapped with line breaks. decode accepts them.
            return Base64.encodeToString(serialized, Base64.DEFAULT);
        } catch (Exception e) {
            throw new d.a.a.b_2(e.getMessage(), e);
        }
    }

    public <T> T deserialize(@NotNull String str, @NotNull Class<T> clazz) throws d.a.a.b_2 {
        byte[] bytes;
        try {
            // Malformed Base64 is rethrown as d.a.a.b_2, with the cause kept.
            bytes = Base64.decode(str, Base64.DEFAULT);
        } catch (Exception e) {
            throw new d.a.a.b_2(e.getMessage(), e);
        }
        return a(bytes, clazz);
    }
}
