/*
 * Binds the web view fragment layout to typed view fields: a static table gives each identified
 * view a slot in an eleven-entry array filled by mapBindings, and the private constructor casts
 * each slot into the superclass's view fields. Binding state is one dirty-flag word, guarded by
 * synchronizing on the instance. invalidateAll marks the word and requests a rebind, and
 * executeBindings clears it. setTheme stores the theme, but executeBindings reads no value from
 * it.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentWebviewBindingImpl extends FragmentWebviewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Values are slot indices into the bindings array. Slots 0 and 1 are not listed; they hold
        // the root layout and the content container, the two views whose tags the constructor
        // clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.webview_error, 2);
        sViewsWithIds.put(R.id.toolbar_status_shim, 3);
        sViewsWithIds.put(R.id.toolbar_frame, 4);
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.toolbar_custom_view, 6);
        sViewsWithIds.put(R.id.toolbar_barrier, 7);
        sViewsWithIds.put(R.id.swipe_refresh, 8);
        sViewsWithIds.put(R.id.webview, 9);
        sViewsWithIds.put(R.id.webviewprogress, 10);
    }

    public FragmentWebviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 11 is the highest slot index plus one (10 + 1), so every cast of bindings[0]
        // to bindings[10] in the constructor stays in range.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentWebviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[8]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[5]
            , (androidx.constraintlayout.widget.Barrier) bindings[7]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[4]
            , (android.view.View) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.altero.pugpigbolt.ui.webview.BoltWebView) bindings[9]
            , (android.view.View) bindings[2]
            , (android.widget.ProgressBar) bindings[10]
            );
        // Clears the tags on the two views reached through slots 0 and 1 rather than through the
        // id table.
        this.webContentContainer.setTag(null);
        this.webViewFragmentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-bits initial value with just bit 0x2. Any nonzero value makes
                // hasPendingBindings return true until executeBindings resets it.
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
        // Returns true only for the theme id, so a caller can tell that any other variable id does
        // not belong to this layout.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        // Only assigns the field; unlike invalidateAll, it neither sets a dirty bit nor requests a
        // rebind.
        this.mTheme = Theme;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting the flags is the whole binding step, because no view here takes a value
            // from mTheme.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The superclass is given a local field count of 0, so no observable field is ever
        // registered and no change needs handling.
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
