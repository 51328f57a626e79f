/*
 * Builds a developer settings screen whose controls read and write app-wide state held by App: an
 * admin access code and a configuration-mode switch tied to it, a push identifier copy button, a
 * log level picker, cache clearing, a forced background update, a version notification and a
 * forced crash. All wiring happens once in onCreate. It inflates the data-bound layout, themes the
 * toolbar, then gives each stateful control its initial value before attaching its listener, so
 * loading the screen writes nothing back. In debug builds, holding the clear-cache button also
 * resets the metered paywall.
 */
package com.altero.pugpigbolt.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomSettingsActivity extends BaseActivity {
    /**
     * Assigned in onCreate from the data-binding inflation, and every listener below reaches its
     * views through it, so it is null only before onCreate runs.
     */
    private ActivityCustomSettingsBinding binding = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialise layout components
        binding = DataBindingUtil.setContentView(this, R.layout.activity_custom_settings);
        binding.setTheme(App.getTheme());

        // Apply theme
        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

        // Set toolbar as the support action bar
        setSupportActionBar(binding.toolbar);

        // Modify the support action bar
        ActionBar actionBar = getSupportActionBar();
        // The title is set only when an action bar exists, and the styled string applies the
        // theme's settings title font.
        if (actionBar != null) actionBar.setTitle(
            BoltTheme.styledStringWithFont(
                StringUtils.getLocalisableString(R.string.custom_settings_title),
                App.getTheme().getSettings_toolbar_titleFont()
            )
        );

        // Theme toolbar navigation icon
        binding.toolbar.setNavigationIcon(
            App.getTheme().getTintedDrawable(
                binding.toolbar.getNavigationIcon(),
                App.getTheme().getSettings_toolbar_tintColour()
            )
        );

        // Configuration Mode
        String adminAccessKey = App.getAdminModeCode();
        boolean adminAccessKeyExists = !TextUtils.isEmpty(adminAccessKey);
        // The stored code is put in the field before the watcher is attached, so this initial
        // setText does not echo back into App.setAdminModeCode.
        binding.adminCodeInput.setText(adminAccessKey);
        binding.adminCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Update the admin mode access key with the updated value
                App.setAdminModeCode(s.toString());

                // Disable the toggle if the entered string is empty
                boolean isNotEmpty = !TextUtils.isEmpty(s);
                // An empty code makes the switch unclickable and forces configuration mode off. If
                // the switch was on, setChecked(false) also fires the checked listener registered
                // below, which makes the same App update. For example, clearing the field while
                // the switch is on leaves it off and inactive.
                binding.configurationMode.setClickable(isNotEmpty);
                if (!isNotEmpty) {
                    binding.configurationMode.setChecked(false);
                    App.setConfigurationModeActive(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Enable the toggle only if the app has a stored non-empty access key
        binding.configurationMode.setClickable(adminAccessKeyExists);

        // Enable/disable the Admin Mode based on this setting
        binding.configurationMode.setChecked(adminAccessKeyExists && App.isConfigurationModeActive());
        // This listener is attached after the initial setChecked, so restoring the saved state
        // does not write it back. After that, every toggle, including the forced uncheck in the
        // text watcher, is persisted through App.setConfigurationModeActive.
        binding.configurationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setConfigurationModeActive(isChecked);
            }
        });

        // Fetch push provider details
        AnalyticsDispatcher analyticsDispatcher = App.getAnalytics();
        // Each step tolerates null, so a missing dispatcher or push dispatcher yields a null
        // identifier rather than an exception.
        Push pushProvider =  (analyticsDispatcher != null) ? analyticsDispatcher.pushDispatcher : null;
        String pushIdentifier = pushProvider != null ? pushProvider.getPushIdentifier() : null;
        boolean pushIdentifierExist = !TextUtils.isEmpty(pushIdentifier);
        // The label shows which link is missing. With an identifier the button reads Copy; with a
        // provider but a null or empty identifier it reads No identifier; with no dispatcher or
        // provider it reads No provider. Only the first case leaves the button enabled.
        String noPushProviderMessage = pushIdentifierExist ? "Copy" : pushProvider != null ? "No identifier" : "No provider";
        binding.pushIdentifierButton.setEnabled(pushIdentifierExist);
        binding.pushIdentifierButton.setText(noPushProviderMessage);
        // The lambda copies the identifier captured when the screen was built; it does not look it
        // up again at click time.
        binding.pushIdentifierButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Push identifier", pushIdentifier);
            // Setting the clip can throw SecurityException, which is caught and reported with a
            // short toast so the screen keeps running.
            try {
                clipboard.setPrimaryClip(clip);
            } catch (SecurityException securityException) {
                Toast.makeText(this,  "Unable to access clipboard.", Toast.LENGTH_SHORT).show();
            }
        });

        // Log Level
        if (binding.logLevel.getEditText() instanceof MaterialAutoCompleteTextView) {
            // The picker is filled only when the logLevel field's edit text is a
            // MaterialAutoCompleteTextView; otherwise the whole block is skipped.
            MaterialAutoCompleteTextView autoCompleteTextView = ((MaterialAutoCompleteTextView) binding.logLevel.getEditText());
            List<Log.LogLevel> logLevels = Arrays.asList(Log.LogLevel.values());
            // Dropdown positions follow enum declaration order, so the current level's index is
            // its position and a clicked position maps straight back through logLevels.get.
            int currentSetting = logLevels
                .indexOf(App.getLog().getUserLogLevel());
            String []logLevelNames = (String [])logLevels
                .stream()
                .map(Enum::name)
                .toArray(String[]::new);
            autoCompleteTextView.setSimpleItems(logLevelNames);
            // Passing false sets the text without filtering, so every level stays listed in the
            // dropdown.
            autoCompleteTextView.setText(logLevelNames[currentSetting], false);
            autoCompleteTextView.setOnItemClickListener((parent, view, position, id) ->
            {
                // Handle the user log level selection change
                App.getLog().setUserLogLevel(logLevels.get(position));
            });
        }

        // Clear offline page cache
        binding.clearCache.setText(StringUtils.getLocalisableString(R.string.custom_settings_clear_cache));
        // The cache trim runs on its own named thread so the click handler returns at once. It
        // passes a limit of 0 and an empty set to the cache.
        binding.clearCache.setOnClickListener(v -> new Thread("Settings Empty Cache") {
            public void run() {
                App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0l, Collections.emptySet());
            }
        }.start());

        // Force a background update of the issue list and content
        binding.forceBackgroundDownload.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_background_download));
        // Delegates to BoltWorker; this screen neither waits for nor reports the outcome.
        binding.forceBackgroundDownload.setOnClickListener(v -> BoltWorker.forceBackgroundUpdate());

        // If running in debug mode setup a button to reset your metered paywall by tapping on clear cache for 5 seconds
        if (AppUtils.isDebugMode()) {
            binding.clearCache.setOnTouchListener(new View.OnTouchListener() {
                // The handler uses the main looper, so the delayed reset and its toast run on the
                // UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable run = () -> {
                    // Clear the metered paywall time tracking
                    if (App.getPaywallManager() instanceof MeteredPaywallManager) {
                        ((MeteredPaywallManager) App.getPaywallManager()).clearUnlockedPages();

                        // Show a Toast to inform the developer that the settings have been reset
                        Toast.makeText(CustomSettingsActivity.this,  "The metered paywall has reset.", Toast.LENGTH_SHORT).show();
                        App.getLog().d("CustomSettingsActivity - %s.","The metered paywall has reset.");
                    }

                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Pressing schedules the reset 5000 ms ahead and releasing cancels it,
                            // so only a hold of at least five seconds fires it. For example, a 3 s
                            // press posts and then removes the runnable, while a 6 s press runs it
                            // at the 5 s mark.
                            handler.postDelayed(run, 5000);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            handler.removeCallbacks(run);
                            break;
                        }
                    }

                    // Returning false leaves the event unconsumed, so the button's own touch and
                    // click handling still receives it.
                    return false;
                }
            });
        }

        // Show a test notification if permission is granted
        if ((ContextCompat.checkSelfPermission(CustomSettingsActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            // If notifications are disabled hide the button
            binding.testNotification.setVisibility(View.GONE);
        }
        // Without notification permission the button is hidden rather than disabled, and its text
        // and listener are still set either way.
        binding.testNotification.setText("Test Notification");
        binding.testNotification.setOnClickListener(v -> {
            String bitriseBuildNumber = this.getString(R.string.bitrise_build_number);
            // An empty build-number resource drops that segment entirely; otherwise it becomes a
            // line such as Build 42 followed by a blank line.
            if (!bitriseBuildNumber.isEmpty()) {
                bitriseBuildNumber = "Build " + bitriseBuildNumber + "\n\n";
            }
            // The body holds the app id, version name, version code, build type, the optional
            // build line, the fixed Bolt version and identifier strings, the timeline or
            // storefront version and the default WebView user agent. Each full stop in the app id
            // is replaced by a look-alike one-dot-leader character.
            String message = String.format(Locale.getDefault(), "%s\nVersion: %s (%s) (%s)\n\n%sBolt: %s (%s) (Bolt Timeline: '%s')\n\n%s",
                App.getAppId().replace(".", "․"),
                this.getString(R.string.app_version_name),
                this.getResources().getInteger(R.integer.app_version_code),
                this.getString(R.string.app_build_type),
                bitriseBuildNumber,
                "3.18.1",
                "f7302fc8",
                App.getBoltTimelineOrStorefrontVersion(),
                WebViewHelper.getDefaultUserAgent()
            );
            // Uses the fixed id 1111 and passes the same message for both text arguments.
            AppUtils.showNotification(this, 1111, "Version Information", message, message, null);
        });

        // Force application crash
        binding.forceCrash.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_crash));
        // Throws on the main thread with no handler, so the exception goes to the default
        // uncaught-exception handling.
        binding.forceCrash.setOnClickListener(v -> { throw new RuntimeException("Test Crash"); });
    }

    /**
     * Adds nothing to the base class. Settings are read only in onCreate, so values changed
     * elsewhere while this screen is paused are not refreshed on return.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
