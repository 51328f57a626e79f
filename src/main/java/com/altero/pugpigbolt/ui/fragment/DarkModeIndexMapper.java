package com.altero.pugpigbolt.ui.fragment;

import android.util.Pair;

import java.util.List;
import java.util.function.Function;

/**
 * Maps a Pair to where it sits in the captured list.
 */
public final class DarkModeIndexMapper implements Function {
    public final List f$0;

    public DarkModeIndexMapper(List list) {
        this.f$0 = list;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // indexOf matches by equals and gives the first match; an absent Pair yields -1.
        return Integer.valueOf(this.f$0.indexOf((Pair) obj));
    }
}
