/*
 * Forwards a view click to a one-argument function, passing the clicked view through unchanged.
 */
package net.albetix.siesta.ui.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;

final class ViewClickAdapter implements View.OnClickListener {
    private final Function1 callback;

    ViewClickAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        callback.invoke(view);
    }
}
