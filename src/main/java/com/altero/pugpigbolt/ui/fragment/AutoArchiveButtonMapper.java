/*
 * A Function that holds everything createAutoArchiveButton needs except the period, so a sequence
 * of TemporalAmount values can be mapped to buttons through apply. The captured values are passed
 * unchanged on every call, so every button built by one mapper shares the same list and arrays.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;

import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * Adapts a TemporalAmount to a SettingsFragment helper, passing the fragment, a context, a list
 * and three int arrays captured when this object was built.
 */
public final class AutoArchiveButtonMapper implements Function {
    /**
     * The fields are public and final, but the list and arrays are held by reference, so changes
     * to them are seen by later calls.
     */
    public final SettingsFragment fragment;
    public final Context context;
    public final ArrayList options;
    public final int[][] states;
    public final int[] textColours;
    public final int[] backgroundColours;

    public AutoArchiveButtonMapper(SettingsFragment fragment, Context context, ArrayList options, int[][] states, int[] textColours, int[] backgroundColours) {
        this.fragment = fragment;
        this.context = context;
        this.options = options;
        this.states = states;
        this.textColours = textColours;
        this.backgroundColours = backgroundColours;
    }

    @Override
    public final Object apply(Object period) {
        // The cast throws ClassCastException if apply is given anything other than a
        // TemporalAmount.
        return SettingsFragment.createAutoArchiveButton(this.fragment, this.context, this.options, this.states, this.textColours, this.backgroundColours, (TemporalAmount) period);
    }
}
