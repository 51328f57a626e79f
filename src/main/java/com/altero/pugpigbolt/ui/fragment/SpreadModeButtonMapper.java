package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;

import java.util.List;
import java.util.function.Function;

/**
 * Same capture shape as AutoArchiveButtonMapper, applied to a String input.
 */
public final class SpreadModeButtonMapper implements Function {
    public final SettingsFragment f$0;
    public final Context f$1;
    public final List f$2;
    public final int[][] f$3;
    public final int[] f$4;
    public final int[] f$5;

    public SpreadModeButtonMapper(SettingsFragment settingsFragment, Context context, List list, int[][] iArr, int[] iArr2, int[] iArr3) {
        this.f$0 = settingsFragment;
        this.f$1 = context;
        this.f$2 = list;
        this.f$3 = iArr;
        this.f$4 = iArr2;
        this.f$5 = iArr3;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The cast throws ClassCastException if apply receives a non-String.
        return SettingsFragment.$r8$lambda$EvLMRp3j17oKD_srSJoEfd0WlwA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (String) obj);
    }
}
