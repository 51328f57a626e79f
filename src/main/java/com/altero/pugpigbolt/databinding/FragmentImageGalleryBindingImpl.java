/*
 * Paints the image gallery's ViewPager2 background with the theme's image background colour. The
 * pager is the layout's only mapped view and also its root. The constructor fills a one-slot
 * array, clears the pager's tag and invalidates everything. setTheme sets dirty bit 0x1 and
 * requests a rebind, and executeBindings applies the colour when bit 0x1 or 0x2 is set. The dirty
 * flags are shared by these methods and guarded by synchronizing on this.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;

public class FragmentImageGalleryBindingImpl extends FragmentImageGalleryBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No views need id-only slots, so the array holds just the bound pager.
        sViewsWithIds = null;
    }

    public FragmentImageGalleryBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot: index 0 is the pager, which is the layout root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private FragmentImageGalleryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.viewpager2.widget.ViewPager2) bindings[0]
            );
        this.imagepager.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 alone is enough for executeBindings' 0x3 mask to run a full pass.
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
        // Only BR.theme is handled; any other id returns false.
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
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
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
            // Taking and zeroing the flags under the lock keeps a concurrent setTheme from being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // Stays 0 for a null theme, giving the pager a transparent colour background.
        int theBackgroundColor = 0;

        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.content_image_backgroundColour
                    theBackgroundColor = theme.getContent_image_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The colour is wrapped as a ColorDrawable and set as the pager's background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.imagepager, androidx.databinding.adapters.Converters.convertColorToDrawable(theBackgroundColor));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
