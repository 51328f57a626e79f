/*
 * Shows the screen where the user allows or refuses analytics. The toggle starts at the
 * dispatcher's current enabled state. Confirm applies the choice, tracks the toggle event and
 * closes the screen. finish records in UserDefaults that the screen was shown, which hasShown
 * reads back. When requireResponse is set from the intent extras or saved state, back and up
 * navigation are blocked, so confirm is the only way out.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBinding;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

public class AnalyticsConsentActivity extends BaseActivity {
    public static final int RESULTCODE = 0x1101;
    public static final String EXTRA_REQUIRE_RESPONSE = "REQUIRE_RESPONSE";
    /**
     * Key in UserDefaults for the flag that finish sets and hasShown reads.
     */
    private static final String HAS_SHOWN_ANALYTICS_CONSENT_SCREEN = "HAS_SHOWN_TRACKING_SCREEN";

    protected ActivityAnalyticsConsentBinding binding = null;
    private boolean requireResponse = false;

    public static boolean hasShown() {
        UserDefaults userDefaults = new UserDefaults();
        return userDefaults.boolForKey(HAS_SHOWN_ANALYTICS_CONSENT_SCREEN);
    }

    @Override
    public void finish() {
        // The flag is stored on every finish, including a back press when no response is required,
        // so leaving without confirming still counts as shown.
        super.finish();
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(true, HAS_SHOWN_ANALYTICS_CONSENT_SCREEN);
        userDefaults.synchronize();
    }

    @Override
    public void onBackPressed() {
        if (requireResponse) {
            // Do not allow exit without selecting toggle and pressing confirm button
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent extras, so requireResponse survives
        // recreation; onSaveInstanceState writes it under the same key.
        if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            requireResponse = savedInstanceState.getBoolean(EXTRA_REQUIRE_RESPONSE, false);
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_analytics_consent);
        binding.setTheme(App.getTheme());

        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getAnalytics_consent_background_colour());
        ThemeUtils.themeSwitch(binding.trackingToggle, App.getTheme().getAnalytics_consent_toggle_onTint(), null);

        // The toggle shows the current setting, not a default, so confirming without touching it
        // keeps the existing choice.
        binding.trackingToggle.setChecked(App.getAnalytics().isEnabled());

        binding.trackingConfirm.setOnClickListener(view -> {
            final AnalyticsDispatcher analyticsDispatcher = App.getAnalytics();
            if (binding.trackingToggle.isChecked()) {
                analyticsDispatcher.setEnabled(true);
                analyticsDispatcher.trackAnalyticsTrackingToggled(true);
            } else {
                // Enable briefly so the opt-out event itself is still tracked
                analyticsDispatcher.setEnabled(true);
                analyticsDispatcher.trackAnalyticsTrackingToggled(false);
                // Disabling comes only after the toggle event is tracked, because tracking is off
                // once this call runs.
                analyticsDispatcher.setEnabled(false);
            }
            this.finish();
        });

        binding.analyticsConsentTitle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));
        // The body text is markdown whose links are turned into spans in the theme's link colour.
        binding.analyticsConsentBody.setText(MarkdownLinkParser.spannedStringFromMarkdownString(
                this,
                StringUtils.getLocalisableString(R.string.analytics_consent_body),
                MarkdownLinkParser.LinkBehaviour.system,
                App.getTheme().getAnalytics_consent_body_linkColour()));
        // Without a LinkMovementMethod the link spans would not respond to taps.
        binding.analyticsConsentBody.setMovementMethod(LinkMovementMethod.getInstance());

        binding.trackingToggle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_switch_label));
        binding.trackingConfirm.setText(StringUtils.getLocalisableString(R.string.analytics_consent_confirm));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_REQUIRE_RESPONSE, requireResponse);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false keeps the screen open instead of navigating up.
        if (requireResponse) {
            // Do not allow exiting via Home button
            return false;
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen under the fixed path "/AnalyticsTracking" each time it resumes.
        App.getAnalytics().setScreen(this, "/AnalyticsTracking", (String) null, null);
    }
}
