/*
 * Bridges a dialog button click to a two-argument function, passing the clicked dialog and the
 * button index through unchanged.
 */
package net.albetix.siesta.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;

final class DialogClickAdapter implements DialogInterface.OnClickListener {
    private final Function2 callback;

    DialogClickAdapter(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        callback.invoke(dialogInterface, index);
    }
}
