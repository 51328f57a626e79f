/*
 * Applies a BoltTheme's track-list cell styling to one audio list item: the title, duration,
 * separator and subtitle texts, the cell background, and the images and tint of the download and
 * drag-handle buttons. setTheme and setVariable store the theme, set a bit in mDirtyFlags and
 * request a rebind. executeBindings later takes and clears those bits under the object lock. If
 * bit 0 or bit 1 was set, it re-reads every theme value and pushes it to the views. The
 * constructor calls invalidateAll, so one pass runs even when no theme is ever set, using default
 * values.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ViewAudioItemBindingImpl extends ViewAudioItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 7 to 13 of the 14-slot array that mapBindings fills. Slots 0 to 6 are
     * the views whose tags the constructor clears, and slot 0 is the root container.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_frame, 7);
        sViewsWithIds.put(R.id.image, 8);
        sViewsWithIds.put(R.id.image_space, 9);
        sViewsWithIds.put(R.id.bottom_row, 10);
        sViewsWithIds.put(R.id.handle_space, 11);
        sViewsWithIds.put(R.id.download_frame, 12);
        sViewsWithIds.put(R.id.downloading, 13);
    }

    public ViewAudioItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is one more than the highest slot index, 13, that the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ViewAudioItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts each slot to its widget type in the superclass's parameter order. The 0 is the
        // count of observed local fields, which matches onFieldChange never reporting a change.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[10]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[5]
            , (android.widget.FrameLayout) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.Space) bindings[11]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.Space) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the tags that let mapBindings locate these seven views, so each view's tag is
        // free for other uses.
        this.download.setTag(null);
        this.duration.setTag(null);
        this.handle.setTag(null);
        this.listItemContainer.setTag(null);
        this.separator.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x2 and schedules the first pass, so views get
        // theme values or defaults without waiting for setTheme.
        invalidateAll();
    }

    /**
     * Assigns instead of ORing, so a pending bit 0 is dropped. Nothing is lost, because
     * executeBindings treats either bit the same way through mask 0x3.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True while any bit is set; only executeBindings clears them.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only the BR.theme id and returns false for any other id, leaving state untouched. A
     * value that is not a BoltTheme makes the cast throw ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * A null theme is accepted, and the next pass then applies default values. executeBindings
     * reads mTheme only after taking the flags.
     */
    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells observers that the theme property changed; the views update only when the
        // requested rebind runs.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshots and clears the bits under the lock. A setTheme that arrives during this pass
        // sets fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay in place when the theme is null: colours 0, sizes 0f, fonts and
        // images null.
        float themeAudioplayerTracklistCellSubtitleFontsize = 0f;
        android.graphics.Typeface themeAudioplayerTracklistCellTitleFont = null;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themeAudioplayerTracklistCellBackgroundcolor = 0;
        float themeAudioplayerTracklistCellTitleFontsize = 0f;
        int themeAudioplayerTracklistCellDownloadbuttonTintcolor = 0;
        int themeAudioplayerTracklistCellTitleTextcolor = 0;
        int themeAudioplayerTracklistCellSubtitleTextcolor = 0;
        boolean themeAudioplayerTracklistCellDownloadbuttonImageNull = false;
        boolean themeAudioplayerTracklistCellDragbuttonImageNull = false;
        android.graphics.Typeface themeAudioplayerTracklistCellSubtitleFont = null;
        android.graphics.drawable.Drawable themeAudioplayerTracklistCellDownloadbuttonImage = null;
        android.graphics.drawable.Drawable themeAudioplayerTracklistCellDragbuttonImage = null;

        // Bit 0 (setTheme) and bit 1 (invalidateAll) each cause a full re-read. For example, flags
        // 0x1 give 0x1 & 0x3 = 1, so every value is read again.
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.audioplayer_tracklist_cell_title_fontsize
                    themeAudioplayerTracklistCellTitleFontsize = theme.getAudioplayer_tracklist_cell_title_fontsize();
                    // read theme.audioplayer_tracklist_cell_subtitle_font
                    themeAudioplayerTracklistCellSubtitleFont = theme.getAudioplayer_tracklist_cell_subtitle_font();
                    // read theme.audioplayer_tracklist_cell_backgroundcolor
                    themeAudioplayerTracklistCellBackgroundcolor = theme.getAudioplayer_tracklist_cell_backgroundcolor();
                    // read theme.audioplayer_tracklist_cell_subtitle_textcolor
                    themeAudioplayerTracklistCellSubtitleTextcolor = theme.getAudioplayer_tracklist_cell_subtitle_textcolor();
                    // read theme.audioplayer_tracklist_cell_downloadbutton_image
                    themeAudioplayerTracklistCellDownloadbuttonImage = theme.getAudioplayer_tracklist_cell_downloadbutton_image();
                    // read theme.audioplayer_tracklist_cell_dragbutton_image
                    themeAudioplayerTracklistCellDragbuttonImage = theme.getAudioplayer_tracklist_cell_dragbutton_image();
                    // read theme.audioplayer_tracklist_cell_title_font
                    themeAudioplayerTracklistCellTitleFont = theme.getAudioplayer_tracklist_cell_title_font();
                    // read theme.audioplayer_tracklist_cell_title_textcolor
                    themeAudioplayerTracklistCellTitleTextcolor = theme.getAudioplayer_tracklist_cell_title_textcolor();
                    // read theme.audioplayer_tracklist_cell_subtitle_fontsize
                    themeAudioplayerTracklistCellSubtitleFontsize = theme.getAudioplayer_tracklist_cell_subtitle_fontsize();
                    // read theme.audioplayer_tracklist_cell_downloadbutton_tintcolor
                    themeAudioplayerTracklistCellDownloadbuttonTintcolor = theme.getAudioplayer_tracklist_cell_downloadbutton_tintcolor();
                }


                // read theme.audioplayer_tracklist_cell_downloadbutton_image == null
                themeAudioplayerTracklistCellDownloadbuttonImageNull = (themeAudioplayerTracklistCellDownloadbuttonImage) == (null);

                // read theme.audioplayer_tracklist_cell_dragbutton_image == null
                themeAudioplayerTracklistCellDragbuttonImageNull = (themeAudioplayerTracklistCellDragbuttonImage) == (null);
            // Records on the local copy whether the download image was missing: 0x8 if it was
            // null, 0x4 if not. These bits live only for this pass, because mDirtyFlags is already
            // cleared.
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerTracklistCellDownloadbuttonImageNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(themeAudioplayerTracklistCellDragbuttonImageNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            // Falls back to the packaged download and reorder drawables, loaded with each button's
            // own context, when the theme gives no image or is null. For example, a theme with a
            // drag image but no download image keeps its drag image and gets R.drawable.download.
            if((dirtyFlags & 0x3L) != 0) {

                    // read themeAudioplayerTracklistCellDownloadbuttonImageNull ? @drawable/download : themeAudioplayerTracklistCellDownloadbuttonImage
                    themeAudioplayerTracklistCellDownloadbuttonImage = themeAudioplayerTracklistCellDownloadbuttonImageNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(download.getContext(), R.drawable.download) : themeAudioplayerTracklistCellDownloadbuttonImage;
                    // read themeAudioplayerTracklistCellDragbuttonImageNull ? @drawable/reorder : themeAudioplayerTracklistCellDragbuttonImage
                    themeAudioplayerTracklistCellDragbuttonImage = themeAudioplayerTracklistCellDragbuttonImageNull ? androidx.appcompat.content.res.AppCompatResources.getDrawable(handle.getContext(), R.drawable.reorder) : themeAudioplayerTracklistCellDragbuttonImage;
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // setImageTintList exists only from API 21, so on older devices the download button
            // stays untinted.
            if (getBuildSdkInt() >= 21) {
                this.download.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeAudioplayerTracklistCellDownloadbuttonTintcolor));
            }
            this.download.setImageDrawable(themeAudioplayerTracklistCellDownloadbuttonImage);
            this.duration.setTextColor(themeAudioplayerTracklistCellSubtitleTextcolor);
            this.duration.setTypeface(themeAudioplayerTracklistCellSubtitleFont);
            // The adapter applies the float as a size in pixels.
            TextViewBindingAdapter.setTextSize(this.duration, themeAudioplayerTracklistCellSubtitleFontsize);
            this.handle.setImageDrawable(themeAudioplayerTracklistCellDragbuttonImage);
            // Wraps the colour in a drawable. With a null theme the colour is 0, which is fully
            // transparent.
            ViewBindingAdapter.setBackground(this.listItemContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(themeAudioplayerTracklistCellBackgroundcolor));
            // The separator and subtitle share the duration's subtitle colour, font and size, so
            // one theme change restyles all three together.
            this.separator.setTextColor(themeAudioplayerTracklistCellSubtitleTextcolor);
            this.separator.setTypeface(themeAudioplayerTracklistCellSubtitleFont);
            TextViewBindingAdapter.setTextSize(this.separator, themeAudioplayerTracklistCellSubtitleFontsize);
            this.subtitle.setTextColor(themeAudioplayerTracklistCellSubtitleTextcolor);
            this.subtitle.setTypeface(themeAudioplayerTracklistCellSubtitleFont);
            TextViewBindingAdapter.setTextSize(this.subtitle, themeAudioplayerTracklistCellSubtitleFontsize);
            this.title.setTextColor(themeAudioplayerTracklistCellTitleTextcolor);
            this.title.setTypeface(themeAudioplayerTracklistCellTitleFont);
            TextViewBindingAdapter.setTextSize(this.title, themeAudioplayerTracklistCellTitleFontsize);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
        flag 2 (0x4L): theme.audioplayer_tracklist_cell_downloadbutton_image != null
        flag 3 (0x8L): theme.audioplayer_tracklist_cell_downloadbutton_image == null
        flag 4 (0x10L): theme.audioplayer_tracklist_cell_dragbutton_image != null
        flag 5 (0x20L): theme.audioplayer_tracklist_cell_dragbutton_image == null
    flag mapping end*/
}
