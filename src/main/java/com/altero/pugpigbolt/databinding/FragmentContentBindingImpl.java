/*
 * Maps the story page layout into eight slots: the ConstraintLayout root at 0 and seven ids at 1
 * to 7. The ViewStub in slot 2 is wrapped in a ViewStubProxy. The theme is only stored.
 * executeBindings clears the flags and, once the stub has been inflated with a binding of its own,
 * runs that binding's pending work.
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

public class FragmentContentBindingImpl extends FragmentContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.spacer, 1);
        // Slot 2 holds a ViewStub, which the constructor wraps in a ViewStubProxy instead of
        // casting to a view.
        sViewsWithIds.put(R.id.content_container, 2);
        sViewsWithIds.put(R.id.advert_container, 3);
        sViewsWithIds.put(R.id.floating_container, 4);
        sViewsWithIds.put(R.id.loading_mask, 5);
        sViewsWithIds.put(R.id.paywall_container, 6);
        sViewsWithIds.put(R.id.paywall_banner_container, 7);
    }

    public FragmentContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The eight slots are the root plus the seven ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[3]
            , new androidx.databinding.ViewStubProxy((android.view.ViewStub) bindings[2])
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[4]
            , (android.view.View) bindings[5]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[6]
            , (android.view.View) bindings[1]
            );
        // Makes this binding the proxy's container, so a binding created when the stub inflates is
        // linked to this one.
        this.contentContainer.setContainingBinding(this);
        this.contentParent.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x1 is the only flag here. It means a full rebind, which amounts to running the
            // stub's binding if there is one.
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
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        // Stores the theme without a dirty bit or rebind, so the views never react to it.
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
            mDirtyFlags = 0;
        }
        // getBinding is null before the stub inflates, or if the inflated layout has no binding.
        // Either way there is nothing to run.
        if (contentContainer.getBinding() != null) {
            executeBindingsOn(contentContainer.getBinding());
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
