package net.albetix.siesta.ui;

import android.content.DialogInterface;

import c.h.a.Function2;
import c.h.b.Intrinsics;

final class DialogClickAdapter implements DialogInterface.OnClickListener {
    private final c.h.a.Function2 callback;

    DialogClickAdapter(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        Intrinsics.checkExpressionValueIsNotNull(callback.invoke(dialogInterface, index), "invoke(...)");
    }
}
