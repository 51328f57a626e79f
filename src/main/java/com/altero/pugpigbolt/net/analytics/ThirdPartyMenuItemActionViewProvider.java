/*
 * Optional interface through which a module builds the view for a toolbar icon of a given type and
 * provider name.
 */
package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.view.View;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Supplies a custom toolbar action view; null means the icon is not this provider's.
 */
public interface ThirdPartyMenuItemActionViewProvider {
    View menuItemActionView(Context context, BoltConfig.CustomTab.ToolbarIcon.Type type, String provider);
}
