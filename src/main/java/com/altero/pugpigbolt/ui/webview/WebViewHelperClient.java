/*
 * Sends main-frame navigation that the user starts through App.handleDeepLink, by way of
 * standardShouldOverrideUrlLoading and launchUrl. Both error callbacks feed one overridable hook,
 * onWebViewReceivedError, whose default does nothing, so subclasses react to network and HTTP
 * failures in one place.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

/**
 * WebViewClient of the app's web views: hands links to the app's deep-link handling and reports
 * load errors, network and HTTP alike, through onWebViewReceivedError.
 */
public class WebViewHelperClient extends WebViewClient {

    /**
     * Opens url in the app or outside it; true when the web view should not load it itself.
     */
    public static boolean launchUrl(Activity activity, @Nullable WebView webView, String url, App.DeepLinkSource source) {
        return App.handleDeepLink(activity, Uri.parse(url), source);
    }

    /**
     * Main-frame links the user follows go to launchUrl; redirects, sub-frames, and pages whose
     * fragment has no activity are loaded by the web view.
     */
    protected static boolean standardShouldOverrideUrlLoading(@Nullable Activity activity, WebView view, WebResourceRequest request, App.DeepLinkSource source) {
        // Returning false lets the web view load the page itself, so server redirects, iframes and
        // loads with no activity never leave it.
        if (activity == null || !request.isForMainFrame() || request.isRedirect()) {
            return false;
        }
        return launchUrl(activity, view, request.getUrl().toString(), source);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This callback also fires for failed sub-resources such as images, not only the page
        // itself; failingUrl tells them apart.
        super.onReceivedError(view, request, error);
        onWebViewReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only responses with status 400 or above arrive here, and the reason phrase can be empty,
        // for example over HTTP/2.
        onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
    }

    /**
     * errorCode is an HTTP status (e.g. 404) or a negative WebViewClient ERROR_ code.
     */
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
