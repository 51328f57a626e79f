package com.altero.pugpigbolt.ui.fragment;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import com.altero.pugpigbolt.domain.FeedResult;

/**
 * LiveData observer that passes each FeedResult and the captured preference into a helper.
 */
public final class EditTimelinesVisibilityObserver implements Observer {
    public final Preference f$0;

    public EditTimelinesVisibilityObserver(Preference preference) {
        this.f$0 = preference;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        SettingsFragment._lambda$onCreateView$3(this.f$0, (FeedResult) obj);
    }
}
