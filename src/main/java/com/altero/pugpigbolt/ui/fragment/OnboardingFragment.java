/*
 * Shows one onboarding page chosen by name. It reads the name and two flags from the fragment
 * arguments, with saved state merged over them. For a non-empty name it styles the images,
 * colours, fonts and localised text from the theme and config entries for that name. Its Next,
 * Skip and action buttons forward to the parent OnboardingGroupFragment when there is one. The
 * bottom system-bar inset goes to the dots padding or to the button container, depending on the
 * navigation flag. State tied to the view is built in onCreateView, reused in onResume to tint the
 * dialog's system bars and report the analytics screen, and cleared in onDestroyView.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Locale;

public class OnboardingFragment extends Fragment {

    /**
     * Set in onCreateView and reset to null in onDestroyView, so code that can run after the view
     * is gone must check it, as updateButtons does.
     */
    private FragmentOnboardingBinding binding = null;
    /**
     * Config for the named page; stays null when the name is empty or the config lookup returns
     * null, which leaves the action button unwired and makes updateButtons do nothing.
     */
    private BoltConfig.HelpScreen helpScreen;

    /**
     * Copied from the arguments in onCreateView and read again later by the insets listener to
     * decide which view takes the bottom system-bar inset.
     */
    private boolean isShowingNavigation;
    private boolean isLastScreen;

    /**
     * Analytics path reported in onResume, built from the page name.
     */
    private String analyticsScreenName;
    /**
     * Page background colour, reused in onResume to tint the dialog's system bars; stays 0 when
     * the name is empty.
     */
    private int backgroundColour;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);

        BoltTheme theme = App.getTheme();
        // Starts from an empty bundle so the parser always has something to read; saved-state
        // entries are then merged over the arguments, so a saved key replaces an argument of the
        // same name.
        Bundle args = new Bundle();

        if (getArguments() != null) {
            args = getArguments();
        }

        if (savedInstanceState != null) {
            args.putAll(savedInstanceState);
        }

        // fromBundle throws IllegalArgumentException unless name, isLastScreen and
        // isNavigationVisible are all present and name is non-null, so a fragment with neither
        // arguments nor saved state fails here.
        OnboardingFragmentArgs parser = OnboardingFragmentArgs.fromBundle(args);
        String name = parser.getName();

        this.isShowingNavigation = parser.getIsNavigationVisible();
        this.isLastScreen = parser.getIsLastScreen();

        // With navigation showing, the dots padding is INVISIBLE so it still takes space and later
        // receives the bottom inset, and the spacer is removed; without navigation the reverse
        // holds.
        binding.tabDotsPadding.setVisibility(this.isShowingNavigation ? View.INVISIBLE : View.GONE);
        binding.onboardingButtonspacer.setVisibility(this.isShowingNavigation ? View.GONE : View.VISIBLE);

        // An empty name skips all theming, text and click listeners, leaving only the insets
        // handling and a fallback analytics path.
        if (TextUtils.isEmpty(name)) {
            App.getLog().w("Attempted to show missing help screen");
            analyticsScreenName = "/Onboarding/unknown";
        } else {
            this.helpScreen = App.getConfig().helpScreen(name);
            // For example, name "welcome" gives "/Onboarding/welcome".
            this.analyticsScreenName = String.format(Locale.US, "/Onboarding/%s", name);

            // The background image, the foreground image and the per-page theme are all looked up
            // in the theme maps by the same page name.
            binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(name)));
            binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(name)));

            BoltTheme.HelpScreenTheme helpScreenTheme = theme.help_screen_theme.get(name);

            this.backgroundColour = helpScreenTheme.help_screen_backgroundColour;
            binding.onboardingContainer.setBackgroundColor(backgroundColour);

            binding.onboardingTitle.setTextColor(helpScreenTheme.help_screen_title_font_colour);
            binding.onboardingTitle.setTypeface(helpScreenTheme.getHelp_screen_title_font());
            helpScreenTheme.help_screen_title_fontstyle.apply(binding.onboardingTitle, 26);

            binding.onboardingBody.setTextColor(helpScreenTheme.help_screen_body_font_colour);
            binding.onboardingBody.setTypeface(helpScreenTheme.getHelp_screen_body_font());
            helpScreenTheme.help_screen_body_fontstyle.apply(binding.onboardingBody, 21);

            binding.onboardingActionbutton.setTextColor(helpScreenTheme.help_screen_action_button_tint_colour);
            binding.onboardingActionbutton.setTypeface(helpScreenTheme.getHelp_screen_action_button_font());
            binding.onboardingActionbutton.setBackgroundTintList(ColorStateList.valueOf(helpScreenTheme.help_screen_action_button_background_colour));
            binding.onboardingActionbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_action_button_border_colour));

            binding.onboardingNextbutton.setTextColor(helpScreenTheme.help_screen_next_button_tint_colour);
            binding.onboardingNextbutton.setTypeface(helpScreenTheme.getHelp_screen_next_button_font());
            binding.onboardingNextbutton.setBackgroundTintList(ColorStateList.valueOf(helpScreenTheme.help_screen_next_button_background_colour));
            binding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_next_button_border_colour));

            binding.onboardingSkipbutton.setTextColor(helpScreenTheme.help_screen_skip_button_tint_colour);
            binding.onboardingSkipbutton.setTypeface(helpScreenTheme.getHelp_screen_skip_button_font());
            binding.onboardingSkipbutton.setBackgroundTintList(ColorStateList.valueOf(helpScreenTheme.help_screen_skip_button_background_colour));
            binding.onboardingSkipbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_skip_button_border_colour));

            // The substitution callback from App.getAuth() is shared by the title, body and action
            // text lookups below.
            ICallableWith<String, String> localisationCallback = App.getAuth().productPricingSubstitutions();

            // String keys follow help_screen_<name>_<part>; for name "welcome" the title key is
            // "help_screen_welcome_title", and the looked-up text then passes through the title
            // font style's transform before display.
            binding.onboardingTitle.setText(helpScreenTheme.help_screen_title_fontstyle.transform(
                    StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_title", name), localisationCallback)
            ));

            binding.onboardingBody.setText(helpScreenTheme.help_screen_body_fontstyle.transform(
                    StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_body", name), localisationCallback)
            ));

            // The action button is wired only when the config says the page has an action; its
            // visibility is set separately in updateButtons.
            if (helpScreen != null && helpScreen.hasAction) {
                binding.onboardingActionbutton.setText(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_action", name), localisationCallback));
                // On tap, the event is tracked, the parent is asked to advance first, and only
                // then is the URL from the help_screen_<name>_action_url string opened as a deep
                // link.
                binding.onboardingActionbutton.setOnClickListener(v -> {
                    App.getAnalytics().trackOnboardingActionTapped(name);
                    onPageNext(name);
                    App.handleDeepLink(getContext(), Uri.parse(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_action_url", name))));
                });
            }

            binding.onboardingNextbutton.setOnClickListener(v -> onPageNext(name));
            binding.onboardingSkipbutton.setOnClickListener(v -> onPageSkip(name));

            // Runs after helpScreen is assigned, since updateButtons returns early while it is
            // null.
            updateButtons();
        }

        // Insets cover both system bars and the display cutout; the scrollable section takes left,
        // top and right, and the bottom goes to the dots padding when navigation shows, otherwise
        // to the button container, whose own top padding is kept.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, innerInsets) -> {
            Insets systemBarInsets = innerInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            binding.onboardingScrollableSection.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, 0);

            if (isShowingNavigation) {
                binding.tabDotsPadding.setPadding(0, 0, 0, systemBarInsets.bottom);
            }

            binding.buttonContainer.setPadding(systemBarInsets.left,
                    binding.buttonContainer.getPaddingTop(),
                    systemBarInsets.right,
                    isShowingNavigation ? 0 : systemBarInsets.bottom);

            // Returns the insets unchanged rather than consuming them.
            return innerInsets;
        });

        return binding.getRoot();
    }

    /**
     * Forwards to the parent group fragment; does nothing under any other parent.
     */
    private void onPageNext(String name) {
        Fragment parent = getParentFragment();
        if (parent instanceof OnboardingGroupFragment) {
            ((OnboardingGroupFragment) parent).onPageNext(name);
        }
    }

    private void onPageSkip(String name) {
        Fragment parent = getParentFragment();
        if (parent instanceof OnboardingGroupFragment) {
            ((OnboardingGroupFragment) parent).onPageSkip(name);
        }
    }

    /**
     * Skip shows only when the page allows skipping and is not the last; on the last page Next
     * takes the finished label instead.
     */
    private void updateButtons() {
        // Binding is null once the view has been destroyed
        if (binding != null && helpScreen != null) {
            // Set Visibility for Action Button
            binding.onboardingActionbutton.setVisibility(helpScreen.hasAction ? View.VISIBLE : View.GONE);

            // Skip Visibility
            binding.onboardingSkipbutton.setVisibility(!isLastScreen && helpScreen.hasSkip ? View.VISIBLE : View.GONE);

            // Next & Skip Text
            if (isLastScreen) {
                binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_finished));
            } else {
                binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_next));
                // Skip text is set only here because the skip button is hidden on the last screen.
                binding.onboardingSkipbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_skip));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bar theming is skipped when the parent is not a group fragment or has no dialog.
        OnboardingGroupFragment fragment = (getParentFragment() instanceof OnboardingGroupFragment)
                ? (OnboardingGroupFragment) getParentFragment()
                : null;

        if (null != fragment && null != fragment.getDialog()) {
            // Tints the dialog window's system bars with this page's background colour, so each
            // page recolours them as it resumes.
            ThemeUtils.themeSystemBars(fragment.getDialog().getWindow(), backgroundColour);
        }

        // Reports the page as the current analytics screen on every resume, not only on creation.
        App.getAnalytics().setScreen(getActivity(), this.analyticsScreenName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears everything tied to the destroyed view; onCreateView rebuilds it all from the
        // arguments and saved state.
        this.binding = null;
        this.helpScreen = null;
        this.analyticsScreenName = null;
        this.backgroundColour = 0;
    }
}
