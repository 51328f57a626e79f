/*
 * Applies a theme's audio player colours, images, fonts and text sizes to the audio control bar:
 * the root background, the track, skip and share buttons, the download and downloaded icons, the
 * playback-rate button, the seek slider and the elapsed and total time texts. setTheme and
 * invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings later takes and
 * clears those bits under the lock and, if either is set, reads every value from the theme, fills
 * missing images with default drawables, and pushes everything to the views in one pass. The
 * play/pause, buffering and downloading views are mapped but never bound here.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ViewAudioControlsBindingImpl extends ViewAudioControlsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The five views listed here carry no theme bindings and are found by id into slots 12 to
        // 16. Every bound view sits in slots 1 to 11 and is found through its layout tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.play_pause_container, 12);
        sViewsWithIds.put(R.id.play_pause, 13);
        sViewsWithIds.put(R.id.buffering, 14);
        sViewsWithIds.put(R.id.download_container, 15);
        sViewsWithIds.put(R.id.downloading_indicator, 16);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ViewAudioControlsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seventeen slots: 0 is the root constraint layout, 1 to 11 the tagged views, 12 to 16 the
        // id-table views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private ViewAudioControlsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each slot is cast to the view type the base class expects; a layout whose view at that
        // slot has another type fails here with ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[14]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[9]
            , (android.widget.FrameLayout) bindings[15]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[16]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[7]
            , (com.altero.pugpigaudio.ui.views.AudioPlayPauseButton) bindings[13]
            , (android.widget.FrameLayout) bindings[12]
            , (com.altero.pugpigaudio.ui.views.AudioMaterialButton) bindings[4]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[6]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[11]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[8]
            , (com.altero.pugpigaudio.ui.views.AudioImageButton) bindings[5]
            , (com.google.android.material.slider.RangeSlider) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the binding tags on the root and the eleven tagged views once mapBindings has
        // used them. The id-table views are not touched.
        this.download.setTag(null);
        this.downloadedIndicator.setTag(null);
        this.mboundView0.setTag(null);
        this.nextTrack.setTag(null);
        this.playbackRate.setTag(null);
        this.previousTrack.setTag(null);
        this.share.setTag(null);
        this.skipAhead.setTag(null);
        this.skipBehind.setTag(null);
        this.slider.setTag(null);
        this.timeElapsed.setTag(null);
        this.trackLength.setTag(null);
        // Registers this binding on the root view so it can be looked up from it, then
        // invalidateAll schedules the first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs. Earlier bits are irrelevant, because every non-zero value
            // under the 0x3 mask leads to the same full rebind.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A set bit means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is recognised; any other id returns false. A non-BoltTheme value
        // throws ClassCastException on the cast.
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
        this.mTheme = Theme;
        synchronized(this) {
            // Example: a fresh binding holds 0x2 from invalidateAll; setting a theme makes it 0x3,
            // and a single pass handles both.
            mDirtyFlags |= 0x1L;
        }
        // Observers of the bindable theme are notified now, while the views change only when the
        // requested rebind runs.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0 no observable is registered, so no field change can need a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under one lock means a setTheme arriving mid-pass sets its bit
            // afresh and earns another pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The theme is read once into a local. The defaults below (colour 0, null font and image,
        // size 0f) are what a null theme binds.
        BoltTheme theme = mTheme;
        int themeAudioplayerControlBackgroundcolor = 0;
        int themeAudioplayerControlDownloadbuttonTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlDownloadbuttonImage = null;
        int themeAudioplayerControlCheckTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlCheckImage = null;
        int themeAudioplayerControlNexttrackbuttonTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlNexttrackbuttonImage = null;
        int themeAudioplayerControlPlaybackrateBackgroundcolor = 0;
        int themeAudioplayerControlPlaybackrateOutlinecolor = 0;
        int themeAudioplayerControlPlaybackrateTextcolor = 0;
        android.graphics.Typeface themeAudioplayerControlPlaybackrateFont = null;
        float themeAudioplayerControlPlaybackrateFontsize = 0f;
        int themeAudioplayerControlPrevioustrackTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlPrevioustrackImage = null;
        int themeAudioplayerControlSharebuttonTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlSharebuttonImage = null;
        int themeAudioplayerControlSkipaheadbuttonTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlSkipaheadbuttonImage = null;
        int themeAudioplayerControlSkipbehindbuttonTintcolor = 0;
        android.graphics.drawable.Drawable themeAudioplayerControlSkipbehindbuttonImage = null;
        int themeAudioplayerControlSliderThumbtintcolor = 0;
        int themeAudioplayerControlSliderTintcolor = 0;
        int themeAudioplayerControlTimeelapsedTextcolor = 0;
        android.graphics.Typeface themeAudioplayerControlTimeelapsedFont = null;
        float themeAudioplayerControlTimeelapsedFontsize = 0f;
        int themeAudioplayerControlTracklengthTextcolor = 0;
        android.graphics.Typeface themeAudioplayerControlTracklengthFont = null;
        float themeAudioplayerControlTracklengthFontsize = 0f;

        // Theme values are read only when the theme bit or the invalidate bit is set. An empty
        // flag set leaves every local at its default and skips the views too.
        if ((dirtyFlags & 0x3L) != 0) {
            // With no theme every getter is skipped, but the image fallbacks below still run.
            if (theme != null) {
                themeAudioplayerControlBackgroundcolor = theme.getAudioplayer_control_backgroundcolor();
                themeAudioplayerControlDownloadbuttonTintcolor = theme.getAudioplayer_control_downloadbutton_tintcolor();
                themeAudioplayerControlDownloadbuttonImage = theme.getAudioplayer_control_downloadbutton_image();
                themeAudioplayerControlCheckTintcolor = theme.getAudioplayer_control_check_tintcolor();
                themeAudioplayerControlCheckImage = theme.getAudioplayer_control_check_image();
                themeAudioplayerControlNexttrackbuttonTintcolor = theme.getAudioplayer_control_nexttrackbutton_tintcolor();
                themeAudioplayerControlNexttrackbuttonImage = theme.getAudioplayer_control_nexttrackbutton_image();
                themeAudioplayerControlPlaybackrateBackgroundcolor = theme.getAudioplayer_control_playbackrate_backgroundcolor();
                themeAudioplayerControlPlaybackrateOutlinecolor = theme.getAudioplayer_control_playbackrate_outlinecolor();
                themeAudioplayerControlPlaybackrateTextcolor = theme.getAudioplayer_control_playbackrate_textcolor();
                themeAudioplayerControlPlaybackrateFont = theme.getAudioplayer_control_playbackrate_font();
                themeAudioplayerControlPlaybackrateFontsize = theme.getAudioplayer_control_playbackrate_fontsize();
                themeAudioplayerControlPrevioustrackTintcolor = theme.getAudioplayer_control_previoustrack_tintcolor();
                themeAudioplayerControlPrevioustrackImage = theme.getAudioplayer_control_previoustrack_image();
                themeAudioplayerControlSharebuttonTintcolor = theme.getAudioplayer_control_sharebutton_tintcolor();
                themeAudioplayerControlSharebuttonImage = theme.getAudioplayer_control_sharebutton_image();
                themeAudioplayerControlSkipaheadbuttonTintcolor = theme.getAudioplayer_control_skipaheadbutton_tintcolor();
                themeAudioplayerControlSkipaheadbuttonImage = theme.getAudioplayer_control_skipaheadbutton_image();
                themeAudioplayerControlSkipbehindbuttonTintcolor = theme.getAudioplayer_control_skipbehindbutton_tintcolor();
                themeAudioplayerControlSkipbehindbuttonImage = theme.getAudioplayer_control_skipbehindbutton_image();
                themeAudioplayerControlSliderThumbtintcolor = theme.getAudioplayer_control_slider_thumbtintcolor();
                themeAudioplayerControlSliderTintcolor = theme.getAudioplayer_control_slider_tintcolor();
                themeAudioplayerControlTimeelapsedTextcolor = theme.getAudioplayer_control_timeelapsed_textcolor();
                themeAudioplayerControlTimeelapsedFont = theme.getAudioplayer_control_timeelapsed_font();
                themeAudioplayerControlTimeelapsedFontsize = theme.getAudioplayer_control_timeelapsed_fontsize();
                themeAudioplayerControlTracklengthTextcolor = theme.getAudioplayer_control_tracklength_textcolor();
                themeAudioplayerControlTracklengthFont = theme.getAudioplayer_control_tracklength_font();
                themeAudioplayerControlTracklengthFontsize = theme.getAudioplayer_control_tracklength_fontsize();
            }
            // Each image falls back to a bundled drawable when the theme is null or returns null
            // for that image. Each default is loaded with its own view's context. Example: with no
            // theme, download shows R.drawable.download, next track shows the platform
            // ic_media_next, and skip ahead shows ic_media_ff.
            themeAudioplayerControlDownloadbuttonImage = themeAudioplayerControlDownloadbuttonImage == null ? AppCompatResources.getDrawable(download.getContext(), R.drawable.download) : themeAudioplayerControlDownloadbuttonImage;
            themeAudioplayerControlCheckImage = themeAudioplayerControlCheckImage == null ? AppCompatResources.getDrawable(downloadedIndicator.getContext(), android.R.drawable.checkbox_on_background) : themeAudioplayerControlCheckImage;
            themeAudioplayerControlNexttrackbuttonImage = themeAudioplayerControlNexttrackbuttonImage == null ? AppCompatResources.getDrawable(nextTrack.getContext(), android.R.drawable.ic_media_next) : themeAudioplayerControlNexttrackbuttonImage;
            themeAudioplayerControlPrevioustrackImage = themeAudioplayerControlPrevioustrackImage == null ? AppCompatResources.getDrawable(previousTrack.getContext(), android.R.drawable.ic_media_previous) : themeAudioplayerControlPrevioustrackImage;
            themeAudioplayerControlSharebuttonImage = themeAudioplayerControlSharebuttonImage == null ? AppCompatResources.getDrawable(share.getContext(), R.drawable.audio_share) : themeAudioplayerControlSharebuttonImage;
            themeAudioplayerControlSkipaheadbuttonImage = themeAudioplayerControlSkipaheadbuttonImage == null ? AppCompatResources.getDrawable(skipAhead.getContext(), android.R.drawable.ic_media_ff) : themeAudioplayerControlSkipaheadbuttonImage;
            themeAudioplayerControlSkipbehindbuttonImage = themeAudioplayerControlSkipbehindbuttonImage == null ? AppCompatResources.getDrawable(skipBehind.getContext(), android.R.drawable.ic_media_rew) : themeAudioplayerControlSkipbehindbuttonImage;
        }
        // The same mask again, so the apply step runs exactly when the read step did and the views
        // always receive the values just computed.
        if ((dirtyFlags & 0x3L) != 0) {
            // Image and background tint lists exist on views from API 21. On older devices the
            // icons and the playback-rate background are not tinted here, while images, text
            // colours, fonts and sizes below are still applied.
            if (getBuildSdkInt() >= 21) {
                this.download.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlDownloadbuttonTintcolor));
                this.downloadedIndicator.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlCheckTintcolor));
                this.nextTrack.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlNexttrackbuttonTintcolor));
                this.playbackRate.setBackgroundTintList(Converters.convertColorToColorStateList(themeAudioplayerControlPlaybackrateBackgroundcolor));
                this.previousTrack.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlPrevioustrackTintcolor));
                this.share.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSharebuttonTintcolor));
                this.skipAhead.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSkipaheadbuttonTintcolor));
                this.skipBehind.setImageTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSkipbehindbuttonTintcolor));
            }
            // Colour 0 from a null theme converts to a fully transparent background.
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeAudioplayerControlBackgroundcolor));
            // Images are set unconditionally; after the fallbacks above they come from the theme
            // or the defaults.
            ImageViewBindingAdapter.setImageDrawable(this.download, themeAudioplayerControlDownloadbuttonImage);
            ImageViewBindingAdapter.setImageDrawable(this.downloadedIndicator, themeAudioplayerControlCheckImage);
            ImageViewBindingAdapter.setImageDrawable(this.nextTrack, themeAudioplayerControlNexttrackbuttonImage);
            // Stroke, text colour, font and size style the playback-rate button on every API
            // level; only its background tint was gated above.
            this.playbackRate.setStrokeColor(Converters.convertColorToColorStateList(themeAudioplayerControlPlaybackrateOutlinecolor));
            this.playbackRate.setTextColor(themeAudioplayerControlPlaybackrateTextcolor);
            this.playbackRate.setTypeface(themeAudioplayerControlPlaybackrateFont);
            // This adapter passes the size in pixels (TypedValue.COMPLEX_UNIT_PX), so theme font
            // sizes are raw pixel values; a null theme gives size 0.
            TextViewBindingAdapter.setTextSize(this.playbackRate, themeAudioplayerControlPlaybackrateFontsize);
            ImageViewBindingAdapter.setImageDrawable(this.previousTrack, themeAudioplayerControlPrevioustrackImage);
            ImageViewBindingAdapter.setImageDrawable(this.share, themeAudioplayerControlSharebuttonImage);
            ImageViewBindingAdapter.setImageDrawable(this.skipAhead, themeAudioplayerControlSkipaheadbuttonImage);
            ImageViewBindingAdapter.setImageDrawable(this.skipBehind, themeAudioplayerControlSkipbehindbuttonImage);
            // The slider's thumb and track tints are set with no API check.
            this.slider.setThumbTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSliderThumbtintcolor));
            this.slider.setTrackTintList(Converters.convertColorToColorStateList(themeAudioplayerControlSliderTintcolor));
            // The elapsed and total time texts are themed the same way: colour, then font, then a
            // pixel size.
            this.timeElapsed.setTextColor(themeAudioplayerControlTimeelapsedTextcolor);
            this.timeElapsed.setTypeface(themeAudioplayerControlTimeelapsedFont);
            TextViewBindingAdapter.setTextSize(this.timeElapsed, themeAudioplayerControlTimeelapsedFontsize);
            this.trackLength.setTextColor(themeAudioplayerControlTracklengthTextcolor);
            this.trackLength.setTypeface(themeAudioplayerControlTracklengthFont);
            TextViewBindingAdapter.setTextSize(this.trackLength, themeAudioplayerControlTracklengthFontsize);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
