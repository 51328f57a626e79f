/*
 * Forwards each element, cast to Pair, to SettingsFragment.isCurrentDarkMode, so it can be used
 * wherever a Predicate is taken, such as a stream filter.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.util.Pair;

import java.util.function.Predicate;

/**
 * Stateless predicate that tests a Pair from the dark mode options.
 */
public final class CurrentDarkModePredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object pair) {
        return SettingsFragment.isCurrentDarkMode((Pair) pair);
    }
}
