/*
 * Tints a menu item's icon in place. Items without an icon are left alone.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuHelper {
    private MenuHelper() {
    }

    /** Tints the item's icon with the colour resource. */
    public static void tintIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same icon resource.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
            item.setIcon(icon);
        }
    }
}
