/*
 * Shows the URL from the intent's data in a web view, with the toolbar colours, font, title and
 * analytics screen name all passed as intent extras. onCreate themes the screen and attaches a
 * viewless fragment to host web view setup. It then installs a client that offers links to
 * launchUrl once the view has an original URL, and loads the URL with config query params added.
 * onResume reports the screen name when one is given, and onDestroy detaches and destroys the web
 * view.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityWebContentBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.ThemeUtils;

public class WebContentActivity extends BaseActivity {
    /**
     * Intent extra keys read in onCreate. The three colour extras are ints, and the font extra is
     * a font name resolved through the theme.
     */
    public static final String TITLE = "TITLE";
    public static final String SCREENNAME = "SCREENNAME";
    public static final String THEME_TOOLBARTINT = "THEME_TOOLBARTINT";
    public static final String THEME_TOOLBARFONT = "THEME_TOOLBARFONT";
    public static final String THEME_TOOLBARBACKGROUND = "THEME_TOOLBARBACKGROUND";
    public static final String THEME_BACKGROUND = "THEME_BACKGROUND";
    public static final String SOURCE = "SOURCE";

    /**
     * Null when no SCREENNAME extra was passed; onResume then reports no screen.
     */
    private String analyticsScreenName;

    private String source;

    private ActivityWebContentBinding binding = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_web_content);
        setSupportActionBar(binding.toolbar);

        Uri uri = getIntent().getData();
        String title = getIntent().getStringExtra(TITLE);
        analyticsScreenName = getIntent().getStringExtra(SCREENNAME);

        // Each colour uses the same fallback value when its extra is absent.
        int savedTabTintColour = getIntent().getIntExtra(THEME_TOOLBARTINT, 0x010101);
        int savedTabBackgroundColour = getIntent().getIntExtra(THEME_TOOLBARBACKGROUND, 0x010101);
        int savedTabBackgroundBackgroundColour = getIntent().getIntExtra(THEME_BACKGROUND, 0x010101);
        Typeface savedTabFont = App.getTheme().fontByName(getIntent().getStringExtra(THEME_TOOLBARFONT));

        ThemeUtils.themeStatusBar(getWindow(), savedTabBackgroundColour);
        binding.webviewParent.setBackgroundColor(savedTabBackgroundBackgroundColour);

        ActionBar ab = getSupportActionBar();
        // A missing or empty title gives a plain empty title; otherwise the title is styled with
        // the passed font.
        ab.setTitle(TextUtils.isEmpty(title) ? "" : BoltTheme.styledStringWithFont(title, savedTabFont));
        ab.setDisplayHomeAsUpEnabled(true);

        binding.toolbar.setBackgroundColor(savedTabBackgroundColour);
        binding.toolbar.setTitleTextColor(savedTabTintColour);
        binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), savedTabTintColour));

        // Without a data URI no host fragment, client or load is set up, so the web view stays
        // blank.
        if (uri != null) {
            String urlString = uri.toString();
            // A viewless fragment is added only so configureWebView has a Fragment to work with.
            // commitNow makes sure it is attached before that call.
            Fragment webViewHost = new Fragment();
            getSupportFragmentManager().beginTransaction().add(webViewHost, null).commitNow();
            // Whether the bridge is allowed is decided once, from the starting URL.
            WebViewHelper.configureWebView(webViewHost, binding.webview, analyticsScreenName, WebViewHelper.isBridgeSafeUrl(urlString), false);
            binding.webview.setWebViewClient(new WebViewHelperClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String urlString = request.getUrl().toString();
                    String originalUrl = view.getOriginalUrl();
                    boolean launched = false;
                    // While the view reports no original URL, a request is not offered to
                    // launchUrl, so the web view loads it itself.
                    if (originalUrl != null) {
                        launched = launchUrl(WebContentActivity.this, view, urlString, null);
                        // When launchUrl takes the link, the open is tracked and logged under
                        // "Settings", and returning true stops the web view from loading it.
                        if (launched) {
                            App.getAnalytics().trackExternalLinkOpened(urlString, "Settings", null, null, null, null);
                            App.getLog().i("%s external web open %s", "Settings", urlString);
                        }
                    }
                    return launched;
                }
            });
            // loadBoltUrl receives the URL with config query params injected.
            binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(urlString));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The web view is removed from its parent first, because destroy is meant to be called
        // only after the view has left the view hierarchy.
        ViewParent parent = binding.webview.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(binding.webview);
        }
        binding.webview.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen is reported only when a screen name extra was supplied.
        if (!TextUtils.isEmpty(analyticsScreenName)) {
            App.getAnalytics().setScreen(this, analyticsScreenName, (String) null, null);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as back; returning true marks the event as handled.
        onBackPressed();
        return true;
    }
}
