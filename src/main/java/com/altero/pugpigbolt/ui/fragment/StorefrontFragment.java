/*
 * Shows a storefront web page and answers its JavaScript calls. The create factory packs a group,
 * filter name, filter map and JSON params into navigation arguments, and onCreate unpacks them
 * into fields. onCreate also subscribes to edition-update, keystore and auth-change events, and
 * each of these pushes an update script into the page. onCreateView builds the web view on its
 * first call, then on later calls reuses it and asks the page to refresh its timelines. The
 * StorefrontBridge methods use the stored params and filter map to answer the page, and onDestroy
 * undoes the subscriptions and destroys the web view.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorefrontFragment extends Fragment {
    /**
     * Kept across view recreation: once set, onCreateView returns it again instead of inflating a
     * new layout, so page state survives.
     */
    private ViewGroup viewGroup = null;
    private BoltWebView webView = null;
    private AppBroadcastReceiver localBroadcastReceiver;

    private String tabName;
    /**
     * Filled in onCreate from the argument bundle and read by timelinesInfo to build the page's
     * "filter" object.
     */
    private final Map<String, String> filterMap = new HashMap<>();
    private String filterName;
    private JSONObject params;

    /**
     * Both filter and params are dereferenced here, so neither may be null. Filter values are
     * copied into a string Bundle, and params travels as its string form, which onCreate parses
     * back.
     */
    public static StorefrontFragment create(String group, String filterName, Map<String, String> filter, JSONObject params) {

        StorefrontFragment fragment = new StorefrontFragment();

        Bundle filterBundle = new Bundle();
        for(String key : filter.keySet()) {
            filterBundle.putString(key, filter.get(key));
        }

        StorefrontFragmentArgs args = new StorefrontFragmentArgs.Builder(group).
            setFilter(filterBundle).
            setFilterName(filterName).
            setParams(params.toString()).
            build();

        fragment.setArguments(args.toBundle());

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle;

        if (getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        // Saved-state entries overwrite argument entries that share a key, so restored values take
        // precedence over the originals.
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }

        StorefrontFragmentArgs args = StorefrontFragmentArgs.fromBundle(bundle);

        tabName = args.getGroup();
        Bundle filter = args.getFilter();
        if(filter != null) {
            for(String key : filter.keySet()) {
                filterMap.put(key, filter.getString(key));
            }
        }
        filterName = args.getFilterName();
        params = JSONUtils.parse(args.getParams());

        final Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> localActions = new HashMap<>();

        // Turns edition download broadcasts into a "timeline" update for the page. For example,
        // downloading true and progress 0.5 give {"editionId":…, "progress":0.5,
        // "state":"downloading"}. The update is skipped when there is no web view yet.
        localActions.put(AppBroadcastReceiver.Action.EditionUpdate, data -> {
            if (webView != null) {
                boolean downloading = data.getBoolean("downloading");
                double progress = data.getDouble("progress");
                String editionId = data.getString("editionId");
                String downloadError = data.getString("downloadError");

                JSONObject jsonData = new JSONObject();

                JSONUtils.put(jsonData, "editionId", editionId);

                JSONUtils.put(jsonData, "progress", progress);

                JSONUtils.put(jsonData, "state", (downloading ? "downloading" : "idle"));

                // An error key is added only for a non-empty error. While the device is offline,
                // the localised not-online message replaces the original text.
                if (!TextUtils.isEmpty(downloadError)) {
                    JSONUtils.put(jsonData, "downloadError", App.getDevice().isConnected() ? downloadError : StringUtils.getLocalisableString(R.string.not_online_message));
                }

                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timeline", jsonData.toString()), null);
            }
        });
        // Forwards the written key so the page can re-read that keystore entry.
        localActions.put(AppBroadcastReceiver.Action.KeyStoreWritten, data -> PugpigBridgeService.postKeystoreUpdate(webView, data.getString("Key")));
        localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), localActions);

        // The listener is keyed by this fragment's hashCode, and onDestroy removes it with that
        // same key. Both auth statuses are refreshed on every change.
        App.getAuth().addOnAuthChanged(hashCode(), event -> {
            if (webView != null) {
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {

        // Nulling the field keeps a later call from unregistering the receiver again.
        if(localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }

        // Detach the web view from its parent before destroying it
        if(webView != null) {
            // The view is removed from its parent before destroy() so the layout does not keep
            // holding a destroyed web view.
            ViewParent parent = webView.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }

        App.getAuth().removeOnAuthChanged(hashCode());

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This branch is taken when the fragment's view is recreated, for example when it comes
        // back from the back stack. The existing web view is reused, and only the timelines are
        // refreshed.
        if(viewGroup != null) {
            // Ensure the storefront is up to date
            revalidateStorefront();

            return viewGroup;
        }

        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_storefront, container, false);
        webView = viewGroup.findViewById(R.id.storefront_webview);

        WebViewHelper.configureWebView(this, webView, "Storefront", false, false);

        StorefrontBridge pugpigBridgeService = new StorefrontBridge();
        // Page scripts reach the bridge under the global name "pugpigBridgeService". The update
        // scripts elsewhere in this class call back into the same name.
        webView.addJavascriptInterface(pugpigBridgeService, "pugpigBridgeService");

        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Font size is injected here and again in onPageCommitVisible, so it applies when
                // content first becomes visible and again once loading ends.
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Link handling is delegated to the shared helper, with navigation tagged as
                // coming from the "Storefront" source.
                return standardShouldOverrideUrlLoading(getActivity(), webView, request, new App.DeepLinkSource("Storefront"));
            }
        });

        // The storefront HTML address goes through the noxyURL rewrite before loading, as do all
        // URLs this class hands to the page.
        webView.loadBoltUrl(App.getURLWriter().noxyURL(App.getBoltStorefrontHtmlUrl()));

        return viewGroup;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause and immediately resume the web view to force a redraw
        if(webView != null) {
            webView.onPause();
            webView.onResume();
        }
    }

    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // Builds the analytics screen path. Tab "news" with filter "sport" gives
            // "/t/news/sport", and empty parts are skipped, so both empty gives "/t". Locale.US
            // keeps formatting independent of the device locale.
            String pathInfo = "/t";
            if (!TextUtils.isEmpty(tabName)) {
                pathInfo +=  String.format(Locale.US,"/%s", tabName);
            }
            if (!TextUtils.isEmpty(filterName)) {
                pathInfo += String.format(Locale.US, "/%s", filterName);
            }
            App.getAnalytics().setScreen(getActivity(), pathInfo, null, null, null, tabName, filterName);
        } else {
            // Force a redraw of the storefront
            if(webView != null) {
                webView.onPause();
                webView.onResume();
            }
        }
    }

    public void scrollToTop() {
        if(webView != null) {
            webView.scrollTo(0, 0);
        }
    }

    public int getScrollYPosition() {
        if(webView != null) {
            return webView.getScrollY();
        }

        // -1 means no web view exists yet, as opposed to a real offset of 0.
        return -1;
    }

    private void revalidateStorefront() {
        if(webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timelines"), null);
        }
    }

    /**
     * Being an inner class, it reads the fragment's params, filterMap, tabName, filterName and
     * webView. Android calls JavascriptInterface methods on a background thread, which is why the
     * UI work below is posted to the main thread.
     */
    protected class StorefrontBridge extends PugpigBridgeService {
        @JavascriptInterface
        public String timelinesInfo() {
            // Working on a clone keeps the added keys out of the stored params, which later calls
            // reuse.
            JSONObject json = JSONUtils.clone(params);
            JSONUtils.put(json, "baseurl", App.getURLWriter().noxyURL(App.getConfig().timeLinesURL.toExternalForm()));

            JSONArray css = json.optJSONArray("css");

            if(css != null) {
                JSONArray absoluteCss = new JSONArray();

                for(int i=0; i < css.length(); i++) {
                    String cssPath = css.optString(i);

                    if(!TextUtils.isEmpty(cssPath)) {
                        // Each non-empty css path is resolved against configBaseUrl and then
                        // rewritten through noxyURL. For example, a relative "styles/a.css"
                        // becomes an absolute URL under the config base. Empty entries are
                        // dropped.
                        URL externalForm = URLUtils.URLWithString(cssPath, App.getConfig().configBaseUrl);

                        absoluteCss.put(App.getURLWriter().noxyURL(externalForm.toExternalForm()));
                    }
                }
                JSONUtils.put(json, "css", absoluteCss);
                // debugLogs is added only inside this branch, so it appears only when params has a
                // css array.
                JSONUtils.put(json, "debugLogs", AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG));
            }

            JSONObject filters = new JSONObject();
            for(String key : filterMap.keySet()) {
                JSONUtils.put(filters, key, filterMap.get(key));
            }

            // Always present, and an empty object when the fragment has no filter.
            JSONUtils.put(json, "filter", filters);

            return json.toString();
        }

        @JavascriptInterface
        public String timelines(String filters) {
            // Converts the page's filter JSON into a string map. Values pass through optString, so
            // non-string values arrive in their string form.
            JSONObject filterJson = JSONUtils.parse(filters);
            Map<String, String> map = new HashMap<>();

            Iterator<String> iter = filterJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                map.put(key,filterJson.optString(key, ""));
            }

            // Only feeds the user is authorised for are considered, and the raw entry of each one
            // matching every filter is returned. If the catalog state is a failure, the page gets
            // an empty array "[]".
            return App.getCatalogFeed().getSynchronousState().filteredByAuthorisedFeeds().fold(
                feedReferences -> {
                    JSONArray timeLinesJSONArray = new JSONArray();

                    for(FeedReference ref : feedReferences)
                    {
                        if (ref.matchesFilter(map)) timeLinesJSONArray.put(ref.rawEntry);
                    }

                    return timeLinesJSONArray.toString();
                },
                failure -> {
                    return "[]";
                }
            );
        }

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String event) {
            // Tags each page event with this fragment's tab and filter names.
            App.getAnalytics().trackSendJSONAnalyticsEvent(event, null, tabName, filterName);
        }

        @Override
        @JavascriptInterface
        public boolean providerAction(String args) {
            // Returns false when the page calls before a web view exists or after none remains.
            return (webView != null) && providerAction(webView, args);
        }

        @Override
        @JavascriptInterface
        public void showToolTip(String json) {
            // Null JSON or a missing web view is ignored. The tooltip is scheduled against this
            // fragment and its web view.
            if (json != null && webView != null) App.runOnMainThread(() -> {
                App.INSTANCE.tooltipManager.scheduleTip(json, StorefrontFragment.this, webView);
            });
        }

        @Override
        @JavascriptInterface
        public void fireToast(String json) {
            // The toast is built entirely from the JSON the page sends.
            if (json != null && webView != null) App.runOnMainThread(() -> {
                App.INSTANCE.toastManager.showToastFromJson(json);
            });
        }
    }
}
