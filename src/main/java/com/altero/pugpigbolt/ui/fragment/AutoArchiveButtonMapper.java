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
    public final SettingsFragment f$0;
    public final Context f$1;
    public final ArrayList f$2;
    public final int[][] f$3;
    public final int[] f$4;
    public final int[] f$5;

    public AutoArchiveButtonMapper(SettingsFragment settingsFragment, Context context, ArrayList arrayList, int[][] iArr, int[] iArr2, int[] iArr3) {
        this.f$0 = settingsFragment;
        this.f$1 = context;
        this.f$2 = arrayList;
        this.f$3 = iArr;
        this.f$4 = iArr2;
        this.f$5 = iArr3;
    }

    @Override
    public final Object apply(Object obj) {
        // The cast throws ClassCastException if apply is given anything other than a
        // TemporalAmount.
        return SettingsFragment.$r8$lambda$ua_7xako68mpdiI67eQkVeMbTkg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (TemporalAmount) obj);
    }
}
