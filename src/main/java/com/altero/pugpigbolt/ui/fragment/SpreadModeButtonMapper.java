/*
 * Maps each spread-mode String to a button by calling the static
 * SettingsFragment.createSpreadModeButton, with every other argument fixed at construction. Every
 * apply call reuses the same modes list, state table and colour arrays instead of rebuilding them.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;

import java.util.List;
import java.util.function.Function;

/**
 * Same capture shape as AutoArchiveButtonMapper, applied to a String input.
 */
public final class SpreadModeButtonMapper implements Function {
    public final SettingsFragment fragment;
    public final Context context;
    public final List modes;
    public final int[][] states;
    public final int[] textColours;
    public final int[] backgroundColours;

    /**
     * The list and arrays are stored as given rather than copied, so later apply calls see any
     * changes the caller makes to them.
     */
    public SpreadModeButtonMapper(SettingsFragment fragment, Context context, List modes, int[][] states, int[] textColours, int[] backgroundColours) {
        this.fragment = fragment;
        this.context = context;
        this.modes = modes;
        this.states = states;
        this.textColours = textColours;
        this.backgroundColours = backgroundColours;
    }

    @Override // java.util.function.Function
    public final Object apply(Object mode) {
        // The cast throws ClassCastException if apply receives a non-String.
        return SettingsFragment.createSpreadModeButton(this.fragment, this.context, this.modes, this.states, this.textColours, this.backgroundColours, (String) mode);
    }
}
