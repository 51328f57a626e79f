/*
 * Styles a settings sub-screen's toolbar from a BoltTheme. setTheme stores the theme, sets dirty
 * bit 0x1 and asks for a rebind; invalidateAll sets bit 0x2, and the constructor calls it so the
 * first pass always applies colours. executeBindings swaps the flags out under the lock. If any
 * bit in mask 0x3 is set, it copies the settings toolbar background and title colours onto the
 * toolbar.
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
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivitySubSettingBindingImpl extends ActivitySubSettingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // scroll_container is the one view found by id, into slot 2; the toolbar arrives by
        // binding tag in slot 1 and the root is slot 0.
        sViewsWithIds.put(R.id.scroll_container, 2);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivitySubSettingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivitySubSettingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Overwrites the flags with 0x2, the bit meaning every value must be rebound, so any
            // pending 0x1 is absorbed.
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
            // Returns false for any id but BR.theme, leaving nothing stored.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Property listeners are told before the rebind is queued; the toolbar itself only changes
        // when executeBindings next runs.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeSettingsToolbarBackgroundColour = 0;
        int themeSettingsToolbarTintColour = 0;

        // Example: right after construction dirtyFlags is 0x2, and 0x2 & 0x3 is non-zero, so the
        // toolbar is styled even if setTheme is never called.
        if ((dirtyFlags & 0x3L) != 0) {
            // A null theme leaves both colours at 0, fully transparent in ARGB, so the toolbar
            // background and its title text become see-through.
            if (theme != null) {
                themeSettingsToolbarBackgroundColour = theme.getSettings_toolbar_backgroundColour();
                themeSettingsToolbarTintColour = theme.getSettings_toolbar_tintColour();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindingAdapter.setBackground(this.toolbar, Converters.convertColorToDrawable(themeSettingsToolbarBackgroundColour));
            this.toolbar.setTitleTextColor(themeSettingsToolbarTintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
