/*
 * Builds a developer settings screen whose controls read and change app-wide state held by App:
 * admin code and configuration mode, log level, cache, followed items, vouchers, consent and ads.
 * onCreateView inflates the data-bound layout, themes the toolbar and wires every control to its
 * listener in one pass. Each listener then calls App or its services directly when the user taps
 * or types. onDestroyView drops the binding, and onResume re-colours the navigation bar each time
 * the screen returns.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentCustomSettingsBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomSettingsFragment extends Fragment {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private FragmentCustomSettingsBinding binding = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                inflater,
                R.layout.fragment_custom_settings,
                container,
                false
        );

        binding.setTheme(App.getTheme());
        // The status bar is coloured once here, while the navigation bar is coloured in onResume.
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

        NavController navigationController = FragmentKt.findNavController(this);
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, navigationController);
        MaterialToolbarExtKt.setTitle(
                binding.toolbar,
                StringUtils.getLocalisableString(R.string.custom_settings_title),
                App.getTheme().getSettings_toolbar_titleFont()
        );
        binding.toolbar.setNavigationIcon(
                BoltTheme.getTintedDrawable(
                        binding.toolbar.getNavigationIcon(),
                        App.getTheme().getSettings_toolbar_tintColour()
                )
        );
        MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, requireActivity());

        // Pads the options container left, right and bottom by the union of system-bar and
        // display-cutout insets; top stays 0 because the toolbar gets its own edge-to-edge padding
        // above.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (view, insets) -> {
            Insets windowsInset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            binding.customOptionsContainer.setPadding(windowsInset.left, 0, windowsInset.right, windowsInset.bottom);
            return insets;
        });

        String adminModeCode = App.getAdminModeCode();
        boolean canToggle = !TextUtils.isEmpty(adminModeCode);

        // The field is filled before the watcher is added, so this initial text does not reach
        // onTextChanged or write the code back to App.
        binding.adminCodeInput.setText(adminModeCode);
        binding.adminCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is saved at once; there is no separate confirm step.
                App.setAdminModeCode(s.toString());
                boolean canToggle = !TextUtils.isEmpty(s);
                binding.configurationMode.setClickable(canToggle);
                // An empty code turns configuration mode off in both the switch and App, so mode
                // never stays active without a code.
                if (!canToggle) {
                    binding.configurationMode.setChecked(false);
                    App.setConfigurationModeActive(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // unused
            }
        });

        binding.configurationMode.setClickable(canToggle);
        // The switch shows on only when a code exists and App reports the mode active; a stored
        // active flag with an empty code shows off.
        binding.configurationMode.setChecked(canToggle && App.isConfigurationModeActive());
        binding.configurationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Also fires for the setChecked(false) in the text watcher, which writes the same
                // false to App a second time.
                App.setConfigurationModeActive(isChecked);
            }
        });

        AnalyticsDispatcher analytics = App.getAnalytics();
        Push push = analytics != null ? analytics.pushDispatcher : null;
        String pushIdentifier = push != null ? push.getPushIdentifier() : null;
        boolean hasPushIdentifier = !TextUtils.isEmpty(pushIdentifier);

        String buttonTitle = "Copy";

        // The button label reports why copying is unavailable: no push dispatcher gives "No
        // provider", a dispatcher with an empty identifier gives "No identifier", otherwise it
        // reads "Copy" and is enabled.
        if (!hasPushIdentifier) {
            if (push == null) {
                buttonTitle = "No provider";
            }
            else if (TextUtils.isEmpty(pushIdentifier)) {
                buttonTitle = "No identifier";
            }
        }

        binding.pushIdentifierButton.setEnabled(hasPushIdentifier);
        binding.pushIdentifierButton.setText(buttonTitle);
        // Captured as a final copy because the click lambda cannot use the reassigned local.
        final String identifier = pushIdentifier;
        binding.pushIdentifierButton.setOnClickListener((v) -> {
            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Push identifier", identifier);
            try {
                // Setting the clipboard can throw SecurityException; it is caught and shown as a
                // toast instead of crashing.
                clipboard.setPrimaryClip(clip);
            } catch (SecurityException ignored) {
                Toast.makeText(requireContext(), "Unable to access clipboard.", Toast.LENGTH_SHORT).show();
            }
        });

        if (binding.logLevel.getEditText() instanceof MaterialAutoCompleteTextView) {
            MaterialAutoCompleteTextView editText = (MaterialAutoCompleteTextView) binding.logLevel.getEditText();

            // menuItems is built from LogLevel.values() in the same order as allLevels, so a menu
            // position maps straight back to its level: position 0 is the first declared constant.
            List<Log.LogLevel> allLevels = Arrays.asList(Log.LogLevel.values());
            int logLevelIndex = allLevels.indexOf(App.getLog().getUserLogLevel());
            String[] menuItems = Arrays.stream(Log.LogLevel.values()).map(Enum::name).toArray(String[]::new);

            editText.setSimpleItems(menuItems);
            // Passing false sets the shown text without filtering the dropdown.
            editText.setText(menuItems[logLevelIndex], false);
            editText.setOnItemClickListener((parent, view, position, id) -> {
                App.getLog().setUserLogLevel(allLevels.get(position));
            });
        }

        binding.clearFollowing.setText("Clear Following");
        binding.clearFollowing.setOnClickListener(v -> {
            // Removes every key-value entry whose key starts with "/my/", leaving all other keys
            // in place.
            App.INSTANCE.kvStore.removeWhere(key -> key.startsWith("/my/"));
        });

        binding.clearCache.setText(StringUtils.getLocalisableString(R.string.custom_settings_clear_cache));
        binding.clearCache.setOnClickListener(v -> {
            // Cache removal runs on its own thread so the click handler does not block the main
            // thread.
            Thread emptyThread = new Thread("Settings Empty Cache") {
                public void run() {
                    // Asks the cache to remove oldest items down to a size of 0, passing an empty
                    // set as the second argument.
                    App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0, Collections.emptySet());
                }
            };
            emptyThread.start();
        });

        binding.forceBackgroundDownload.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_background_download));
        binding.forceBackgroundDownload.setOnClickListener(v -> BoltWorker.forceBackgroundUpdate());

        if (AppUtils.isDebugMode()) {
            // Holding the clear cache button for five seconds resets the metered paywall
            binding.clearCache.setOnTouchListener(new View.OnTouchListener() {
                // Runs on the main looper so the toast in the delayed runnable is shown on the UI
                // thread.
                private final Handler handler = new Handler(Looper.getMainLooper());

                private final Runnable run = () -> {
                    // Does nothing unless the current paywall manager is metered.
                    if (App.getPaywallManager() instanceof MeteredPaywallManager) {
                        MeteredPaywallManager meteredPaywallManager = (MeteredPaywallManager)App.getPaywallManager();
                        meteredPaywallManager.clearUnlockedPages();

                        String message = "The metered paywall has reset.";
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                        App.getLog().d("CustomSettingsFragment - %s.", message);
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN :
                            // Press starts a 5000 ms timer; releasing before it fires cancels the
                            // reset.
                            handler.postDelayed(run, 5000);
                            break;

                        case MotionEvent.ACTION_UP :
                            handler.removeCallbacks(run);
                            break;
                    }

                    // Returning false leaves the event unconsumed, so a normal tap still reaches
                    // the click listener and clears the cache.
                    return false;
                }
            });
        }

        // Hidden when vouchers are disabled, though its text and listener are still set.
        binding.clearVoucherCodes.setVisibility(App.getAuth().isVouchersEnabled() ? View.VISIBLE : View.GONE);
        binding.clearVoucherCodes.setText("Clear Voucher Codes");
        binding.clearVoucherCodes.setOnClickListener(v -> {
            App.getAuth().clearVouchers();
        });

        boolean hasNotificationPermissions = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        // Without notification permission the button is hidden, but it is still configured below.
        if (!hasNotificationPermissions) {
            binding.testNotification.setVisibility(View.GONE);
        }

        binding.testNotification.setText("Show Test Notification");
        binding.testNotification.setOnClickListener(v -> {
            Context context = requireContext();

            String build = context.getString(R.string.bitrise_build_number);
            // The build line appears only when the build-number resource is non-empty, becoming
            // "Build N" followed by a blank line; otherwise that slot in the format is empty.
            if (!build.isEmpty()) {
                build = "Build " + build + "\n\n";
            }

            // The message joins the app id, version name, version code and build type, the
            // optional build line, the fixed Bolt strings and timeline or storefront version, then
            // the default web view user agent, separated by newlines.
            String message = String.format(
                    Locale.getDefault(),
                    "%s\nVersion: %s (%s) (%s)\n\n%sBolt: %s (%s) (Bolt Timeline: '%s')\n\n%s",
                    App.getAppId().replace(".", "\u2024"), // Not a real full stop
                    context.getString(R.string.app_version_name),
                    context.getResources().getInteger(R.integer.app_version_code),
                    context.getString(R.string.app_build_type),
                    build,
                    "4.13.4",
                    "2dbdf8f9",
                    App.getBoltTimelineOrStorefrontVersion(),
                    WebViewHelper.getDefaultUserAgent()
            );

            // The same text is passed as both body arguments.
            AppUtils.showNotification(requireContext(), 1111, "Version Information", message, message, null);
        });

        binding.forceCrash.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_crash));
        binding.forceCrash.setOnClickListener(v -> {
            // Thrown deliberately on the main thread from the click handler, so it is not caught
            // here and ends the app.
            throw new RuntimeException("Test Crash");
        });

        binding.previewFeaturesButton.setVisibility(View.VISIBLE);
        binding.previewFeaturesButton.setText("Preview Features");
        binding.previewFeaturesButton.setOnClickListener(v -> {
            // Each showcase button appends a fixed path to sourceBaseUrl and opens it as a deep
            // link in the foreground activity.
            App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/preview.html"));
        });


        binding.adShowcaseButton.setVisibility(View.VISIBLE);
        binding.adShowcaseButton.setText("Ad Showcase");
        binding.adShowcaseButton.setOnClickListener(v -> {
            App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/showcase/content.html"));
        });

        // The debug button appears only when an ad provider exists and reports that it can debug.
        if (App.getAdProvider() != null && App.getAdProvider().canDebug()) {
            binding.adDebugModeButton.setVisibility(View.VISIBLE);
            binding.adDebugModeButton.setText("Enable Ad Debugging");
            binding.adDebugModeButton.setOnClickListener(v -> {
                // getContext is checked because a click can arrive after the fragment is detached.
                if (getContext() != null) {
                    App.getAdProvider().debug(getContext());
                }
            });
        }

        binding.consentShowcaseButton.setVisibility(View.VISIBLE);
        binding.consentShowcaseButton.setText("Consent Showcase");
        binding.consentShowcaseButton.setOnClickListener(v -> {
            App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/showcase/consent.html"));
        });

        // The reset button appears only when a consent provider exists.
        if (App.INSTANCE.consentProvider != null) {
            binding.consentResetButton.setVisibility(View.VISIBLE);
            binding.consentResetButton.setText("Reset consent status");
            binding.consentResetButton.setOnClickListener(v -> {
                App.INSTANCE.consentProvider.reset();

                // Set analytics status back to default
                App.getAnalytics().setEnabled(App.getConfig().analyticsTrackingDefault);
            });
        }


        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the binding so the fragment holds no view references after its view is destroyed;
        // listeners that read the field must not run past this point.
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume, so returning from another screen restores this screen's
        // navigation bar colour.
        ThemeUtils.themeNavigationBar(requireActivity().getWindow(), App.getTheme().getSettings_backgroundColour());
    }
}
