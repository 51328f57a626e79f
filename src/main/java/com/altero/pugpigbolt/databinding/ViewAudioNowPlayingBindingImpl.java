/*
 * Styles the now-playing header with values read from a BoltTheme. The heading gets a colour and
 * typeface; the track title, subtitle, link button and the message shown when nothing is playing
 * each get a colour, size and typeface. setTheme and setVariable store the theme, set bit 0 of
 * mDirtyFlags and request a rebind, while invalidateAll sets bit 1. executeBindings snapshots and
 * clears those bits under the object lock. When either bit is set, it re-reads all eleven values
 * and writes them to the views. The constructor maps the views once and calls invalidateAll, so
 * the first pass runs without any theme being set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ViewAudioNowPlayingBindingImpl extends ViewAudioNowPlayingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Places eight views reached only by id in slots 6 to 13. Slots 0 to 5 hold the six tagged
     * views, and slot 0 is the root playingNow.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_frame, 6);
        sViewsWithIds.put(R.id.image, 7);
        sViewsWithIds.put(R.id.image_space, 8);
        sViewsWithIds.put(R.id.header_container, 9);
        sViewsWithIds.put(R.id.title_container, 10);
        sViewsWithIds.put(R.id.subtitle_container, 11);
        sViewsWithIds.put(R.id.subtitle_space, 12);
        sViewsWithIds.put(R.id.url_container, 13);
    }

    public ViewAudioNowPlayingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The six tagged views plus eight id-only views fill exactly these 14 slots, indices 0 to
        // 13.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ViewAudioNowPlayingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must follow the superclass constructor's parameter order. A swapped slot would
        // give a field the wrong view, or throw ClassCastException where the types differ.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[7]
            , (com.google.android.material.card.MaterialCardView) bindings[6]
            , (android.widget.Space) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.Space) bindings[12]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (android.widget.FrameLayout) bindings[13]
            );
        // Clears the binding tags on the six tagged views, root included, once they have been
        // located.
        this.heading.setTag(null);
        this.playingNothingMessage.setTag(null);
        this.playingNow.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        this.url.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x2 and schedules the first styling pass.
        invalidateAll();
    }

    /**
     * Overwrites instead of ORing, so a pending bit 0 is dropped. executeBindings reacts to either
     * bit alike, so no update is lost.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True while any bit remains set; only executeBindings clears them.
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
     * Returns true only for BR.theme. Any other id leaves the binding untouched and returns false,
     * and a value that is not a BoltTheme throws ClassCastException.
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
     * A null theme is allowed. The next pass then writes colour 0, size 0f and null typefaces.
     */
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
        // Snapshot and clear under the lock. A setTheme during the rest of this pass sets bit 0
        // again and schedules another pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay in place when the theme is null.
        float themeAudioplayerHeaderviewNowplayingTrackSubtitleFontsize = 0f;
        int themeAudioplayerHeaderviewNowplayingTrackTitleTextcolor = 0;
        android.graphics.Typeface themeAudioplayerHeaderviewNowplayingTrackTitleFont = null;
        android.graphics.Typeface themeAudioplayerHeaderviewNowplayingTrackUrlFont = null;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themeAudioplayerHeaderviewNowplayingTrackUrlTextcolor = 0;
        int themeAudioplayerHeaderviewNowplayingTitleTextcolor = 0;
        android.graphics.Typeface themeAudioplayerHeaderviewNowplayingTrackSubtitleFont = null;
        float themeAudioplayerHeaderviewNowplayingTrackUrlFontsize = 0f;
        int themeAudioplayerHeaderviewNowplayingTrackSubtitleTextcolor = 0;
        float themeAudioplayerHeaderviewNowplayingTrackTitleFontsize = 0f;
        android.graphics.Typeface themeAudioplayerHeaderviewNowplayingTitleFont = null;

        // Mask 0x3 joins bit 0 (theme set) and bit 1 (full invalidate). For example, flags 0x2
        // from the constructor give 0x2 & 0x3 = 2, so all values are read.
        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.audioplayer_headerview_nowplaying_track_subtitle_fontsize
                    themeAudioplayerHeaderviewNowplayingTrackSubtitleFontsize = theme.getAudioplayer_headerview_nowplaying_track_subtitle_fontsize();
                    // read theme.audioplayer_headerview_nowplaying_track_title_textcolor
                    themeAudioplayerHeaderviewNowplayingTrackTitleTextcolor = theme.getAudioplayer_headerview_nowplaying_track_title_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_track_title_font
                    themeAudioplayerHeaderviewNowplayingTrackTitleFont = theme.getAudioplayer_headerview_nowplaying_track_title_font();
                    // read theme.audioplayer_headerview_nowplaying_track_url_font
                    themeAudioplayerHeaderviewNowplayingTrackUrlFont = theme.getAudioplayer_headerview_nowplaying_track_url_font();
                    // read theme.audioplayer_headerview_nowplaying_track_url_textcolor
                    themeAudioplayerHeaderviewNowplayingTrackUrlTextcolor = theme.getAudioplayer_headerview_nowplaying_track_url_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_title_textcolor
                    themeAudioplayerHeaderviewNowplayingTitleTextcolor = theme.getAudioplayer_headerview_nowplaying_title_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_track_subtitle_font
                    themeAudioplayerHeaderviewNowplayingTrackSubtitleFont = theme.getAudioplayer_headerview_nowplaying_track_subtitle_font();
                    // read theme.audioplayer_headerview_nowplaying_track_url_fontsize
                    themeAudioplayerHeaderviewNowplayingTrackUrlFontsize = theme.getAudioplayer_headerview_nowplaying_track_url_fontsize();
                    // read theme.audioplayer_headerview_nowplaying_track_subtitle_textcolor
                    themeAudioplayerHeaderviewNowplayingTrackSubtitleTextcolor = theme.getAudioplayer_headerview_nowplaying_track_subtitle_textcolor();
                    // read theme.audioplayer_headerview_nowplaying_track_title_fontsize
                    themeAudioplayerHeaderviewNowplayingTrackTitleFontsize = theme.getAudioplayer_headerview_nowplaying_track_title_fontsize();
                    // read theme.audioplayer_headerview_nowplaying_title_font
                    themeAudioplayerHeaderviewNowplayingTitleFont = theme.getAudioplayer_headerview_nowplaying_title_font();
                }
        }
        // Uses the same mask, so values are written only in a pass that just read them.
        if ((dirtyFlags & 0x3L) != 0) {

            // The heading gets the header title colour and font but no size call, so it keeps
            // whatever text size it already has.
            this.heading.setTextColor(themeAudioplayerHeaderviewNowplayingTitleTextcolor);
            this.heading.setTypeface(themeAudioplayerHeaderviewNowplayingTitleFont);
            // The nothing-playing message reuses the track title colour, size and font. Sizes from
            // this adapter are applied in pixels.
            this.playingNothingMessage.setTextColor(themeAudioplayerHeaderviewNowplayingTrackTitleTextcolor);
            TextViewBindingAdapter.setTextSize(this.playingNothingMessage, themeAudioplayerHeaderviewNowplayingTrackTitleFontsize);
            this.playingNothingMessage.setTypeface(themeAudioplayerHeaderviewNowplayingTrackTitleFont);
            this.subtitle.setTextColor(themeAudioplayerHeaderviewNowplayingTrackSubtitleTextcolor);
            TextViewBindingAdapter.setTextSize(this.subtitle, themeAudioplayerHeaderviewNowplayingTrackSubtitleFontsize);
            this.subtitle.setTypeface(themeAudioplayerHeaderviewNowplayingTrackSubtitleFont);
            this.title.setTextColor(themeAudioplayerHeaderviewNowplayingTrackTitleTextcolor);
            TextViewBindingAdapter.setTextSize(this.title, themeAudioplayerHeaderviewNowplayingTrackTitleFontsize);
            this.title.setTypeface(themeAudioplayerHeaderviewNowplayingTrackTitleFont);
            // url is a MaterialButton, a TextView subclass, so it takes the same colour, size and
            // typeface setters as the text views.
            this.url.setTextColor(themeAudioplayerHeaderviewNowplayingTrackUrlTextcolor);
            TextViewBindingAdapter.setTextSize(this.url, themeAudioplayerHeaderviewNowplayingTrackUrlFontsize);
            this.url.setTypeface(themeAudioplayerHeaderviewNowplayingTrackUrlFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
