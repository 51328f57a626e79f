/*
 * Shows the analytics consent step of onboarding as a themed dialog. The toggle starts from the
 * current analytics state; confirming applies the choice, records a toggle event and pops this
 * destination off the navigation back stack. While the shared onboarding view model is still in
 * its AnalyticsConsent state, the Back key is swallowed so the step cannot be skipped. The view
 * model is fetched from the activity in onCreate and told the step is complete in onDetach,
 * however the dialog closes.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentAnalyticsConsentBinding;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel;

/**
 * Displays a modal dialog prompting the user to confirm their consent to analytics.
 */
public class AnalyticsConsentFragment extends BaseDialogFragment {
    /**
     * Scoped to the activity, so this dialog and the rest of the onboarding flow read and update
     * the same state.
     */
    private OnboardingFlowViewModel onboardingFlowViewModel;
    /**
     * Nulled in onDestroyView so the view hierarchy is not held after the view is gone.
     */
    private FragmentAnalyticsConsentBinding binding = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme_Slide);

        onboardingFlowViewModel = new ViewModelProvider(requireActivity()).get(OnboardingFlowViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                inflater, R.layout.fragment_analytics_consent, container, false);

        binding.setTheme(App.getTheme());

        ThemeUtils.themeSwitch(binding.trackingToggle,
                App.getTheme().getAnalytics_consent_toggle_onTint(),
                App.getTheme().getAnalytics_consent_toggle_offTint());

        binding.trackingToggle.setChecked(App.getAnalytics().isEnabled());

        binding.trackingConfirm.setOnClickListener((view) -> {
            AnalyticsDispatcher analytics = App.getAnalytics();

            // The order differs by branch: analytics is enabled before tracking, or tracked before
            // disabling. Either way, the toggle event is sent while analytics is still enabled.
            if (binding.trackingToggle.isChecked()) {
                analytics.setEnabled(true);
                analytics.trackAnalyticsTrackingToggled(true);
            } else {
                analytics.trackAnalyticsTrackingToggled(false);
                analytics.setEnabled(false);
            }

            // Popping the back stack dismisses this dialog destination.
            NavController controller = FragmentKt.findNavController(AnalyticsConsentFragment.this);
            controller.popBackStack();
        });

        binding.analyticsConsentTitle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));

        // Markdown links in the body become spans handled by the system link behaviour, and the
        // movement method below makes them respond to taps.
        binding.analyticsConsentBody.setText(MarkdownLinkParser.spannedStringFromMarkdownString(
                requireContext(),
                StringUtils.getLocalisableString(R.string.analytics_consent_body),
                MarkdownLinkParser.LinkBehaviour.system,
                App.getTheme().getAnalytics_consent_body_linkColour()));
        binding.analyticsConsentBody.setMovementMethod(LinkMovementMethod.getInstance());

        binding.trackingToggle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_switch_label));

        binding.trackingConfirm.setText(StringUtils.getLocalisableString(R.string.analytics_consent_confirm));

        // Prevent performing the default back button action until onboarding has finished.
        Dialog dialog = requireDialog();
        // The dialog already exists here because DialogFragment creates it before onCreateView.
        dialog.setOnKeyListener((DialogInterface dialog1, int keyCode, KeyEvent event) -> {
            // A dialog cancels on the Back key-up, so consuming only ACTION_UP blocks dismissal
            // during this step. In any other state, Back behaves normally.
            if ((keyCode ==  KeyEvent.KEYCODE_BACK) &&
                    (event.getAction() == KeyEvent.ACTION_UP) &&
                    onboardingFlowViewModel.getState().getValue() == OnboardingFlowViewModel.State.AnalyticsConsent) {
                // Back button press is consumed while this onboarding step is active.
                return true;
            } else {
                return false;
            }
        });

        View root = binding.getRoot();

        // Pad out system insets that would otherwise overlap the screen's content.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // System bars and the display cutout are combined, so for example the status bar
            // height becomes top padding. The insets are returned unconsumed for child views.
            Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            root.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            return insets;
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Since this is a DialogFragment, it's displayed on top of an activity, so the
        // dialog's own window system bars are themed here.
        Window window = requireDialog().getWindow();
        // The window can be null when the dialog is not attached, so theming is skipped in that
        // case.
        if (window != null) {
            ThemeUtils.themeSystemBars(
                    window,
                    App.getTheme().getAnalytics_consent_background_colour());
        }

        // Reports this screen to analytics on every resume, not just the first.
        App.getAnalytics().setScreen(requireActivity(), "/AnalyticsTracking");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs on every detach, whether the user confirmed or the dialog went away some other way.
        onboardingFlowViewModel.setComplete(OnboardingFlowViewModel.State.AnalyticsConsent);
    }
}
