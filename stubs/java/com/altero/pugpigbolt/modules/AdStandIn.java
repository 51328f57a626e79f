// Stand-in for an ad service (none can be had here): each slot gets a plain text view naming the ad unit and targeting it was asked for; no ad is fetched.
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpigbolt.net.ads.AdProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named by R.string.ad_provider. A slot with an ad unit loads at once; one without fails.
 */
public class AdStandIn extends AdProvider {
    private final List<String> served = new ArrayList<>();

    /**
     * contentUrls is ignored and no request is made: the listener hears the result before this
     * returns, where an ad SDK reports it once its request ends.
     */
    @Override
    public View adViewForId(Activity activity, String adUnitId, String[] contentUrls, Map<String, String> targeting, AdListener listener) {
        if (TextUtils.isEmpty(adUnitId)) {
            listener.onAdFailed();
            return null;
        }
        StringBuilder ad = new StringBuilder("Ad: ").append(adUnitId);
        new TreeMap<>(targeting).forEach((key, value) -> ad.append('\n').append(key).append('=').append(value));
        served.add(ad.toString());

        TextView view = new TextView(activity);
        view.setText(ad);
        listener.onAdLoaded();
        return view;
    }

    @Override
    public void destroyAdView(View adView) {
        // a text view holds nothing to release
    }

    @Override
    public boolean canDebug() {
        return true;
    }

    @Override
    public void debug(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Ads served")
                .setMessage(served.isEmpty() ? "None" : TextUtils.join("\n\n", served))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
