/*
 * Resolves a theme attribute, following references, and returns either its data value or its
 * resource id, through a single shared instance. Both methods write into one static TypedValue, so
 * calls from several threads at once would share that buffer.
 */
package net.albetix.siesta.ui.util;

import android.content.res.Resources;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeAttrUtils {

    private static final TypedValue typedValue;
    public static final ThemeAttrUtils instance;

    private ThemeAttrUtils() {
    }

    public final int resolveAttrData(Resources.Theme theme, int attr) {
        Intrinsics.checkParameterIsNotNull(theme, "theme");
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public final int resolveAttrResourceId(Resources.Theme theme, int attr) {
        Intrinsics.checkParameterIsNotNull(theme, "theme");
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }


    static {
        instance = new ThemeAttrUtils();
        typedValue = new TypedValue();
    }
}
