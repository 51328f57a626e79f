/*
 * Turns a mode Pair into its index in the captured list, boxed as an Integer, so it can be used as
 * a Function.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.util.Pair;

import java.util.List;
import java.util.function.Function;

/**
 * Maps a Pair to where it sits in the captured list.
 */
public final class DarkModeIndexMapper implements Function {
    /**
     * The order of this list defines the indices returned.
     */
    public final List modes;

    public DarkModeIndexMapper(List modes) {
        this.modes = modes;
    }

    @Override // java.util.function.Function
    public final Object apply(Object mode) {
        // indexOf matches by equals and gives the first match; an absent Pair yields -1.
        return Integer.valueOf(this.modes.indexOf((Pair) mode));
    }
}
