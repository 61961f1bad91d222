/*
 * Converts density-independent pixels to real pixels using the context's display metrics, through
 * a single shared instance.
 */
package net.albetix.siesta.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

public final class DensityUtils {

    public static final DensityUtils instance = new DensityUtils();

    private DensityUtils() {
    }

    public final int dpToPx(float dp, Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Resources resources = context.getResources();
        // The cast truncates, so 10 dp at a density of 2.625 gives 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

}
