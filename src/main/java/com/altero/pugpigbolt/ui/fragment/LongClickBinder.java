/*
 * Binds a stored long-click listener to a preference row. run casts the received object to
 * PreferenceViewHolder and hands it, with the listener, to SettingsFragment.bindLongClick.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.altero.pugpigbolt.util.IRunnableWith;

public final class LongClickBinder implements IRunnableWith {
    public final View.OnLongClickListener listener;

    public LongClickBinder(View.OnLongClickListener listener) {
        this.listener = listener;
    }

    @Override // com.altero.pugpigbolt.util.IRunnableWith
    public final void run(Object holder) {
        // A holder of any other type fails the cast before bindLongClick runs.
        SettingsFragment.bindLongClick(this.listener, (PreferenceViewHolder) holder);
    }
}
