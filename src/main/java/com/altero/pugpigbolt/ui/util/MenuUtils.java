/*
 * Creates and updates action-bar menu items. The add overloads create an always-shown item with an
 * icon, optionally tinted, and setEnabled keeps the icon's opacity in step with the enabled state.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

public class MenuUtils {
    /**
     * Adds an item that is always shown as an action.
     */
    public static MenuItem addMenuItem(Menu menu, int itemId, CharSequence title, Drawable icon) {
        MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, title);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }

    public static MenuItem addMenuItem(Menu menu, int itemId, CharSequence title, Drawable icon, ColorStateList iconTint) {
        MenuItem item = addMenuItem(menu, itemId, title, icon);
        // The tint is applied to the item that the first overload returns, after its icon is
        // already set.
        MenuItemCompat.setIconTintList(item, iconTint);
        return item;
    }

    /**
     * A disabled item's icon is dimmed to half opacity.
     */
    public static void setEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        if (item.getIcon() != null) {
            // mutate() gives this icon its own state, so the alpha change doesn't dim other users
            // of the same drawable resource.
            item.getIcon().mutate().setAlpha(enabled ? 255 : 128);
        }
    }
}
