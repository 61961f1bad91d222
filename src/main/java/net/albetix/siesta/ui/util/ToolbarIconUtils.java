/*
 * Helpers for a toolbar's icons and menu: tinting a menu item's icon or the toolbar's overflow
 * icon with a color, and showing or hiding a menu item. Tinting wraps the drawable with
 * DrawableCompat and sets the wrapped drawable back on the item or toolbar, since the tint applies
 * to the wrapper.
 */
package net.albetix.siesta.ui.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ToolbarIconUtils {

    public static final ToolbarIconUtils instance = new ToolbarIconUtils();

    private ToolbarIconUtils() {
    }

    private final Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public final void tintMenuIcon(Menu menu, int itemId, int color) {
        // A null menu, an unknown item id, or an item without an icon all end with nothing
        // changed.
        MenuItem item = menu != null ? menu.findItem(itemId) : null;
        if (item != null) {
            Drawable icon = item.getIcon();
            if (icon != null) {
                item.setIcon(tintDrawable(icon, color));
            }
        }
    }

    public final void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        // A null menu or an id with no matching item is ignored.
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    public final void tintOverflowIcon(Toolbar toolbar, int color) {
        Intrinsics.checkParameterIsNotNull(toolbar, "toolbar");
        Drawable icon = toolbar.getOverflowIcon();
        // With no overflow icon present, the toolbar is left as it is.
        if (icon != null) {
            Drawable drawable = tintDrawable(icon, color);
            toolbar.setOverflowIcon(drawable);
        }
    }
}
