/*
 * Binds the onboarding layout's views to the binding's fields and runs a binding cycle that has
 * nothing to apply, because the layout declares no variables. The static table gives each view
 * found by id a fixed slot in the bindings array. The public constructor has mapBindings fill a
 * 14-slot array, and the private constructor casts each slot to the type its base-class parameter
 * expects. invalidateAll sets the single dirty bit and requests a rebind, and executeBindings only
 * clears that bit. So hasPendingBindings is true from construction until the first pass runs.
 */
package com.altero.pugpigbolt.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.R;

public class FragmentOnboardingBindingImpl extends FragmentOnboardingBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is absent from the table because it holds the root view, which becomes
        // onboardingContainer. Slots 1 to 13 are looked up by id.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.onboarding_background_image, 1);
        sViewsWithIds.put(R.id.onboarding_scroll_view, 2);
        sViewsWithIds.put(R.id.onboarding_scrollable_section, 3);
        sViewsWithIds.put(R.id.onboarding_image, 4);
        sViewsWithIds.put(R.id.onboarding_title, 5);
        sViewsWithIds.put(R.id.onboarding_body, 6);
        sViewsWithIds.put(R.id.option_container, 7);
        sViewsWithIds.put(R.id.button_container, 8);
        sViewsWithIds.put(R.id.onboarding_actionbutton, 9);
        sViewsWithIds.put(R.id.onboarding_nextbutton, 10);
        sViewsWithIds.put(R.id.onboarding_skipbutton, 11);
        sViewsWithIds.put(R.id.onboarding_buttonspacer, 12);
        sViewsWithIds.put(R.id.tabDotsPadding, 13);
    }

    public FragmentOnboardingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The slot count of 14 must be the highest slot in the table plus one; a view added at
        // slot 14 without raising this number would have no array slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentOnboardingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Each cast picks the slot whose view matches the base-class parameter in that position,
        // so reordering either list mismatches views and types. The 0 means no observable local
        // fields, which matches onFieldChange always returning false.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.Space) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (android.widget.ScrollView) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[7]
            , (com.google.android.material.tabs.TabLayout) bindings[13]
            );
        // Removes the binding tag the layout put on the root container, leaving its tag free for
        // other use; setRootTag then links this binding to the root.
        this.onboardingContainer.setTag(null);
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
        // Clearing the flags is the whole pass; it is what turns hasPendingBindings false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
