/*
 * Onboarding pager that shows the configured help screens matching the user's current subscriber
 * state. bindMatchingScreens filters the config's help screens by auth state, hands them to
 * PagerAdapter and styles the dot indicator; it reruns on every auth change and jumps back to the
 * first page. Each page is either an OnboardingFragment or a feed-select fragment, and pages call
 * onPageNext or onPageSkip to move on. Finishing, skipping or having no matching screens stores
 * the BoltShownOnboarding flag in UserDefaults, which hasShownOnboarding reads.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayoutMediator;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.fragment.FeedSelectDialogFragmentArgs;
import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;
import com.altero.pugpigbolt.ui.fragment.OnboardingFragment;

import java.util.ArrayList;

public class OnboardingActivity extends BaseActivity {

    public static final int RESULTCODE = 0x1100;

    /**
     * Supplies one fragment per help screen, with ids derived from screen names so ViewPager2 can
     * tell which pages survive a new list.
     */
    public static class PagerAdapter extends FragmentStateAdapter {

        private ArrayList<BoltConfig.HelpScreen> helpScreens = new ArrayList<>();

        PagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // The screen type picks the fragment: plain help screens get their name and flags as
            // arguments, and timeline selection gets generated navigation args. With three
            // screens, position 2 is marked last, and navigation shows because the count exceeds
            // one.
            var helpScreen = helpScreens.get(position);
            switch(helpScreen.type) {
                case help_screen:
                    var fragment = new OnboardingFragment();
                    var args = new Bundle();
                    args.putString("name", helpScreen.name);
                    args.putBoolean("isLastScreen", position == getItemCount() - 1);
                    args.putBoolean("isNavigationVisible", getItemCount() > 1);
                    fragment.setArguments(args);
                    return fragment;
                case timeline_select:
                    var feedSelectFragment = new FeedSelectFragment();
                    feedSelectFragment.setArguments(new FeedSelectDialogFragmentArgs.Builder(helpScreen.name).setIsOnboarding(true).setIsLastOnboarding(position == getItemCount() - 1).build().toBundle());
                    return feedSelectFragment;
                default:
                    // Any other screen type yields no fragment.
                    return null;
            }
        }

        @Override
        public boolean containsItem(long itemId) {
            // This must agree with getItemId; screens with equal names share an id, since both use
            // the name's hash code.
            return helpScreens.stream()
                    .anyMatch(screen -> screen.name.hashCode() == itemId);
        }

        @Override
        public int getItemCount() {
            return getHelpScreens().size();
        }

        @Override
        public long getItemId(int position) {
            // The id stays stable while the name is unchanged, so a rebuilt list keeps existing
            // fragments for screens that are still present.
            return helpScreens.get(position).name.hashCode();
        }

        public ArrayList<BoltConfig.HelpScreen> getHelpScreens() {
            return helpScreens;
        }

        /**
         * Stores the given list itself, not a copy, then notifies the pager so pages are rebuilt
         * from it.
         */
        public void setHelpScreens(ArrayList<BoltConfig.HelpScreen> helpScreens) {
            this.helpScreens = helpScreens;
            notifyDataSetChanged();
        }
    }

    private ActivityOnboardingBinding binding = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);

        var adapter = new PagerAdapter(this);
        binding.onboardingpager.setAdapter(adapter);
        // The empty configuration callback leaves tabs blank; icons are set in bindMatchingScreens
        // after the adapter's data changes.
        new TabLayoutMediator(binding.tabDots, binding.onboardingpager, (t,i) ->{}).attach();

        // The empty state set matches any state, so the selected entry must come first to win when
        // a dot is selected.
        binding.tabDots.setTabIconTint(new ColorStateList(new int[][]{
                new int[] { android.R.attr.state_selected },
                new int[] { }
        }, new int[]{
                App.getTheme().getHelp_screen_page_indicator_selected_colour(),
                App.getTheme().getHelp_screen_page_indicator_tint_colour()
        }));

        // Binds immediately, which finishes the activity at once if no screen matches.
        bindMatchingScreens();
        // The listener is keyed by this activity's hash code, which onDestroy uses to remove it.
        App.getAuth().addOnAuthChanged(hashCode(), s -> {
            bindMatchingScreens();
            // The jump to the first page is done without animation, since the previous page index
            // may not exist in the new list.
            binding.onboardingpager.setCurrentItem(0, false);
        });
    }

    @Override
    protected void onDestroy() {
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page; only on the first page does it leave the activity, and
        // it does so without marking onboarding as shown.
        if (binding.onboardingpager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            binding.onboardingpager.setCurrentItem(binding.onboardingpager.getCurrentItem() - 1, false);
        }
    }

    /**
     * Keeps config order and includes a screen when its conditions list the given state; one
     * screen can match several states.
     */
    static ArrayList<BoltConfig.HelpScreen> filteredHelpScreens(Auth.VagueAuthState authState) {
        var matchingHelpScreens = new ArrayList<BoltConfig.HelpScreen>();

        for (var helpScreen : App.getConfig().helpScreens) {
            if (helpScreen.conditions.contains(authState)) {
                matchingHelpScreens.add(helpScreen);
            }
        }

        return matchingHelpScreens;
    }

    private void bindMatchingScreens() {
        var helpScreens = filteredHelpScreens(App.getAuth().subscriberStatus());

        // With no matching screens there is nothing to show, so onboarding counts as done.
        if (helpScreens.isEmpty()) {
            markShown();
            finish();
        } else {
            var adapter = (PagerAdapter) binding.onboardingpager.getAdapter();
            adapter.setHelpScreens(helpScreens);
            // A single page needs no indicator.
            binding.tabDots.setVisibility(adapter.getItemCount() <= 1 ? View.GONE : View.VISIBLE);

            for (int index = 0; index < binding.tabDots.getTabCount(); index++) {
                // Tab icons are set again after every rebind because the mediator recreates the
                // tabs when the adapter's data changes.
                binding.tabDots.getTabAt(index).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.pagedots, getTheme()));
            }
        }
    }

    static boolean hasShownOnboarding() {
        return new UserDefaults().boolForKey("BoltShownOnboarding");
    }

    private void markShown() {
        var userDefaults = new UserDefaults();
        userDefaults.setBool(true, "BoltShownOnboarding");
        // The flag is written, then synchronized, under the same key that hasShownOnboarding
        // reads.
        userDefaults.synchronize();
    }

    public void onPageNext(String name) {
        int position = binding.onboardingpager.getCurrentItem();

        // With three pages, next on position 2 completes onboarding; on positions 0 or 1 it
        // advances one page.
        if (position == binding.onboardingpager.getAdapter().getItemCount()-1) {
            App.getAnalytics().trackOnboardingCompleted(name);
            markShown();
            finish();
        } else {
            binding.onboardingpager.setCurrentItem(position + 1, false);
        }
    }

    public void onPageSkip(String name) {
        // Skipping from any page ends onboarding just like completion, but it is tracked as a
        // skip.
        App.getAnalytics().trackOnboardingSkipped(name);
        markShown();
        finish();
    }
}
