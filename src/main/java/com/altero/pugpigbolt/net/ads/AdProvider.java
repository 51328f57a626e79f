/*
 * Contract each ad module fills: build and destroy banner views, plus optional hooks with no-op
 * defaults for web view ads and a debug screen.
 */
package com.altero.pugpigbolt.net.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;

/**
 * Base of the ad modules; App loads the one named by R.string.ad_provider.
 */
public abstract class AdProvider {
    public interface AdListener {
        void onAdLoaded();

        void onAdFailed();
    }

    /**
     * Returns the banner view for the ad unit; the listener hears whether an ad filled it.
     */
    public abstract View adViewForId(Activity activity, String adUnitId, String[] contentUrls, Map<String, String> targeting, AdListener listener);

    /**
     * Takes a view that adViewForId returned.
     */
    public abstract void destroyAdView(View adView);

    /**
     * Does nothing unless a module overrides it.
     */
    public void registerWebAdView(WebView webView) {
    }

    /**
     * Callers check this before debug; the base returns false and its debug does nothing.
     */
    public boolean canDebug() {
        return false;
    }

    public void debug(Context context) {
    }
}
