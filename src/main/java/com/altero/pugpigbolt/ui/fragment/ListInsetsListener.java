package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Insets listener that forwards the view, the insets and one captured flag to a SettingsFragment
 * helper.
 */
public final class ListInsetsListener implements OnApplyWindowInsetsListener {
    public final SettingsFragment f$0;
    public final boolean f$1;

    public ListInsetsListener(SettingsFragment settingsFragment, boolean z) {
        this.f$0 = settingsFragment;
        this.f$1 = z;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Whatever insets the helper returns are what the view hierarchy receives next.
        return SettingsFragment.$r8$lambda$EBls7bIB8sjwSbSoYMW9e7aVmW4(this.f$0, this.f$1, view, windowInsetsCompat);
    }
}
