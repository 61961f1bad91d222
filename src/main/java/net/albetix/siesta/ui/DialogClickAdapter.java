package net.albetix.siesta.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

final class DialogClickAdapter implements DialogInterface.OnClickListener {
    private final kotlin.jvm.functions.Function2 callback;

    DialogClickAdapter(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        Intrinsics.checkExpressionValueIsNotNull(callback.invoke(dialogInterface, index), "invoke(...)");
    }
}
