/*
 * Chrome client installed by WebViewHelper on each configured WebView. It forwards page console
 * output to the app log, rate-limited outside debug mode, and patches console.log once. It sends
 * user-initiated new-window requests to deep-link handling through a WebView that is never
 * displayed. For fullscreen video it adds the custom view to the activity's decor view, hides the
 * system bars and unlocks orientation. onShowCustomView saves the original orientation, system bar
 * state and callback, and onHideCustomView restores them; hiding also happens when the WebView is
 * detached from its window.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;

/**
 * Allows insertion of useful behaviour into the chrome client
 */
class WebViewHelperWebChromeClient extends WebChromeClient implements View.OnAttachStateChangeListener {

    /**
     * Optional interface the WebView itself may implement to be told when fullscreen video starts
     * and ends.
     */
    public interface CustomViewListener {

        public void onHideCustomView();

        public void onShowCustomView();
    }

    private final WebView webView;
    private final String name;
    private final Activity activity;
    /**
     * Set once the console.log patch has been injected, so the patch runs once per client.
     */
    private boolean initialised = false;

    private View videoView;
    private int originalOrientation;
    private int originalSystemUiVisibility;
    private CustomViewCallback videoCallback;
    private int originalSystemBarsBehaviour;
    
    

    WebViewHelperWebChromeClient(Activity activity, WebView webView, String name) {
        this.activity = activity;
        this.webView = webView;
        this.name = name == null ? "web" : name;
    }



    /** Outside debug mode, console messages are rate-limited per tick. */
    private final static int perTickConsoleMessageLimit = 50;
    /**
     * These counters are static, so the limit covers every WebView in the process. For example,
     * the 51st message within one 250 ms tick is dropped and a single warning is logged. A tick
     * starts with the first message after the previous tick ends, not on fixed boundaries.
     */
    private final static long tickDurationMs = 250;
    private static int perTickConsoleMessageCount = 0;
    private static long lastTickMs = 0;
    private static boolean isSuppressingMessages = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {

        if (!AppUtils.isDebugMode()) {
            long nowMs = System.currentTimeMillis();
            if (nowMs > lastTickMs + tickDurationMs) {
                lastTickMs = nowMs;
                perTickConsoleMessageCount = 0;
                isSuppressingMessages = false;
            }

            perTickConsoleMessageCount+= 1;

            if (perTickConsoleMessageCount > perTickConsoleMessageLimit) {
                if (!isSuppressingMessages) {
                    isSuppressingMessages = true;
                    App.getLog().w("Console log is rate-limiting!");
                }
                // Returning true marks the message as handled, so WebView does not log it itself.
                return true;
            }
        }

        // Sometimes the WebView does not get onPageStarted calls,
        // and we therefore do not get the updated console log,
        // so we call it here just to be sure
        if (!initialised) {
            initialised = true;
            // Injected from the first logged console message, as a fallback for page loads that
            // never reach onPageStarted.
            webView.evaluateJavascript(fixNativeConsoleLogJavascript(), null);
        }

        if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
            App.getLog().w("%s: Console(%s) %s (Line %s of %s)", name, cm.messageLevel(), cm.message(), cm.lineNumber(), cm.sourceId());
        }
        else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
            App.getLog().w("%s: Console(%s) %s", name, cm.messageLevel(), cm.message());
        }
        else {
            App.getLog().d("%s: Console(%s) %s", name, cm.messageLevel(), cm.message());
        }

        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Handles target="_blank" links opened by a user gesture as deep links
        if (isUserGesture && !isDialog) {
            // This WebView is never shown; it only receives the first navigation of the new
            // window.
            final WebView newReplaceWebView = new WebView(view.getContext());

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newReplaceWebView);
            // Sending the transport message completes the new-window request, and navigation then
            // reaches the client set below.
            resultMsg.sendToTarget();

            newReplaceWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every navigation in the new window goes to deep-link handling, and returning
                    // true stops it from loading there.
                    App.handleDeepLink(activity, request.getUrl(), new App.DeepLinkSource("WebViewBlank"));
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public void onHideCustomView() {
        // Returns at once when no video is showing, since instanceof is false for null; this makes
        // repeated calls, such as one after detach, do nothing.
        if (!(videoView instanceof View)) {
            return;
        }

        if (webView instanceof CustomViewListener) {
            ((CustomViewListener)webView).onHideCustomView();
        }

        webView.removeOnAttachStateChangeListener(this);

        ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();

        decor.removeView(videoView);
        videoView = null;

        webView.onPause();
        webView.onResume();

        activity.setRequestedOrientation(originalOrientation);

        // Tells WebView the fullscreen view is gone; the callback and videoView are cleared, so a
        // second hide returns early.
        videoCallback.onCustomViewHidden();

        videoCallback = null;

        WindowInsetsControllerCompat windowController = ViewCompat.getWindowInsetsController(decor);
        if (windowController != null) {
            // Restore the original system bar behaviour
            windowController.setSystemBarsBehavior(originalSystemBarsBehaviour);
            windowController.show(WindowInsetsCompat.Type.systemBars());
        } else {
            decor.setSystemUiVisibility(originalSystemUiVisibility);
        }
    }



    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (webView instanceof CustomViewListener) {
            ((CustomViewListener)webView).onShowCustomView();
        }

        // A show request while a video is already up dismisses the current video instead of
        // showing the new one; the listener has already been told of a show.
        if (videoView instanceof View) {
            // Already in custom view
            onHideCustomView();

            return;
        }

        ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();

        videoView = view;

        // Saved here so onHideCustomView can restore it.
        originalOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        videoCallback = callback;

        decor.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );

        int black = activity.getResources().getColor(R.color.video_background);
        videoView.setBackgroundColor(black);

        // If the WebView leaves its window while fullscreen, onViewDetachedFromWindow hides the
        // video, so the decor view does not keep it.
        webView.addOnAttachStateChangeListener(this);

        WindowInsetsControllerCompat windowController = ViewCompat.getWindowInsetsController(decor);
        if (windowController != null) {
            // The current behaviour is saved before being changed, so onHideCustomView can restore
            // it.
            originalSystemBarsBehaviour = windowController.getSystemBarsBehavior();
            windowController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowController.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            // Fallback used when no insets controller is found: the old flags are saved, then
            // immersive fullscreen flags are set.
            originalSystemUiVisibility = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Wraps console.log so all arguments arrive as one JSON string of the arguments object; for
     * example, console.log("a",1) logs {"0":"a","1":1}.
     */
    private String fixNativeConsoleLogJavascript() {
        // Makes console.log print its arguments as JSON
        return "(function(){var o=console.log;console.log=function(){o.call(console,JSON.stringify(arguments));}})();";
    }

    @Override
    public void onViewAttachedToWindow(View v) {}

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Leaving the window ends any fullscreen video.
        onHideCustomView();
    }
}
