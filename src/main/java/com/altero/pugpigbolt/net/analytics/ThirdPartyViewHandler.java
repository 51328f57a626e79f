package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Supplies views from third-party providers for a related page.
 */
public interface ThirdPartyViewHandler {
    /**
     * Requests a view from a third-party provider for the given page.
     *
     * @param context
     * @param relatedPageJson
     */
    ViewGroup requestProviderView(Context context, JSONObject relatedPageJson);
    /**
     * Shows or hides the title of a view returned by requestProviderView.
     */
    void hideProviderViewTitle(View providerView, boolean hidden);
}
