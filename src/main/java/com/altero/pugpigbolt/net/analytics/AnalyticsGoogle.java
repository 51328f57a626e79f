/*
 * Sends analytics to Google Universal Analytics through one Tracker, built in the constructor from
 * the configured UA id and tagged with the app version. Advertising id collection on that tracker
 * follows allowIDFA. sendEvent builds an event hit from the category, the action and the dimension
 * value that label names. Purchase actions carry a product and a purchase action filled from
 * internal dimensions, while all other actions carry numeric custom dimensions. setScreen sets the
 * tracker's screen name and sends a screen view hit with the same custom dimensions. Both paths
 * use dimensionsToCustomDimensions, which drops names with no numeric index.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.HashMap;
import java.util.Map;

/// Analytics provider for Google Universal Analytics.
public class AnalyticsGoogle extends AnalyticsProvider
{
    /// Google Analytics API.
    private final Tracker tracker;

    public AnalyticsGoogle(BoltConfig.GoogleConfig config)
    {
        super(config);
        final Context context = App.getContext();
        final GoogleAnalytics ga = GoogleAnalytics.getInstance(context);

        App.getLog().i("Google Analytics tracker id: %s", config.UA);
        // Every hit this provider sends goes through this single tracker.
        this.tracker = ga.newTracker(config.UA);

        // Helpful to differentiate between app versions in the Google Analytics reports.
        tracker.setAppVersion(AnalyticsDispatcher.getAppVersion(context));
        // Enables IDFA collection when allowed by the config.
        tracker.enableAdvertisingIdCollection(config.allowIDFA);

        // The lookup runs on a new thread because getAdvertisingIdInfo blocks and may not be
        // called on the main thread. Its result is only logged, never stored.
        if (config.allowIDFA) {
            new Thread(() -> {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    App.getLog().i("Advertising ID (IDFA): %s (limited ? %s)", info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception ex) {
                    App.getLog().i("Failed to get Advertising ID (IDFA): %s", ex.getLocalizedMessage());
                }
            }).start();
        }
    }

    /// Maps dimension names to numeric custom dimension indices, skipping unknown ones.
    private static Map<Integer, String> dimensionsToCustomDimensions(Map<String, String> source) {
        Map<Integer, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : source.entrySet() ) {
            // A result of -1 means the name has no numeric slot, and such entries are left out.
            int dimensionIdx = Analytics.Dimension.numericDimensionFor(entry.getKey());
            if (dimensionIdx != -1) {
                // If two names map to the same index, the later one in HashMap iteration order
                // wins, and that order is unspecified.
                result.put(dimensionIdx, entry.getValue());
            }
        }
        return result;
    }

    @Override
    public void sendEvent(String action, String category, String label, Map<String, String> dimensions)
    {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);

        // label is a key into dimensions, not the label text itself. For example, label
        // "productId" with dimensions {productId=abc} sets the label to abc. A missing value
        // leaves the hit unlabelled.
        if (label != null  && dimensions.get(label) != null) builder.setLabel(dimensions.get(label));

        if (action.equals("BoltSubscriptionPurchase") || action.equals("BoltSinglePurchase")) {
            // in case of purchase events, we need to enrich Product objects instead of custom dimensions
            Product product = new Product();
            ProductAction productAction = new ProductAction("purchase");
            // The product id is the same labelled value, so it may be null when label is null or
            // its key is absent.
            String productID = dimensions.get(label);
            String productName = App.getAuth().storeSubscriptionTitle(productID);
            String transactionID = Analytics.Dimension.stringValue("internalTransactionId", dimensions);
            // The amount may be null, in which case the checks below leave price and revenue
            // unset.
            Double transactionAmount = Analytics.Dimension.doubleValue("internalPriceAmount", dimensions);
            String transactionAffiliation = Analytics.Dimension.stringValue("internalStoreProvider", dimensions);

            // Quantity is fixed at 1 and category at "Subscription" for both purchase actions.
            product.setId(productID)
                    .setName(productName)
                    .setQuantity(1)
                    .setCategory("Subscription");
            if (null!=transactionAmount) product.setPrice(transactionAmount);

            if (null!=transactionID) productAction.setTransactionId(transactionID);
            if (null!=transactionAffiliation) productAction.setTransactionAffiliation(transactionAffiliation);
            if (null!=transactionAmount) productAction.setTransactionRevenue(transactionAmount);

            builder.addProduct(product).setProductAction(productAction);
            builder.setAction(action);
        } else {
            // enrich the hit with custom dimensions
            Map<Integer, String> customDimensions = dimensionsToCustomDimensions(dimensions);
            // Only non-purchase hits get custom dimensions; purchase hits carry none.
            for (int dimensionIdx: customDimensions.keySet()) {
                builder.setCustomDimension(dimensionIdx, customDimensions.get(dimensionIdx));
            }
        }

        // build() yields the parameter map that the tracker sends as one hit.
        Map<String, String> parameters = builder.build();
        tracker.send(parameters);
    }

    @Override
    public void setEnabled(boolean isOn) {
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions)
    {
        // The screen name is stored on the tracker, so it also applies to later hits until it is
        // changed.
        tracker.setScreenName(screenName);

        // Enrich the gathered hits with metrics and dimensions we received with callback.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        Map<Integer, String> customDimensions = dimensionsToCustomDimensions(dimensions);
        for (int dimensionIdx: customDimensions.keySet()) {
            builder.setCustomDimension(dimensionIdx, customDimensions.get(dimensionIdx));
        }

        // Send active screen with metadata
        tracker.send(builder.build());
    }
}
