/*
 * A Function that keeps the fragment, the context, the mode list and the colour arrays, so
 * createDarkModeButton can turn each dark mode Pair into a button. The captured values are reused
 * unchanged for every mode, so all buttons share the same state and colour arrays.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.util.Pair;

import java.util.List;
import java.util.function.Function;

/**
 * Same capture shape as AutoArchiveButtonMapper, but the input is a Pair and the list is typed as List.
 */
public final class DarkModeButtonMapper implements Function {
    public final SettingsFragment fragment;
    public final Context context;
    /**
     * The full list of modes, passed along with each single mode being mapped.
     */
    public final List modes;
    public final int[][] states;
    public final int[] textColours;
    public final int[] backgroundColours;

    public DarkModeButtonMapper(SettingsFragment fragment, Context context, List modes, int[][] states, int[] textColours, int[] backgroundColours) {
        this.fragment = fragment;
        this.context = context;
        this.modes = modes;
        this.states = states;
        this.textColours = textColours;
        this.backgroundColours = backgroundColours;
    }

    @Override // java.util.function.Function
    public final Object apply(Object mode) {
        // The cast throws ClassCastException if apply receives anything other than a Pair.
        return SettingsFragment.createDarkModeButton(this.fragment, this.context, this.modes, this.states, this.textColours, this.backgroundColours, (Pair) mode);
    }
}
