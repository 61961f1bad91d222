/*
 * Forwards a dialog button click to a two-argument function, passing the dialog and the clicked
 * button index as given.
 */
package net.albetix.siesta.ui.dialog;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;

final class TrackEditClickAdapter implements DialogInterface.OnClickListener {
    private final Function2 callback;

    TrackEditClickAdapter(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        callback.invoke(dialogInterface, index);
    }
}
