/*
 * Calls SettingsFragment.updateEditTimelinesVisibility with the captured preference each time the
 * observed LiveData emits, casting each value to FeedResult.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import com.altero.pugpigbolt.domain.FeedResult;

/**
 * LiveData observer that passes each FeedResult and the captured preference into a helper.
 */
public final class EditTimelinesVisibilityObserver implements Observer {
    public final Preference preference;

    public EditTimelinesVisibilityObserver(Preference preference) {
        this.preference = preference;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object result) {
        // A value that is not a FeedResult makes the cast throw; null is passed on to the helper.
        SettingsFragment.updateEditTimelinesVisibility(this.preference, (FeedResult) result);
    }
}
