/*
 * Applies a theme's paywall banner colours and fonts to the root layout, the button and the
 * description. setTheme or invalidateAll records a bit in mDirtyFlags and requests a rebind.
 * executeBindings later takes and clears those bits under the lock and, if either is set, pushes
 * every theme value to the views at once. A null theme pushes colour 0 and a null typeface
 * everywhere.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentMeteredPaywallBannerBindingImpl extends FragmentMeteredPaywallBannerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // With no id table, mapBindings finds all three views through their layout tags.
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentMeteredPaywallBannerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: 0 is the root layout, 1 the description and 2 the button, matching the
        // casts below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentMeteredPaywallBannerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tags mapBindings read, then ties this binding to the root so it can be looked
        // up from the view. The constructor ends with invalidateAll so the first pass applies the
        // theme.
        this.cta.setTag(null);
        this.description.setTag(null);
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, so earlier bits are dropped. That is harmless, because
            // executeBindings tests the mask 0x3 and any set bit leads to the same full rebind.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            // Example: right after construction the flags are 0x2; this makes them 0x3, and one
            // pending rebind covers both.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count passed up is 0), so there is
        // nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing together under the lock means a setTheme that lands during the pass
        // sets its bit again and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themePaywallBannerBackgroundColour = 0;
        int themePaywallBannerCtaTextColour = 0;
        android.graphics.Typeface themePaywallBannerCtaFont = null;
        int themePaywallBannerDescriptionTextColour = 0;
        android.graphics.Typeface themePaywallBannerDescriptionFont = null;

        if ((dirtyFlags & 0x3L) != 0) {
            if (theme != null) {
                themePaywallBannerBackgroundColour = theme.getPaywall_banner_background_colour();
                themePaywallBannerCtaTextColour = theme.getPaywall_banner_cta_text_colour();
                themePaywallBannerCtaFont = theme.getPaywall_banner_cta_font();
                themePaywallBannerDescriptionTextColour = theme.getPaywall_banner_description_text_colour();
                themePaywallBannerDescriptionFont = theme.getPaywall_banner_description_font();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themePaywallBannerBackgroundColour));
            this.cta.setTextColor(themePaywallBannerCtaTextColour);
            this.cta.setTypeface(themePaywallBannerCtaFont);
            this.description.setTextColor(themePaywallBannerDescriptionTextColour);
            this.description.setTypeface(themePaywallBannerDescriptionFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
