/*
 * Wraps SettingsFragment.hasMultipleFeeds as a Kotlin Function1. It casts the incoming object to a
 * raw List and returns the delegate's result unchanged.
 */
package com.altero.pugpigbolt.ui.fragment;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class HasMultipleFeedsOnSuccess implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object feeds) {
        return SettingsFragment.hasMultipleFeeds((List) feeds);
    }
}
