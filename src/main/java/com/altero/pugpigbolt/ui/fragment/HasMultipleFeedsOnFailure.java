/*
 * Adapts SettingsFragment.hasMultipleFeedsOnFailure to a Kotlin one-argument function. It casts
 * the untyped argument to FeedFailure, so any other type throws ClassCastException.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.altero.pugpigbolt.domain.FeedFailure;

import kotlin.jvm.functions.Function1;

public final class HasMultipleFeedsOnFailure implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object failure) {
        return SettingsFragment.hasMultipleFeedsOnFailure((FeedFailure) failure);
    }
}
