/*
 * Binds the activity_tabcontainer view tree. mapBindings fills a seven-slot array using only the
 * id table; the private constructor casts slot 0 to the root LinearLayout and slots 1 to 6 to the
 * parent's fields, then schedules a first rebind. setTheme only records the theme, and
 * executeBindings only clears the pending flag, so no view is ever written by this binding.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityTabcontainerBindingImpl extends ActivityTabcontainerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Every bound view is located by id. The numbers follow the layout order from
        // toolbar_frame in slot 1 to navigationbar in slot 6, while the constructor passes them in
        // field-name order.
        sViewsWithIds.put(R.id.toolbar_frame, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.toolbar_custom_view, 3);
        sViewsWithIds.put(R.id.contentview, 4);
        sViewsWithIds.put(R.id.mini_audio_player, 5);
        sViewsWithIds.put(R.id.navigationbar, 6);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityTabcontainerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: the root plus the six id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityTabcontainerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[5]
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[6]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x1 is this layout's only flag. It marks everything invalid and is the bit that
            // hasPendingBindings tests.
            mDirtyFlags = 0x1L;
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
            // Any id other than BR.theme is rejected with false.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        // Only stores the theme. No dirty bit is set, and no rebind or property-change notice is
        // sent; since executeBindings never reads mTheme, the new value is visible only through
        // getTheme.
        this.mTheme = Theme;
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
            // Clearing the flag is all this pass does, which makes hasPendingBindings return false
            // afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
