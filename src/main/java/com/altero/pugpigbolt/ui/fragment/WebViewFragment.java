/*
 * Builds and runs a tab screen that hosts a WebView for a configured custom tab, either as a
 * managed page wired to the app's bridge or as an unmanaged page the WebView navigates on its own.
 * The static create and direction methods turn a tab config, and optionally a deep link, into
 * navigation arguments. onCreate reads those arguments and registers keystore, auth or back-press
 * listeners. onCreateView then builds the binding once and loads the page. The binding and args
 * fields are shared by every callback and are nulled in onDestroy, so each callback checks them
 * before use.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.nio.charset.Charset;
import java.util.List;

public class WebViewFragment extends Fragment implements BottomNavDelegate {
    private FragmentWebviewBinding binding;
    private LoadingErrorViewHelper errorViewHelper;
    /**
     * Set by onReceivedError for a failing main-frame load and cleared on the next page commit, so
     * the error view survives only the commit of the page that failed.
     */
    private String lastFailingUrl;
    private WebViewFragmentArgs args;
    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Gives the tab host the destination id and its argument bundle; a tab built this way is
     * always a root, and it is unmanaged only for the unmanaged_webview type.
     */
    public static Pair<Integer, Bundle> create(BoltConfig.CustomTab tab) {
        return new Pair<>(R.id.web_view_fragment,
                new WebViewFragmentArgs.Builder(
                        tab.name, tab.getUrl(), isScrollable(tab))
                        .setIsRoot(true)
                        .setIsUnmanaged(tab.type == BoltConfig.TabType.unmanaged_webview)
                        .build().toBundle());
    }

    /**
     * A URL decoded from the deep link's third path segment takes priority over the configured tab
     * URL. Any query on the deep link then replaces, rather than merges with, the chosen URL's
     * query: a config URL with query a=1 and a deep link query b=2 gives the config URL with only
     * b=2.
     */
    public static NavDirections direction(BoltConfig.CustomTab tab, Uri url, boolean isRoot) {
        // If we have a base64 encoded fallback, decode it
        Uri fallbackUrl = null;
        if (tab.type == BoltConfig.TabType.unmanaged_webview) {
            List<String> pieces = url.getPathSegments();
            // Only a deep link with exactly three path segments carries an encoded URL; two or
            // four segments fall through to the configured URL.
            if (pieces.size() == 3) {
                try {
                    byte[] custom = Base64.decode(pieces.get(2), Base64.DEFAULT);
                    fallbackUrl = Uri.parse(new String(custom, Charset.defaultCharset()));
                } catch (IllegalArgumentException e) {
                    fallbackUrl = null;
                }
            }
        }
        // If no fallback, take the url from config
        if (fallbackUrl == null) {
            fallbackUrl = Uri.parse(tab.getUrl());
        }

        // Now apply any query params given in deep link
        String query = url.getEncodedQuery();
        if (!TextUtils.isEmpty(query)) {
            fallbackUrl = fallbackUrl.buildUpon()
                    .encodedQuery(query)
                    .build();
        }
        return WebViewFragmentDirections.actionGlobalWebView(tab.name, fallbackUrl.toString(), isScrollable(tab))
                .setIsRoot(isRoot);
    }

    /**
     * Returns the tab's disable_scrolling parameter, or true when the parameter is absent; create
     * and direction both pass this value as the third argument.
     */
    private static boolean isScrollable(BoltConfig.CustomTab tab) {
        return tab.parameters.optBoolean("disable_scrolling", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is merged over the original arguments, so saved values win on recreation.
        // When arguments exist, their Bundle is changed in place.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            arguments.putAll(savedInstanceState);
        }
        args = WebViewFragmentArgs.fromBundle(arguments);

        if (!args.getIsUnmanaged()) {
            // Managed tabs pass keystore writes on to the page through the bridge. The binding is
            // copied to a local before the null check because onDestroy may null the field.
            localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(),
                    AppBroadcastReceiver.Action.KeyStoreWritten, data -> {
                FragmentWebviewBinding binding = this.binding;
                if (binding == null) {
                    return;
                }

                Bundle bundle = (Bundle) data;
                PugpigBridgeService.postKeystoreUpdate(binding.webview, bundle.getString("Key"));
            });

            // The listener is keyed by hashCode(), and onDestroy removes it with the same key, so
            // the two calls must stay in step.
            App.getAuth().addOnAuthChanged(hashCode(), data -> {
                FragmentWebviewBinding binding = this.binding;
                if (binding == null || args == null) {
                    return;
                }

                binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
                binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);

                // Reload only if the url with injected config params differs from the one currently loaded
                String updated = WebViewHelper.injectConfigQueryParamsForUrl(args.getUrl());
                if (!updated.equals(binding.webview.getUrl())) {
                    binding.webview.loadBoltUrl(updated);
                }
            });
        } else {
            // Unmanaged tabs let the WebView handle back navigation first, then fall back to the activity's
            // dispatcher once the WebView cannot go back any further.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (binding != null && binding.webview.canGoBack()) {
                        binding.webview.goBack();
                    }
                    else {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // Forward "back" to the dispatcher - disable this callback, then redirect,
                            // then immediately re-enable it
                            setEnabled(false);
                            activity.getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                    }
                }
            };
            // Tying the callback to this fragment's lifecycle removes it when the fragment is
            // destroyed.
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding lives until onDestroy, not onDestroyView, so a recreated view reuses the
        // same WebView and its loaded page instead of loading again.
        if (binding == null) {
            onBindView(inflater, container);
        }
        return binding.getRoot();
    }

    private void onBindView(LayoutInflater inflater, ViewGroup container) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);
        binding.setTheme(App.getTheme());
        MaterialToolbarExtKt.setTint(binding.toolbar, App.getTheme().getCustom_web_toolbar_tintColour());
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getCustom_web_toolbar_backgroundColour());
        // An up arrow is shown for non-root screens, and also when args is missing.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), args == null || !args.getIsRoot());
        MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, requireContext());

        // args is used without a null check here; onCreate always sets it before the view is
        // created.
        BoltConfig.CustomTab tab = App.getConfig().tab(args.getName());
        if (tab != null) {
            MaterialToolbarExtKt.setCustomTab(binding.toolbar, tab);

            // Apply the configured title mode unless the toolbar is hidden
            if (!tab.toolbarHidden) {
                BoltTheme.ToolbarTitleMode mode = App.getTheme().tab_toolbar_titleModes.get(tab.name);
                // If not defined, then assume text titles
                mode = mode == null ? BoltTheme.ToolbarTitleMode.text : mode;
                ThemeUtils.applyToolbarTitleMode(
                        mode,
                        binding.toolbarCustomView,
                        binding.toolbar,
                        App.getTheme().getCustom_web_toolbar_logo(),
                        StringUtils.getNamedLocalisableString("screen_title_" + tab.name),
                        App.getTheme().getCustom_web_toolbar_titleFont()
                );
            }
        }

        MaterialToolbarExtKt.applyStatusShimIfNeeded(binding.toolbar, binding.toolbarStatusShim, App.getTheme().getCustom_web_toolbar_backgroundColour());

        // Pad the web content for system bars and display cutouts
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            binding.webContentContainer.setPadding(
                    insets.left,
                    0,
                    insets.right,
                    TabContainerActivity.requiredBottomInset(getActivity(), insets.bottom)
            );
            return windowInsets;
        });

        errorViewHelper = new LoadingErrorViewHelper(binding.webviewError,
                StringUtils.getLocalisableString(R.string.webview_loading_error_title),
                StringUtils.getLocalisableString(R.string.webview_loading_error_retry));
        errorViewHelper.errorView.setBackgroundColor(App.getTheme().getSettings_backgroundColour());
        // Retry reloads whatever the WebView currently holds, which is the page that failed.
        errorViewHelper.retryButton.setOnClickListener(l -> binding.webview.reload());

        final boolean isUnmanaged = args.getIsUnmanaged();
        // Pull-to-refresh is available only on unmanaged tabs, and only when the config allows
        // unmanaged gestures; on every other tab it stays disabled with no listener.
        final boolean swipeEnabled = isUnmanaged && App.getConfig().allowUnmanagedGestures;
        binding.swipeRefresh.setEnabled(swipeEnabled);
        if (swipeEnabled) {
            binding.swipeRefresh.setColorSchemeColors(App.getTheme().getCustom_web_toolbar_tintColour());
            binding.swipeRefresh.setOnRefreshListener(() -> {
                AppUtils.vibrate();
                binding.webview.reload();
            });
            binding.webview.setAttachedSwipeRefreshLayout(binding.swipeRefresh);
        }

        // The fourth argument records whether the tab's own configured URL passes isBridgeSafeUrl.
        WebViewHelper.configureWebView(this, binding.webview, "tab_" + args.getName(),
                WebViewHelper.isBridgeSafeUrl(args.getUrl()), true);
        binding.webview.setWebViewClient(new WebViewHelperClient() {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                // Keep the error visible when the committed page is the one that just failed
                if (!url.equals(lastFailingUrl)) {
                    errorViewHelper.hide();
                }
                lastFailingUrl = null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (binding != null) {
                    // The WebView and its swipe container are revealed, and the progress indicator
                    // hidden, only on the first finished load, because after that the WebView is
                    // already visible.
                    if (binding.webview.getVisibility() != View.VISIBLE) {
                        binding.swipeRefresh.setVisibility(View.VISIBLE);
                        binding.webview.setVisibility(View.VISIBLE);
                        binding.webviewprogress.setVisibility(View.GONE);
                    }

                    if (binding.swipeRefresh.isRefreshing()) {
                        binding.swipeRefresh.setRefreshing(false);
                    }
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from sub-resources such as images or scripts are ignored; only a failed
                // main-frame load shows the error view.
                if (request.isForMainFrame()) {
                    lastFailingUrl = request.getUrl().toString();
                    // Offline failures show the localised not-online message instead of the
                    // WebView's own error description.
                    String errorText = App.getDevice().isConnected()
                            ? error.getDescription().toString() : StringUtils.getLocalisableString(R.string.not_online_message);
                    errorViewHelper.displayError(errorText, true, false);

                    if (binding != null && binding.swipeRefresh.isRefreshing()) {
                        binding.swipeRefresh.setRefreshing(false);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Unmanaged tabs let the WebView load every link itself, so deep-link handling is
                // skipped.
                if (isUnmanaged) {
                    return false;
                }

                return standardShouldOverrideUrlLoading(getActivity(),view, request, new App.DeepLinkSource("Tab"));
            }
        });

        binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(args.getUrl()));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (args != null) {
            // Screen names take the form /t/ plus the tab name, for example /t/news for a tab
            // named news.
            App.getAnalytics().setScreen(getActivity(), "/t/" + args.getName());
        }
    }

    private void scrollToTop() {
        if (binding != null) {
            binding.webview.scrollTo(0,0);
        }
    }

    @Override
    public void onReselected() {
        // An unmanaged tab already scrolled to the top (scrollY 0) reloads its starting URL with
        // fresh config parameters. Managed tabs, and unmanaged tabs scrolled down, only scroll
        // back to the top.
        if (binding != null && args != null && args.getIsUnmanaged() && binding.webview.getScrollY() == 0) {
            // Already at the top, so reload instead
            binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(args.getUrl()));
        }
        else {
            scrollToTop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getCustom_web_toolbar_backgroundColour());

        if (args != null) {
            BoltConfig.CustomTab tab = App.getConfig().tab(args.getName());
            if (tab != null && binding != null) {
                // Tips are shown 500 ms after resume. The binding is checked again inside the
                // runnable because onDestroy may have nulled it during the delay.
                App.runDelayedOnMainThread(() -> {
                    if (binding != null) {
                        MaterialToolbarExtKt.scheduleTips(binding.toolbar, tab, this);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (binding != null) {
            // The refresh listener captures the binding, so it is removed before the binding is
            // dropped.
            binding.swipeRefresh.setOnRefreshListener(null);
        }

        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        App.getAuth().removeOnAuthChanged(hashCode());
        // Nulling binding and args makes any pending delayed or bridge callback return early
        // instead of touching a destroyed view.
        binding = null;
        args = null;
    }
}
