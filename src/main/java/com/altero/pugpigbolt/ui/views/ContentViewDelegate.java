/*
 * Calls go from a content view up to its host: readiness, access to the enclosing fragments, a
 * request for a named provider view placed by gravity with JSON options, and showing or hiding the
 * app bar.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;

import org.json.JSONObject;

/**
 * What a ContentView asks of the fragment that hosts it.
 */
public interface ContentViewDelegate {
    void onContentReady();

    ContentGroupFragment contentGroupFragment();

    ContentFragment contentFragment();

    void requestProviderView(String providerName, int horizontalGravity, int verticalGravity, JSONObject options);

    void showAppbar(boolean show);
}
