/*
 * Shows one timeline set's options as a column of toggle buttons, either as a page inside an
 * onboarding pager or as a standalone screen with its own toolbar. onCreate builds the navigation
 * arguments, and onCreateView looks the set up in the app config, themes the layout, adds one
 * button per option and wires inset padding. Button clicks rebuild the shared selectedSet. onPause
 * writes that set back to the timeline set and refreshes the catalog feed only when it changed.
 * onResume colours the system bars of the parent dialog's window and records the analytics screen.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentFeedSelectBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class FeedSelectFragment extends Fragment
{
    /**
     * Built in onCreate and read again in onCreateView and onResume for the set name and the
     * onboarding flags.
     */
    private FeedSelectDialogFragmentArgs args;
    /**
     * Stays null when the config has no set of the given name; the option buttons and the
     * write-back in onPause are then skipped.
     */
    private BoltConfig.TimelineSet timelineSet = null;

    /**
     * Raw option ids currently selected. It is replaced with a copy of the stored selection when
     * the buttons are built, rebuilt on every click and compared with the stored selection in
     * onPause.
     */
    private HashSet<String> selectedSet = new HashSet<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to an empty Bundle so putAll below always has a target; when arguments exist,
        // the fragment's own arguments bundle is the one modified.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        // restore arguments from saved state
        if (savedInstanceState != null) {
            // Saved keys replace argument keys of the same name, so restored values win over the
            // originals.
            arguments.putAll(savedInstanceState);
        }

        args = FeedSelectDialogFragmentArgs.fromBundle(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();

        String set = args.getSet();
        boolean isLastOnboarding = args.getIsLastOnboarding();
        boolean isOnboarding = args.getIsOnboarding();
        boolean isOnboardingNavigationVisible = args.getIsOnboardingNavigationVisible();

        timelineSet = App.getConfig().timelineSets.get(set);

        // Leaves the screen for an unknown set but still builds and returns a view; the null check
        // before the option loop keeps that view free of buttons.
        if (timelineSet == null && activity != null) {
            FragmentKt.findNavController(this).popBackStack();
        }

        FragmentFeedSelectBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_feed_select, container, false);
        BoltTheme theme = App.getTheme();
        binding.setTheme(theme);

        // Toolbar
        if (!isOnboarding) {
            MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));

            if (activity != null) {
                MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, activity);
            }

            binding.toolbar.setVisibility(View.VISIBLE);
            binding.onboarding.tabDotsPadding.setVisibility(View.GONE);
        }

        // General
        binding.onboarding.onboardingContainer.setBackgroundColor(theme.getTimeline_set_backgroundColour());
        // Both theme image maps are keyed by the set name, the same key used for the config
        // lookup.
        binding.onboarding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(set)));
        binding.onboarding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(set)));

        // Title
        binding.onboarding.onboardingTitle.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_title", set)));
        // The title text above comes from the key built from the set name, e.g. set "news" gives
        // "timeline_set_news_title".
        binding.onboarding.onboardingTitle.setTextColor(theme.getTimeline_set_title_font_colour());
        binding.onboarding.onboardingTitle.setTypeface(theme.getTimeline_set_title_font());
        theme.getTimeline_set_title_fontstyle().apply(binding.onboarding.onboardingTitle, 26);

        // Body
        binding.onboarding.onboardingBody.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_body", set)));
        binding.onboarding.onboardingBody.setTextColor(theme.getTimeline_set_body_font_colour());
        binding.onboarding.onboardingBody.setTypeface(theme.getTimeline_set_body_font());
        theme.getTimeline_set_body_fontstyle().apply(binding.onboarding.onboardingBody, 21);

        // Action Button
        binding.onboarding.onboardingActionbutton.setVisibility(View.GONE);

        // Next Button
        binding.onboarding.onboardingNextbutton.setText(StringUtils.getNamedLocalisableString(isOnboarding ? (isLastOnboarding ? "help_screens_finished" : "help_screens_next" ): String.format(Locale.US, "timeline_set_%s_confirm", set)));
        // The label set just above picks "help_screens_finished" on the last onboarding page,
        // "help_screens_next" on other onboarding pages, and "timeline_set_<set>_confirm" outside
        // onboarding.
        binding.onboarding.onboardingNextbutton.setTextColor(theme.getTimeline_set_confirm_button_font_colour());
        binding.onboarding.onboardingNextbutton.setBackgroundColor(theme.getTimeline_set_confirm_button_backgroundColour());
        binding.onboarding.onboardingNextbutton.setTypeface(theme.getTimeline_set_confirm_button_font());
        binding.onboarding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(theme.getTimeline_set_confirm_button_border_colour()));

        // Skip Button
        binding.onboarding.onboardingSkipbutton.setVisibility(View.GONE);

        if (activity != null) {
            // In onboarding, the set name goes to the parent pager's onPageNext, and nothing
            // happens if the parent is another type. Otherwise the screen is popped, and onPause
            // then saves any changed selection.
            binding.onboarding.onboardingNextbutton.setOnClickListener((v) -> {
                if (isOnboarding) {
                    Fragment parentFragment = getParentFragment();

                    if (parentFragment instanceof OnboardingGroupFragment) {
                        ((OnboardingGroupFragment)parentFragment).onPageNext(set);
                    }
                }
                else {
                    FragmentKt.findNavController(this).popBackStack();
                }
            });
        }


        Context context = getContext();

        if (context != null && timelineSet != null) {
            final int buttonMargin = Display.dpToPixels(8);
            final int buttonPadding = Display.dpToPixels(20);

            // Index 0 matches an unselected view and index 1 a selected one. Every colour array
            // below uses the same order, so states[i] pairs with colours[i] in each ColorStateList
            // and in the icon drawables.
            int[][] states = {{-android.R.attr.state_selected}, {android.R.attr.state_selected}};
            int[] backgroundColours = {theme.getTimeline_set_option_button_backgroundColour(),
                           theme.getTimeline_set_option_button_selected_backgroundColour()};
            int[] textColours = {theme.getTimeline_set_option_button_font_colour(),
                                 theme.getTimeline_set_option_button_selected_font_colour()};
            int[] borderColours = {theme.getTimeline_set_option_button_border_colour(),
                                   theme.getTimeline_set_option_button_selected_border_colour()};

            // Seeds the buttons from the stored selection, so reopening the screen shows earlier
            // choices.
            selectedSet = new HashSet<>(timelineSet.getSelected());

            // An explicit iterator is used so hasNext can tell whether the current option is the
            // last. With three options the bottom margins are 8, 8 and 0 dp.
            Iterator<String> optionIterator = timelineSet.options.iterator();

            while (optionIterator.hasNext()) {
                String option = optionIterator.next();

                MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, optionIterator.hasNext() ? buttonMargin : 0);

                button.setLayoutParams(layoutParams);

                // Text Style
                button.setAllCaps(false);

                button.setCornerRadius(Display.dpToPixels(12));
                button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                // The tag holds the raw option id. The click handler reads tags back to rebuild
                // selectedSet, and the visible text may differ from it.
                button.setTag(option);
                // For example, set "news" with option "sport" reads the key
                // "timeline_set_news_option_sport".
                button.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_option_%s", set, option)));

                button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

                button.setTypeface(theme.getTimeline_set_option_button_font());
                button.setTextColor(new ColorStateList(states, textColours));
                button.setTextSize(18.0f);

                // Background
                button.setBackgroundTintList(new ColorStateList(states, backgroundColours));

                // Border
                button.setStrokeColor(new ColorStateList(states, borderColours));

                // Minimum Height
                button.setMinimumHeight(Display.dpToPixels(68));

                // Icon
                GradientDrawable checkboxDefault = new GradientDrawable();

                // A hand-drawn oval serves as the checkbox. The selected oval uses a 4 dp stroke
                // and the unselected one a 2 dp stroke, with fill and stroke taken from the
                // matching background and text colours.
                checkboxDefault.setShape(GradientDrawable.OVAL);
                checkboxDefault.setColor(backgroundColours[0]);
                checkboxDefault.setStroke(Display.dpToPixels(2), textColours[0]);
                checkboxDefault.setSize(Display.dpToPixels(20), Display.dpToPixels(20));

                GradientDrawable checkboxSelected = new GradientDrawable();

                checkboxSelected.setShape(GradientDrawable.OVAL);
                checkboxSelected.setColor(backgroundColours[1]);
                checkboxSelected.setStroke(Display.dpToPixels(4), textColours[1]);
                checkboxSelected.setSize(Display.dpToPixels(20), Display.dpToPixels(20));

                StateListDrawable checkbox = new StateListDrawable();

                checkbox.addState(states[0], checkboxDefault);
                checkbox.addState(states[1], checkboxSelected);

                button.setIcon(checkbox); // StateListDrawable
                button.setIconSize(Display.dpToPixels(20));
                button.setIconGravity(MaterialButton.ICON_GRAVITY_END);
                // With no tint, the state drawables keep their own fill and stroke colours.
                button.setIconTint(null);

                // Analytics runs on every click, including a deselect. The handler then rebuilds
                // selectedSet from all sibling buttons. In single mode only the clicked button
                // ends up selected, even if it was already selected. In multiple mode the clicked
                // button toggles and the others keep their state, e.g. with A selected, clicking B
                // gives {A, B} and clicking A again gives {B}.
                button.setOnClickListener((v) -> {
                    onOptionSelected((String)v.getTag());

                    selectedSet.clear();

                    // Relies on every option button being a direct child of optionContainer, which
                    // the addView below ensures.
                    LinearLayout linearLayout = (LinearLayout)v.getParent();

                    for (int child = 0; child < linearLayout.getChildCount(); child++) {
                        View childView = linearLayout.getChildAt(child);
                        boolean shouldSelectChild;

                        if (timelineSet.selectionType == BoltConfig.TimelineSet.SelectionType.single) {
                            shouldSelectChild = v == childView;
                        }
                        else {
                            shouldSelectChild = v == childView ? !childView.isSelected() : childView.isSelected();
                        }

                        childView.setSelected(shouldSelectChild);

                        if (shouldSelectChild) {
                            selectedSet.add((String)childView.getTag());
                        }
                    }
                });

                // Sets the initial look from the seeded selection; later changes come only from
                // the click handler.
                button.setSelected(selectedSet.contains(option));

                binding.onboarding.optionContainer.addView(button);
            }
        }

        // Insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, windowInsets) -> {
            // Combines system bars and display cutout so padding clears both.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            // The top inset applies only in onboarding; otherwise the visible toolbar, already
            // given edge-to-edge padding, sits at the top.
            binding.onboarding.onboardingScrollableSection.setPadding(insets.left, isOnboarding ? insets.top : 0, insets.right, 0);

            // The bottom inset goes to exactly one place: the tab dots spacer when onboarding
            // navigation shows, otherwise the button container.
            if (isOnboardingNavigationVisible) {
                binding.onboarding.tabDotsPadding.setPadding(0, 0, 0, insets.bottom);
            }

            binding.onboarding.buttonContainer.setPadding(insets.left, binding.onboarding.buttonContainer.getPaddingTop(), insets.right, isOnboardingNavigationVisible ? 0 : insets.bottom);

            // The insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });

        return binding.getRoot();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FragmentActivity activity = getActivity();

        if (activity != null) {
            boolean isOnboarding = args.getIsOnboarding();

            if (isOnboarding) {
                // Without a matching parent, a null window is passed on to ThemeUtils.
                Dialog dialog = getParentFragment() instanceof OnboardingGroupFragment ? ((OnboardingGroupFragment)getParentFragment()).getDialog() : null;
                Window window = dialog != null ? dialog.getWindow() : null;

                ThemeUtils.themeSystemBars(window, App.getTheme().getTimeline_set_backgroundColour());
            }
            else {
                // Outside onboarding the status bar takes the settings toolbar colour, and the
                // navigation bar takes the set background.
                Dialog dialog = getParentFragment() instanceof BaseDialogFragment ? ((BaseDialogFragment)getParentFragment()).getDialog() : null;
                Window window = dialog != null ? dialog.getWindow() : null;

                ThemeUtils.themeStatusBar(window, App.getTheme().getSettings_toolbar_backgroundColour());
                ThemeUtils.themeNavigationBar(window, App.getTheme().getTimeline_set_backgroundColour());
            }

            // The same screen name is recorded in both modes.
            App.getAnalytics().setScreen(activity, "OnboardingTimelineSets");

          }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Writes back and forces a catalog refresh only when the selection differs from the stored
        // one, so pausing without a change triggers no refresh.
        if (timelineSet != null && !selectedSet.equals(timelineSet.getSelected())) {
            timelineSet.setSelected(selectedSet);

            App.getCatalogFeed().forceRefresh();
        }

    }

    private void onOptionSelected(String option)
    {
        // Receives the raw option id from the button tag, whether the click selected or deselected
        // it.
        App.getAnalytics().trackTimelineSetChosen(option);
    }

}
