package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentGalleryImageBindingImpl extends FragmentGalleryImageBinding  {

    /**
     * No included layouts are passed to mapBindings for this layout.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that carry no binding expression to array slots; they take slots 5 and 6,
     * after the expression-bound views in slots 0 to 4.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.gallery_image, 5);
        sViewsWithIds.put(R.id.gallery_progress, 6);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout rootFrame;

    public FragmentGalleryImageBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the length of the bindings array mapBindings fills: five expression-bound views
        // plus the two ids listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentGalleryImageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot cast for each argument must match the parent constructor's parameter order.
        // Local field count is 0 because no observable fields are watched.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (com.altero.pugpigbolt.ui.views.ZoomableImageView) bindings[5]
            , (android.widget.ProgressBar) bindings[6]
            );
        // Clears the tag each bound view carried from the layout; mapBindings used that tag to
        // place the view in the array.
        this.galleryCaption.setTag(null);
        this.galleryCaptionContainer.setTag(null);
        this.galleryCopyright.setTag(null);
        this.galleryCount.setTag(null);
        this.rootFrame = (android.widget.FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        // Links the root view to this binding so a later bind on the same view finds it.
        setRootTag(root);
        // Forces a first full pass so views get values even before any theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0x2, which stands for a full rebind. Because executeBindings tests
                // the mask 0x3, this bit alone repaints every themed view. Assignment instead of
                // OR drops a pending 0x1, but 0x2 covers the same work.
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
        // Only BR.theme is accepted. Any other id returns false so the caller knows the variable
        // is not part of this layout. A non-BoltTheme value fails at the cast; null passes.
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
        // The field write happens outside the lock; only the flag update is synchronized.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the @Bindable theme property, then schedules executeBindings
        // rather than running it inline.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags under the lock means a setTheme landing mid-pass sets a
        // fresh bit and causes another rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // These defaults apply when theme is null. Text colour 0 makes text fully transparent,
        // colour 0 becomes a transparent ColorDrawable background, and a null typeface leaves the
        // default font.
        int theCopyrightFontColor = 0;
        int theBackgroundColor = 0;
        android.graphics.Typeface captionFont = null;
        android.graphics.Typeface copyrightFont = null;
        int theCaptionFontColor = 0;
        int theCaptionBgColor = 0;
        int theCopyrightBgColor = 0;

        // Mask 0x3 is true when the theme changed (0x1) or everything was invalidated (0x2).
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.content_image_copyright_font_colour
                    theCopyrightFontColor = theme.getContent_image_copyright_font_colour();
                    // read theme.content_image_backgroundColour
                    theBackgroundColor = theme.getContent_image_backgroundColour();
                    // read theme.content_image_caption_font
                    captionFont = theme.getContent_image_caption_font();
                    // read theme.content_image_caption_font_colour
                    theCaptionFontColor = theme.getContent_image_caption_font_colour();
                    // read theme.content_image_caption_background_colour
                    theCaptionBgColor = theme.getContent_image_caption_background_colour();
                    // read theme.content_image_copyright_font
                    copyrightFont = theme.getContent_image_copyright_font();
                    // read theme.content_image_copyright_background_colour
                    theCopyrightBgColor = theme.getContent_image_copyright_background_colour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.galleryCaption.setTextColor(theCaptionFontColor);
            this.galleryCaption.setTypeface(captionFont);
            // One caption background colour is applied to both the caption text and its container.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.galleryCaption, androidx.databinding.adapters.Converters.convertColorToDrawable(theCaptionBgColor));
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.galleryCaptionContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(theCaptionBgColor));
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.galleryCopyright, androidx.databinding.adapters.Converters.convertColorToDrawable(theCopyrightBgColor));
            this.galleryCopyright.setTextColor(theCopyrightFontColor);
            this.galleryCopyright.setTypeface(copyrightFont);
            this.galleryCount.setTextColor(theCaptionFontColor);
            this.galleryCount.setTypeface(copyrightFont);
            // The root frame behind the image takes the image background colour.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.rootFrame, androidx.databinding.adapters.Converters.convertColorToDrawable(theBackgroundColor));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
