package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Callback that hands a PreferenceViewHolder and a long-click listener to the version-preference
 * binder.
 */
public final class LongClickBinder implements IRunnableWith {
    public final View.OnLongClickListener f$0;

    public LongClickBinder(View.OnLongClickListener onLongClickListener) {
        this.f$0 = onLongClickListener;
    }

    @Override // com.altero.pugpigbolt.util.IRunnableWith
    public final void run(Object obj) {
        // The cast throws ClassCastException unless the argument is a PreferenceViewHolder.
        SettingsFragment._lambda$createVersionPreference$8(this.f$0, (PreferenceViewHolder) obj);
    }
}
