package com.altero.pugpigbolt.ui.fragment;

import android.util.Pair;

import java.util.function.Predicate;

/**
 * Stateless predicate that tests a Pair from the dark mode options.
 */
public final class CurrentDarkModePredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return SettingsFragment._lambda$populateDarkModePreferences$20((Pair) obj);
    }
}
