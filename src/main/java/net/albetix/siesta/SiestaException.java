/*
 * A checked exception that carries only a message. SiestaService passes one to its error callback
 * when the player reports an error.
 */
package net.albetix.siesta;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class SiestaException extends Exception {

    public SiestaException(@NotNull String str) {
        super(str);
    }
}
