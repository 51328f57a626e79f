package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.altero.pugpigbolt.domain.Story;

/**
 * Decides whether a story may be shown and supplies the paywall UI for locked stories.
 */
public interface PaywallManager {

    /**
     * Implementations must run completion exactly once, whether or not the view is counted.
     */
    void read(Story story, Lifecycle lifecycle, Runnable completion);

    boolean isLocked(Story story);

    boolean isPaywallUnlocked(Story story);

    /**
     * @return PaywallFragment or one of its subclasses
     */
    Fragment getFragment(Story story);

    /**
     * @return banner fragment, or null if there is none
     */
    Fragment getBannerFragment(Story story);
}
