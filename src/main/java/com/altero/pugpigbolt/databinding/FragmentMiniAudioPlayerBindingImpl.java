/*
 * Themes the mini audio player: background, title colour and font, default artwork, progress
 * colours, and the skip-behind icon with its tint. The constructor sorts fifteen views into array
 * slots, passes them to the parent, clears the tags of the seven bound views and invalidates
 * everything. setTheme sets dirty bit 0x1 and requests a rebind. executeBindings takes and clears
 * the flags under the lock, reads the theme, chooses the skip icon and applies every value when
 * bit 0x1 or 0x2 is set. mDirtyFlags is the state shared by these methods, guarded by
 * synchronizing on this.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentMiniAudioPlayerBindingImpl extends FragmentMiniAudioPlayerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots 7 to 14 hold views with ids but no binding expressions; slots 0 to 6 hold the
        // bound views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.pocket, 7);
        sViewsWithIds.put(R.id.dismissPadding, 8);
        sViewsWithIds.put(R.id.dismiss, 9);
        sViewsWithIds.put(R.id.dismiss_shield, 10);
        sViewsWithIds.put(R.id.image_holder, 11);
        sViewsWithIds.put(R.id.progress_frame, 12);
        sViewsWithIds.put(R.id.play_pause_container, 13);
        sViewsWithIds.put(R.id.play_pause, 14);
    }

    public FragmentMiniAudioPlayerBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 is the array length: seven bound slots plus eight id-only slots.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private FragmentMiniAudioPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are not in parameter order. For example buffering is slot 6, dismiss is slot 9 and
        // root is slot 0.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[6]
            , (android.widget.ImageButton) bindings[9]
            , (android.view.View) bindings[8]
            , (android.view.View) bindings[10]
            , (android.widget.ImageView) bindings[2]
            , (com.google.android.material.card.MaterialCardView) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.altero.pugpigaudio.ui.views.AudioPlayPauseButton) bindings[14]
            , (android.widget.FrameLayout) bindings[13]
            , (android.view.View) bindings[7]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.FrameLayout) bindings[12]
            , (androidx.constraintlayout.motion.widget.MotionLayout) bindings[0]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        // Only the views in slots 0 to 6 carried binding tags, so only they are cleared.
        this.buffering.setTag(null);
        this.image.setTag(null);
        this.miniPlayer.setTag(null);
        this.progress.setTag(null);
        this.root.setTag(null);
        this.skipBehind.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 alone makes executeBindings' 0x3 mask run a full pass.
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
        // Only BR.theme is recognised; other ids return false.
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
            // Zeroing the flags under the lock keeps a setTheme that arrives during the pass from
            // being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // With a null theme all colours stay 0 and all drawables and typefaces stay null.
        int theIconColor = 0;
        int theBackgroundColor = 0;
        int theProgressIndicatorBackgroundcolor = 0;
        android.graphics.drawable.Drawable skipBehindIconRes = null;
        int theProgressIndicatorColor = 0;
        int theTitleColor = 0;
        android.graphics.drawable.Drawable theme_miniplayer_default_image = null;
        android.graphics.drawable.Drawable tint = null;
        android.graphics.Typeface trackTitleFont = null;
        // True when the theme gives no skip-behind icon. That includes a null theme, because
        // skipBehindIconRes then stays null.
        boolean theme_miniplayer_skipbehind_iconMiniplayer_skipbehindIconAndroidDrawable = false;

        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.miniplayer_iconColor
                    theIconColor = theme.getMiniplayer_iconColor();
                    // read theme.miniplayer_backgroundColor
                    theBackgroundColor = theme.getMiniplayer_backgroundColor();
                    // read theme.miniplayer_progress_indicator_backgroundcolor
                    theProgressIndicatorBackgroundcolor = theme.getMiniplayer_progress_indicator_backgroundcolor();
                    // read theme.miniplayer_skipbehind_icon
                    skipBehindIconRes = theme.getMiniplayer_skipbehind_icon();
                    // read theme.miniplayer_progress_indicator_color
                    theProgressIndicatorColor = theme.getMiniplayer_progress_indicator_color();
                    // read theme.miniplayer_track_title_textColor
                    theTitleColor = theme.getMiniplayer_track_title_textColor();
                    // read theme.miniplayer_default_image
                    theme_miniplayer_default_image = theme.getMiniplayer_default_image();
                    // read theme.miniplayer_track_title_font
                    trackTitleFont = theme.getMiniplayer_track_title_font();
                }


                // read (theme.miniplayer_skipbehind_icon) == (null)
                theme_miniplayer_skipbehind_iconMiniplayer_skipbehindIconAndroidDrawable = (skipBehindIconRes) == (null);
            // Records the chosen branch in the local copy of the flags: 0x8 for the fallback icon,
            // 0x4 for the theme's icon.
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_miniplayer_skipbehind_iconMiniplayer_skipbehindIconAndroidDrawable) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
        }
        // If the theme has no skip icon, the rewind drawable is loaded through AppCompatResources
        // with the button's own context; otherwise the theme's drawable is used. For example, a
        // null theme shows rewind.
        if ((dirtyFlags & 0x3L) != 0) {

            // read (theme.miniplayer_skipbehind_icon) == (null) ? @drawable/rewind : theme.miniplayer_skipbehind_icon
            tint = ((theme_miniplayer_skipbehind_iconMiniplayer_skipbehindIconAndroidDrawable) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(this.skipBehind.getContext(), R.drawable.rewind)) : (skipBehindIconRes));
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // Tint lists are only applied on API 21 and above; on older builds these views keep
            // their own tint.
            if (getBuildSdkInt() >= 21) {

                // The buffering spinner and the skip icon share the icon colour.
                this.buffering.setIndeterminateTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theIconColor));
                this.progress.setProgressTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theProgressIndicatorColor));
                this.skipBehind.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theIconColor));
            }

            // A null default image clears the artwork view.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.image, theme_miniplayer_default_image);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.miniPlayer, androidx.databinding.adapters.Converters.convertColorToDrawable(theBackgroundColor));
            // The progress bar's background takes the indicator background colour; its fill was
            // tinted with the indicator colour above.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.progress, androidx.databinding.adapters.Converters.convertColorToDrawable(theProgressIndicatorBackgroundcolor));
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.skipBehind, tint);
            this.title.setTextColor(theTitleColor);
            // A null typeface leaves the title in the default font.
            this.title.setTypeface(trackTitleFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
        flag 2 (0x4L): theme.miniplayer_skipbehind_icon != null
        flag 3 (0x8L): theme.miniplayer_skipbehind_icon == null
    flag mapping end*/
}
