/*
 * Binds the storefront-group layout's ten views to the binding's fields and runs a binding cycle
 * that has nothing to apply, because the layout has no variables. Slots 0 and 1 come from views
 * the layout tagged for binding, and slots 2 to 9 come from the id table. Both constructors
 * together fill and cast the 10-slot array. invalidateAll sets the single dirty bit, and
 * executeBindings only clears it, which ends hasPendingBindings being true.
 */
package com.altero.pugpigbolt.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.R;

public class FragmentStorefrontgroupBindingImpl extends FragmentStorefrontgroupBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 0 and 1, the root LinearLayout and the content container, are not listed here;
        // they are found through binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.storefrontgroup_error, 2);
        sViewsWithIds.put(R.id.loading_mask, 3);
        sViewsWithIds.put(R.id.toolbar_status_shim, 4);
        sViewsWithIds.put(R.id.toolbar_frame, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.toolbar_custom_view, 7);
        sViewsWithIds.put(R.id.tabbar, 8);
        sViewsWithIds.put(R.id.viewpager, 9);
    }

    public FragmentStorefrontgroupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The highest slot is 9, so the array needs 10 entries; a view added to the table at slot
        // 10 needs this raised.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentStorefrontgroupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Each cast picks the slot whose view matches the base-class parameter in that position;
        // for example, the error view is slot 2 and the loading mask is slot 3.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            , (android.view.View) bindings[2]
            , (com.google.android.material.tabs.TabLayout) bindings[8]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[5]
            , (android.view.View) bindings[4]
            , (androidx.viewpager2.widget.ViewPager2) bindings[9]
            );
        // Only the two tag-found views carry binding tags, so only they need clearing.
        this.storefrontContentContainer.setTag(null);
        this.storefrontGroup.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag this binding has, so setting it alone marks everything
                // dirty.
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
            // Any variable id is accepted, ignored and reported as set.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole pass; it is what turns hasPendingBindings false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
