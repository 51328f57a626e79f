/*
 * Meters access to locked stories on the "default" meter. It keeps a persisted dictionary, in
 * UserDefaults, from story id to the number of times that story was read. Once the dictionary
 * holds totalMeter distinct stories, new locked stories stay locked while stories already counted
 * stay readable. When a reset period is configured, read() saves a start time on the first count,
 * and the constructor clears the dictionary once that period has elapsed. The nested banner shows
 * the remaining views and registers a listener that read() calls when the distinct count grows.
 */
package com.altero.pugpigbolt.net.paywall;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;

public class MeteredPaywallManager implements PaywallManager {

    /**
     * Banner shown over a metered story; it passes the story through its arguments as a string and
     * rebuilds it in onCreateView.
     */
    public static class BannerFragment extends Fragment {

        private static final String STORY = "com.altero.pugpigbolt.net.paywall.MeteredPaywallManager.BannerFragment.STORY";

        private FragmentMeteredPaywallBannerBinding binding;
        Story story;

        /**
         * Held in a field so that the same listener instance added in onCreateView is the one
         * removed in onDestroyView.
         */
        final OnUnlockedCountChangedListener updateMessage =
                (remainingViews, totalMeter) -> updateDescription(remainingViews, totalMeter);

        public static Fragment create(Story story) {
            BannerFragment bannerFragment = new BannerFragment();
            Bundle args = new Bundle();
            // The story travels as its toString form and is rebuilt with new Story(String) in
            // onCreateView.
            args.putString(BannerFragment.STORY, story.toString());
            bannerFragment.setArguments(args);
            return bannerFragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_metered_paywall_banner, container, false);
            binding.setTheme(App.getTheme());
            // The cast requires the app-wide paywall manager to be this metered implementation,
            // otherwise a ClassCastException is thrown.
            MeteredPaywallManager paywallManager = (MeteredPaywallManager)App.getPaywallManager();
            paywallManager.onUnlockedCountChangedListeners.add(updateMessage);
            // Sets the initial text from the current state; later changes arrive through
            // updateMessage.
            updateDescription(paywallManager.getRemainingViews(), paywallManager.getTotalMeter());

            binding.getRoot().setOnClickListener(this::onCTATapped);

            binding.cta.setText(StringUtils.getNamedLocalisableString(paywallKey("banner_cta")));
            binding.cta.setOnClickListener(this::onCTATapped);
            App.getTheme().getPaywall_banner_cta_fontstyle().apply(binding.cta, 16);
            App.getTheme().getPaywall_banner_cta_fontstyle().transform(binding.cta);

            String storyString = null;
            if (getArguments() != null) {
                storyString = getArguments().getString(BannerFragment.STORY);
            }
            // Without arguments or with an empty string, story stays null and the analytics calls
            // receive null.
            if (!TextUtils.isEmpty(storyString)) {
                story = new Story(storyString);
            }

            // Fade the banner out after the configured display time
            if (container!=null && paywallManager.getDisplayTime()>0.01) {
                // displayTime is in seconds: 3.5 gives a 3500 ms delay, then a 500 ms fade; values
                // at or below 0.01 keep the banner visible.
                container.animate()
                        .setStartDelay((long)(1000.0*paywallManager.getDisplayTime()))
                        .setDuration(500)
                        .alpha(0F)
                        .setListener(new AnimatorListener() {
                            @Override
                            public void onAnimationFinish() {
                                // Hides the parent container, not only this view, so the banner
                                // stops taking layout space.
                                container.setVisibility(View.GONE);
                            }
                        });
            }

            return binding.getRoot();
        }

        @Override
        public void onResume() {
            super.onResume();

            binding.getRoot().setClickable(true);
            binding.cta.setClickable(true);

            // Runs on every resume, so each return to the screen logs another display event with
            // the current remaining count.
            App.getAnalytics().trackMeteredDisplayShown(story, ((MeteredPaywallManager)App.getPaywallManager()).getRemainingViews());
        }

        private void updateDescription(int remainingViews, int totalMeter) {

            // Both the remaining and total counts are passed to the quantity string for the
            // resolved banner_status key.
            binding.description.setText(StringUtils.getLocalisableQuantityString(
                    paywallKey("banner_status"),
                    remainingViews, totalMeter));
        }

        private void onCTATapped(View view) {
            String url = StringUtils.getNamedLocalisableString(paywallKey("banner_cta_action_url"));

            // With no configured URL a tap does nothing but record the analytics event.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                App.handleDeepLink(getContext(), uri);
            }

            App.getAnalytics().trackMeterDisplayTapped(story);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ((MeteredPaywallManager)App.getPaywallManager()).onUnlockedCountChangedListeners.remove(updateMessage);
        }

        /**
         * Prefers an override-specific key if that string exists: override "premium" with
         * "banner_cta" gives "metered_paywall_premium_banner_cta", otherwise
         * "metered_paywall_banner_cta".
         */
        private String paywallKey(String key) {
            String paywallOverride = App.getAuth().paywallOverride();

            if (paywallOverride != null) {
                String overriddenKey = "metered_paywall_" + paywallOverride + "_" + key;
                if (StringUtils.hasLocalisableString(overriddenKey)) {
                    return overriddenKey;
                }
            }
            return "metered_paywall_" + key;
        }

    }

    private final BoltConfig.Paywall.MeteredPaywallParameters parameters;

    private static final String UserDefaultsMeterUnlockedPageViewsKey = "com.altero.bolt.meteredpaywallmanager.unlockedpageviews";
    private static final String UserDefaultsMeterStartDateTime = "com.altero.bolt.meteredpaywallmanager.startday";

    /**
     * Static, so every instance and the static unlockedPages() share the same stored meter.
     */
    private final static UserDefaults userDefaults = new UserDefaults();

    private final ArrayList<OnUnlockedCountChangedListener> onUnlockedCountChangedListeners = new ArrayList<>();

    /**
     * The cast requires the config parameters to be metered parameters.
     */
    public MeteredPaywallManager(BoltConfig.Paywall config) {
       this.parameters = (BoltConfig.Paywall.MeteredPaywallParameters) config.parameters;

        // Reset the meter once the reset period has elapsed since it started
        if (!TextUtils.isEmpty(parameters.meter().resetPeriod)) {
            // Epoch seconds written by read(); a value of 0 or less means no start time is stored,
            // so no reset is checked.
            long startDate = userDefaults.longForKey(UserDefaultsMeterStartDateTime);

            if (startDate>0) {
                Instant instant = Instant.ofEpochSecond(startDate);
                TemporalAmount temporalAmount = TimeUtils.temporalAmountFromString(parameters.meter().resetPeriod);

                if (TimeUtils.hasElapsedAmountSinceInstant(temporalAmount, instant)) {
                    clearUnlockedPages();
                }
            }
        }
    }

    /**
     * Calls completion on every path. Only locked default-meter stories are counted, and a new
     * story is not counted once the meter is full; the caller uses isLocked to decide what to
     * show.
     */
    public void read(Story story, Lifecycle lifecycle, Runnable completion)
    {
        synchronized (this) {
            if (!story.isLocked()) {
                completion.run();
                return;
            }

            if (!story.meter().equals("default")) {
                completion.run();
                return;
            }

            String identifier = story.getId();
            Dictionary unlockedPages = unlockedPages();
            String count = (String)unlockedPages.objectForKey(identifier);
            // The number of distinct stories counted before this read; it decides both the
            // full-meter check and whether to start the reset clock.
            int prevUnlockedPageCount = unlockedPages.count();

            if (count == null && prevUnlockedPageCount >= parameters.meter().totalMeter) {
                completion.run();
                return;
            }

            // The reset period starts at the first story counted into an empty meter, including
            // after clearUnlockedPages.
            if (!TextUtils.isEmpty(parameters.meter().resetPeriod) && prevUnlockedPageCount==0) {
                userDefaults.setLong(LocalDateTime.now().atZone(ZoneId.systemDefault()).toEpochSecond(), UserDefaultsMeterStartDateTime);
                userDefaults.synchronize();
            }

            int value = 0;
            if (count != null) {
                // A story read before keeps its entry and has its count bumped, for example "2"
                // becomes 3.
                value = Integer.parseInt(count);
            }
            value++;
            unlockedPages.setObject(value, identifier);
            userDefaults.setObject(unlockedPages, UserDefaultsMeterUnlockedPageViewsKey);
            userDefaults.synchronize();

            // Only a newly counted story changes the distinct count; for example, with totalMeter
            // 5 and 2 stories counted, a third new story notifies (2, 5).
            if (prevUnlockedPageCount != unlockedPages.count()) {
                for (final OnUnlockedCountChangedListener l : onUnlockedCountChangedListeners) {
                    l.onChange(parameters.meter().totalMeter - unlockedPages.count(), parameters.meter().totalMeter);
                }
            }

            completion.run();
        }
    }

    /**
     * A default-meter story is locked only when it is not yet counted and the meter is full: with
     * totalMeter 3 and three stories counted, a fourth is locked and the three are not.
     */
    public boolean isLocked(Story story) {
        synchronized (this) {
            if (!story.isLocked()) {
                return false;
            }

            if (!story.meter().equals("default")) {
                return true;
            }

            final Dictionary unlockedPages = unlockedPages();
            return (unlockedPages.objectForKey(story.getId()) == null &&
                    unlockedPages.count() >= parameters.meter().totalMeter);
        }
    }


    /**
     * True only for locked default-meter stories already counted in the meter.
     */
    @Override
    public boolean isPaywallUnlocked(Story story) {
        if (!story.isLocked()) {
            return false;
        }

        if (!story.meter().equals("default")) {
            return false;
        }

        return unlockedPages().objectForKey(story.getId()) != null;
    }

    @Override
    public Fragment getFragment(Story story) {
        return new PaywallFragment(story);
    }

    @Override
    public Fragment getBannerFragment(Story story) {
        return BannerFragment.create(story);
    }

    /**
     * Reads afresh from UserDefaults on every call and never returns null, falling back to an
     * empty dictionary.
     */
    private static Dictionary unlockedPages()
    {
        Dictionary unlockedPages = userDefaults.stringKeyValueDictionaryForKey(UserDefaultsMeterUnlockedPageViewsKey);

        if (unlockedPages == null) {
            unlockedPages = new Dictionary();
        }
        return unlockedPages;
    }

    protected int getRemainingViews() {
        // Clamped at zero for when the stored entries outnumber totalMeter.
        return Math.max(0, parameters.meter().totalMeter - unlockedPages().count());
    }

    protected int getTotalMeter() {
        return parameters.meter().totalMeter;
    }

    protected double getDisplayTime() {
        return parameters.meter().displayTime;
    }

    /**
     * Clears the counts but not the stored start time; the next counted read overwrites that time
     * because the meter is empty.
     */
    public void clearUnlockedPages() {
        userDefaults.setObject(new Dictionary(), UserDefaultsMeterUnlockedPageViewsKey);
        userDefaults.synchronize();
    }

    interface OnUnlockedCountChangedListener {
         void onChange(int remaining, int totalMeter);
    }
}
