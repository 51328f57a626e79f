/*
 * Shows one web page under a themed toolbar, configured from navigation arguments merged with any
 * saved state. onCreateView styles the toolbar, sets up the WebView and its client, and loads the
 * target URL. It also registers a keystore broadcast listener and an auth listener, and both push
 * bridge update scripts into the page. onResume reports the screen to analytics, themes the system
 * bars and forwards changes in push-notification status to the page. onDestroyView removes both
 * listeners, detaches and destroys the WebView and nulls the binding, which both listener
 * callbacks check before use.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.FragmentWebContentBinding;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

public class WebContentFragment extends Fragment {
    /**
     * Both colours are kept in fields because onResume reuses them to theme the status and
     * navigation bars; they stay 0 until onCreateView reads the arguments.
     */
    private int toolbarBackgroundColor = 0;
    private int backgroundColor = 0;
    private String analyticsScreenName;
    private FragmentWebContentBinding binding = null;
    /**
     * Null means no status has been recorded yet, so the first onResume only stores the value and
     * does not notify the page.
     */
    private Boolean pushNotificationEnabled = null;
    /**
     * Holds the URL of the last failed main-frame load, so that the page's own commit after that
     * failure does not hide the error view.
     */
    private String lastFailingUrl;
    private LoadingErrorViewHelper errorViewHelper;

    private AppBroadcastReceiver localBroadcastReceiver;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_web_content, container, false);

        // When saved state exists it is copied over the arguments, so any saved key replaces the
        // argument with the same key; a non-null arguments bundle is changed in place.
        final Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }

        WebContentFragmentArgs fragmentArgs = WebContentFragmentArgs.fromBundle(bundle);

        analyticsScreenName = fragmentArgs.getAnalyticsScreenName();
        String source = fragmentArgs.getSource();
        Uri targetUri = Uri.parse(fragmentArgs.getTargetUri());

        String title = fragmentArgs.getTitle();
        int toolbarTintColour = fragmentArgs.getToolbarTintColour();

        toolbarBackgroundColor = fragmentArgs.getToolbarBackgroundColour();
        backgroundColor = fragmentArgs.getBackgroundColour();
        String toolbarFontName = fragmentArgs.getToolbarFont();
        Typeface typeface = App.getTheme().fontByName(toolbarFontName);
        boolean isUnmanaged = fragmentArgs.getIsUnmanaged();
        MaterialToolbarExtKt.setTitle(binding.toolbar, title, typeface);
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));
        MaterialToolbarExtKt.setTint(binding.toolbar, toolbarTintColour);
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, toolbarBackgroundColor);

        // Without an activity, the toolbar padding, WebView setup, page load and insets listener
        // are all skipped, but the auth listener below is still added.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, activity);
        }

        binding.webviewParent.setBackgroundColor(backgroundColor);

        errorViewHelper = new LoadingErrorViewHelper(binding.webContentError,
                StringUtils.getLocalisableString(R.string.webview_loading_error_title),
                StringUtils.getLocalisableString(R.string.webview_loading_error_retry));
        // Retry reloads the current page; onPageCommitVisible hides the error view again once a
        // different URL commits.
        errorViewHelper.retryButton.setOnClickListener(v -> binding.webview.reload());

        if (activity != null) {
            // Unmanaged content gets no keystore updates, no bridge and no link interception.
            if (!isUnmanaged) {
                localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.KeyStoreWritten, intent -> {
                    if (binding != null) {
                        // The payload is cast to a Bundle and the changed key is read under "Key".
                        final String key = ((Bundle)intent).getString("Key");
                        PugpigBridgeService.postKeystoreUpdate(binding.webview, key);
                    }
                });
            }
            final String uri = targetUri.toString();
            // The bridge is enabled only for managed content whose URL passes isBridgeSafeUrl.
            WebViewHelper.configureWebView(this, binding.webview, analyticsScreenName,
                    !isUnmanaged && WebViewHelper.isBridgeSafeUrl(uri), false);

            binding.webview.setWebViewClient(new WebViewHelperClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false lets the WebView load the link itself.
                    if (isUnmanaged) return false;
                    return standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource(source));
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    // Example: a load of A fails, so lastFailingUrl is A; when A then commits, the
                    // error stays visible, but a commit of B hides it. In both cases the field is
                    // cleared, so a later successful commit of A hides the error.
                    if (!url.equals(lastFailingUrl)) {
                        errorViewHelper.hide();
                    }
                    lastFailingUrl = null;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Errors from subresources are ignored; only a failed main-frame load shows
                    // the error view.
                    if (request.isForMainFrame()) {
                        lastFailingUrl = request.getUrl().toString();
                        // When the device is offline, a localised not-online message is shown
                        // instead of the WebView's error description.
                        String errStr = App.getDevice().isConnected() ? error.getDescription().toString() :
                                StringUtils.getLocalisableString(R.string.not_online_message);
                        errorViewHelper.displayError(errStr, true);
                    }
                }
            });

            // Configuration query parameters are added to the URL before the page is loaded.
            binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(uri));
            ViewCompat.setOnApplyWindowInsetsListener(binding.webcontainer, (v, insets) -> {
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                int bottomHeight = inset.bottom;
                // Top padding stays 0 because the toolbar handles the top edge, while
                // TabContainerActivity chooses the bottom padding from the bars' bottom inset; the
                // insets are returned unconsumed.
                binding.webcontainer.setPadding(inset.left, 0, inset.right, TabContainerActivity.requiredBottomInset(getActivity(), bottomHeight));
                return insets;
            });
        }

        // Keyed by hashCode so that onDestroyView can remove it with the same key; the callback
        // returns early once the view has been destroyed.
        App.getAuth().addOnAuthChanged(this.hashCode(), currentEntitlement -> {
            if (binding == null) return;
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        });

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics and bar theming happen only when a screen name is set.
        if (getActivity() != null && !TextUtils.isEmpty(analyticsScreenName)) {
            App.getAnalytics().setScreen(getActivity(), analyticsScreenName);
            ThemeUtils.themeStatusBar(getActivity().getWindow(), toolbarBackgroundColor);
            // The navigation bar takes the page background colour only when the tab bar is hidden.
            if (!TabContainerActivity.isTabBarVisible(getActivity())) {
                ThemeUtils.themeNavigationBar(
                        getActivity().getWindow(),
                        backgroundColor,
                        true);
            }
        }

        Boolean pushChanged = PugpigBridgeService.remoteNotificationStatus();
        // Example: null to true only stores true; true to false runs the update script and stores
        // false; an unchanged value does nothing.
        if (pushNotificationEnabled == null || pushNotificationEnabled.booleanValue() != pushChanged.booleanValue()) {
            if ( pushNotificationEnabled != null) {
                binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("remoteNotificationStatus"), null);
            }
            pushNotificationEnabled = pushChanged;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }

        // The binding is read into a local before the field is set to null.
        FragmentWebContentBinding b = binding;

        if (b != null) {
            // The WebView is removed from its parent before being destroyed.
            ViewParent webViewParent = b.webview.getParent();
            if (webViewParent instanceof ViewGroup) {
                ((ViewGroup) webViewParent).removeView(binding.webview);
            }
            b.webview.destroy();
            binding = null;
        }

        analyticsScreenName = null;

        // Uses the same hashCode key that onCreateView registered with.
        App.getAuth().removeOnAuthChanged(this.hashCode());
    }


}
