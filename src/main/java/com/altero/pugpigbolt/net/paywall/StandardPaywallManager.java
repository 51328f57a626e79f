/*
 * Applies no metering: a story is locked exactly when its own flag says so, reading just runs the
 * completion, and no banner is offered.
 */
package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

public class StandardPaywallManager implements PaywallManager {

    /**
     * The config is accepted but unused.
     */
    public StandardPaywallManager(BoltConfig.Paywall config) {

    }

    @Override
    public void read(Story story, Lifecycle lifecycle, Runnable completion) {
        completion.run();
    }

    @Override
    public boolean isLocked(Story story) {
        return story.isLocked();
    }

    @Override
    public boolean isPaywallUnlocked(Story story) {
        // There is no meter, so a paywall is never reported as unlocked.
        return false;
    }

    @Override
    public Fragment getFragment(Story story) {
        return new PaywallFragment(story);
    }

    @Override
    public Fragment getBannerFragment(Story story) {
        return null;
    }
}
