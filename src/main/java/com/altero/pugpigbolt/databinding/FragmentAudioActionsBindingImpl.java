/*
 * Binds a BoltTheme to the audio actions layout by setting colours, fonts, text sizes and icons on
 * a three-line header (title, subtitle, duration) and six MaterialButtons. The constructor
 * resolves the views into a 15-slot array with mapBindings, passes them to the superclass and
 * calls invalidateAll. setTheme and invalidateAll set bits in mDirtyFlags under a lock and request
 * a rebind. executeBindings later takes and clears those bits, and when bit 0x1 or 0x2 is set it
 * reads every theme property in one pass and applies them to the views. Any button icon the theme
 * leaves null is replaced by a bundled drawable.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentAudioActionsBindingImpl extends FragmentAudioActionsBinding {

    /**
     * Null because the layout includes no other layouts, so mapBindings has no included bindings
     * to create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Gives the five views that take no bound values the array slots 10 to 14, after the ten
        // bound views in slots 0 to 9. The constructor's casts rely on these exact slot numbers,
        // so changing a slot here means changing the matching index there.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.header_container, 10);
        sViewsWithIds.put(R.id.header_icon_frame, 11);
        sViewsWithIds.put(R.id.header_icon, 12);
        sViewsWithIds.put(R.id.button_layout, 13);
        sViewsWithIds.put(R.id.HorizontalLine, 14);
    }

    public FragmentAudioActionsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 15 is the highest slot, 14, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private FragmentAudioActionsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observable local fields, which is why onFieldChange never has
        // anything to react to. The arguments must follow the superclass constructor's parameter
        // order, and each cast picks the slot holding that view; for example, slot 14 is the
        // HorizontalLine view registered above.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[14]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[13]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[12]
            , (com.google.android.material.card.MaterialCardView) bindings[11]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            );
        // Clears the tags on the ten views in slots 0 to 9 once mapBindings has read them into the
        // array.
        this.addToQueue.setTag(null);
        this.audioActions.setTag(null);
        this.goToParent.setTag(null);
        this.goToQueue.setTag(null);
        this.headerDuration.setTag(null);
        this.headerSubtitle.setTag(null);
        this.headerTitle.setTag(null);
        this.playNext.setTag(null);
        this.playNow.setTag(null);
        this.share.setTag(null);
        // Lets this binding be found again later from its root view.
        setRootTag(root);
        // Marks everything dirty so the first executeBindings pass styles the views even before
        // any theme is set; in that case every icon gets its fallback drawable.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0x2 and replaces any pending 0x1. Nothing is lost, because
                // executeBindings treats 0x1 and 0x2 alike through the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock the writers use. The result is true from any
        // setTheme or invalidateAll call until executeBindings takes and clears the bits.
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
        // Only BR.theme is accepted; any other id returns false without touching state. A value
        // that is not a BoltTheme makes the cast throw ClassCastException, while null passes and
        // clears the theme.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        // Stores the theme before setting the dirty bit, so the rebind requested below reads the
        // new value.
        this.mTheme = Theme;
        synchronized(this) {
            // Bit 0x1 means the theme changed. It is OR-ed in so that a pending 0x2 from
            // invalidateAll survives.
            mDirtyFlags |= 0x1L;
        }
        // Observers of the theme property are notified before the rebind is requested.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the count is 0), so there is never a change to
        // handle and this never asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes a snapshot of the flags and clears them in one locked step. A setTheme arriving
        // after this point sets the bits again and requests another pass, so its change is not
        // lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The locals start at 0 and null and stay that way when the theme is null. That gives a
        // text colour of 0 (fully transparent in ARGB), a text size of 0 and null typefaces, while
        // every icon falls back to its bundled drawable.
        float theme_audioplayer_actions_header_duration_fontsize = 0;
        int theme_audioplayer_actions_button_textcolor = 0;
        boolean theme_audioplayer_actions_shareurl_iconAndroidJavaLangObjectNull = false;
        android.graphics.drawable.Drawable theme_audioplayer_actions_shareurl_icon = null;
        boolean theme_audioplayer_actions_gotoparent_iconAndroidJavaLangObjectNull = false;
        android.graphics.drawable.Drawable theme_audioplayer_actions_gotoparent_icon = null;
        boolean theme_audioplayer_actions_addtoqueue_iconAndroidJavaLangObjectNull = false;
        float theme_audioplayer_actions_header_subtitle_fontsize = 0;
        boolean theme_audioplayer_actions_playnext_iconAndroidJavaLangObjectNull = false;
        boolean theme_audioplayer_actions_gotoqueue_iconAndroidJavaLangObjectNull = false;
        boolean theme_audioplayer_actions_playnow_iconAndroidJavaLangObjectNull = false;
        android.graphics.Typeface theme_audioplayer_actions_header_duration_font = null;
        float theme_audioplayer_actions_header_title_fontsize = 0;
        int theme_audioplayer_actions_header_title_textcolor = 0;
        android.graphics.drawable.Drawable theme_audioplayer_actions_addtoqueue_icon = null;
        android.graphics.Typeface theme_audioplayer_actions_button_font = null;
        android.graphics.Typeface theme_audioplayer_actions_header_title_font = null;
        int theme_audioplayer_actions_header_duration_textcolor = 0;
        android.graphics.drawable.Drawable theme_audioplayer_actions_playnow_icon = null;
        android.graphics.drawable.Drawable theme_audioplayer_actions_gotoqueue_icon = null;
        int theme_audioplayer_actions_header_subtitle_textcolor = 0;
        android.graphics.drawable.Drawable theme_audioplayer_actions_playnext_icon = null;
        android.graphics.Typeface theme_audioplayer_actions_header_subtitle_font = null;
        int theme_audioplayer_actions_button_backgroundcolor = 0;

        // Reads the field once into a local so that every property in this pass comes from the
        // same theme object.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // The 0x3 mask tests both bits: 0x1 comes from setTheme and 0x2 from invalidateAll. With
        // neither bit set, nothing below runs and the views keep their current styling.
        if ((dirtyFlags & 0x3L) != 0) {
                // A null theme skips every getter, leaving the defaults declared above.
                if (theme != null) {
                    // read theme.audioplayer_actions_shareurl_icon
                    theme_audioplayer_actions_shareurl_icon = theme.getAudioplayer_actions_shareurl_icon();
                    // read theme.audioplayer_actions_header_title_font
                    theme_audioplayer_actions_header_title_font = theme.getAudioplayer_actions_header_title_font();
                    // read theme.audioplayer_actions_button_backgroundcolor
                    theme_audioplayer_actions_button_backgroundcolor = theme.getAudioplayer_actions_button_backgroundcolor();
                    // read theme.audioplayer_actions_header_duration_fontsize
                    theme_audioplayer_actions_header_duration_fontsize = theme.getAudioplayer_actions_header_duration_fontsize();
                    // read theme.audioplayer_actions_button_textcolor
                    theme_audioplayer_actions_button_textcolor = theme.getAudioplayer_actions_button_textcolor();
                    // read theme.audioplayer_actions_gotoparent_icon
                    theme_audioplayer_actions_gotoparent_icon = theme.getAudioplayer_actions_gotoparent_icon();
                    // read theme.audioplayer_actions_addtoqueue_icon
                    theme_audioplayer_actions_addtoqueue_icon = theme.getAudioplayer_actions_addtoqueue_icon();
                    // read theme.audioplayer_actions_header_subtitle_fontsize
                    theme_audioplayer_actions_header_subtitle_fontsize = theme.getAudioplayer_actions_header_subtitle_fontsize();
                    // read theme.audioplayer_actions_header_subtitle_font
                    theme_audioplayer_actions_header_subtitle_font = theme.getAudioplayer_actions_header_subtitle_font();
                    // read theme.audioplayer_actions_header_duration_textcolor
                    theme_audioplayer_actions_header_duration_textcolor = theme.getAudioplayer_actions_header_duration_textcolor();
                    // read theme.audioplayer_actions_header_duration_font
                    theme_audioplayer_actions_header_duration_font = theme.getAudioplayer_actions_header_duration_font();
                    // read theme.audioplayer_actions_header_subtitle_textcolor
                    theme_audioplayer_actions_header_subtitle_textcolor = theme.getAudioplayer_actions_header_subtitle_textcolor();
                    // read theme.audioplayer_actions_gotoqueue_icon
                    theme_audioplayer_actions_gotoqueue_icon = theme.getAudioplayer_actions_gotoqueue_icon();
                    // read theme.audioplayer_actions_playnow_icon
                    theme_audioplayer_actions_playnow_icon = theme.getAudioplayer_actions_playnow_icon();
                    // read theme.audioplayer_actions_header_title_fontsize
                    theme_audioplayer_actions_header_title_fontsize = theme.getAudioplayer_actions_header_title_fontsize();
                    // read theme.audioplayer_actions_header_title_textcolor
                    theme_audioplayer_actions_header_title_textcolor = theme.getAudioplayer_actions_header_title_textcolor();
                    // read theme.audioplayer_actions_button_font
                    theme_audioplayer_actions_button_font = theme.getAudioplayer_actions_button_font();
                    // read theme.audioplayer_actions_playnext_icon
                    theme_audioplayer_actions_playnext_icon = theme.getAudioplayer_actions_playnext_icon();
                }


            // theme.audioplayer_actions_shareurl_icon == null
            theme_audioplayer_actions_shareurl_iconAndroidJavaLangObjectNull = (theme_audioplayer_actions_shareurl_icon) == (null);
            // theme.audioplayer_actions_gotoparent_icon == null
            theme_audioplayer_actions_gotoparent_iconAndroidJavaLangObjectNull = (theme_audioplayer_actions_gotoparent_icon) == (null);
            // theme.audioplayer_actions_addtoqueue_icon == null
            theme_audioplayer_actions_addtoqueue_iconAndroidJavaLangObjectNull = (theme_audioplayer_actions_addtoqueue_icon) == (null);
            // theme.audioplayer_actions_playnext_icon == null
            theme_audioplayer_actions_playnext_iconAndroidJavaLangObjectNull = (theme_audioplayer_actions_playnext_icon) == (null);
            // theme.audioplayer_actions_gotoqueue_icon == null
            theme_audioplayer_actions_gotoqueue_iconAndroidJavaLangObjectNull = (theme_audioplayer_actions_gotoqueue_icon) == (null);
            // theme.audioplayer_actions_playnow_icon == null
            theme_audioplayer_actions_playnow_iconAndroidJavaLangObjectNull = (theme_audioplayer_actions_playnow_icon) == (null);
            // Records in bit pairs above 0x3 which side of each icon's null test was taken: share
            // uses 0x20/0x10, go-to-parent 0x8/0x4, add-to-queue 0x200/0x100, go-to-queue
            // 0x2000/0x1000, play-now 0x800/0x400 and play-next 0x80/0x40. These bits exist only
            // in the local copy, never in mDirtyFlags.
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_audioplayer_actions_shareurl_iconAndroidJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_audioplayer_actions_gotoparent_iconAndroidJavaLangObjectNull) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_audioplayer_actions_addtoqueue_iconAndroidJavaLangObjectNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_audioplayer_actions_gotoqueue_iconAndroidJavaLangObjectNull) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_audioplayer_actions_playnow_iconAndroidJavaLangObjectNull) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(theme_audioplayer_actions_playnext_iconAndroidJavaLangObjectNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
        }

        // Replaces each null icon with a bundled drawable loaded through that button's own
        // context. Go-to-parent, play-next and play-now fall back to play_now, share to
        // audio_share, add-to-queue to add_to_queue_black and go-to-queue to queue_black. For
        // example, a theme that sets only a share icon keeps it on share and gives the other five
        // buttons their fallbacks.
        if ((dirtyFlags & 0x3L) != 0) {

                    // theme.audioplayer_actions_gotoparent_icon == null ? @drawable/play_now : theme.audioplayer_actions_gotoparent_icon
                    theme_audioplayer_actions_gotoparent_icon = ((theme_audioplayer_actions_gotoparent_iconAndroidJavaLangObjectNull) ? (AppCompatResources.getDrawable(this.goToParent.getContext(), R.drawable.play_now)) : (theme_audioplayer_actions_gotoparent_icon));
                    // theme.audioplayer_actions_shareurl_icon == null ? @drawable/audio_share : theme.audioplayer_actions_shareurl_icon
                    theme_audioplayer_actions_shareurl_icon = ((theme_audioplayer_actions_shareurl_iconAndroidJavaLangObjectNull) ? (AppCompatResources.getDrawable(this.share.getContext(), R.drawable.audio_share)) : (theme_audioplayer_actions_shareurl_icon));
                    // theme.audioplayer_actions_playnext_icon == null ? @drawable/play_now : theme.audioplayer_actions_playnext_icon
                    theme_audioplayer_actions_playnext_icon = ((theme_audioplayer_actions_playnext_iconAndroidJavaLangObjectNull) ? (AppCompatResources.getDrawable(this.playNext.getContext(), R.drawable.play_now)) : (theme_audioplayer_actions_playnext_icon));
                    // theme.audioplayer_actions_addtoqueue_icon == null ? @drawable/add_to_queue_black : theme.audioplayer_actions_addtoqueue_icon
                    theme_audioplayer_actions_addtoqueue_icon = ((theme_audioplayer_actions_addtoqueue_iconAndroidJavaLangObjectNull) ? (AppCompatResources.getDrawable(this.addToQueue.getContext(), R.drawable.add_to_queue_black)) : (theme_audioplayer_actions_addtoqueue_icon));
                    // theme.audioplayer_actions_playnow_icon == null ? @drawable/play_now : theme.audioplayer_actions_playnow_icon
                    theme_audioplayer_actions_playnow_icon = ((theme_audioplayer_actions_playnow_iconAndroidJavaLangObjectNull) ? (AppCompatResources.getDrawable(this.playNow.getContext(), R.drawable.play_now)) : (theme_audioplayer_actions_playnow_icon));
                    // theme.audioplayer_actions_gotoqueue_icon == null ? @drawable/queue_black : theme.audioplayer_actions_gotoqueue_icon
                    theme_audioplayer_actions_gotoqueue_icon = ((theme_audioplayer_actions_gotoqueue_iconAndroidJavaLangObjectNull) ? (AppCompatResources.getDrawable(this.goToQueue.getContext(), R.drawable.queue_black)) : (theme_audioplayer_actions_gotoqueue_icon));
        }
        if ((dirtyFlags & 0x3L) != 0) {
                // View.setBackgroundTintList exists only from API level 21. On older builds the
                // buttons keep their layout background, and only the colours, fonts and icons
                // below are applied.
                if(getBuildSdkInt() >= 21) {

                    // All six buttons share one background colour, turned into a single-colour
                    // ColorStateList so that every button state shows it.
                    this.addToQueue.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_backgroundcolor));
                    this.goToParent.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_backgroundcolor));
                    this.goToQueue.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_backgroundcolor));
                    this.playNext.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_backgroundcolor));
                    this.playNow.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_backgroundcolor));
                    this.share.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_backgroundcolor));
                }
                // Each button uses the button text colour for both its label and its icon tint.
                // For example, a text colour of 0xFFFFFFFF makes both the add-to-queue label and
                // its icon white, whatever colours the icon drawable had.
                this.addToQueue.setTextColor(theme_audioplayer_actions_button_textcolor);
                this.addToQueue.setTypeface(theme_audioplayer_actions_button_font);
                this.addToQueue.setIcon(theme_audioplayer_actions_addtoqueue_icon);
                this.addToQueue.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_textcolor));


                // Go-to-parent shares the play_now fallback with play-next and play-now, so
                // without theme icons those three buttons show the same image.
                this.goToParent.setTextColor(theme_audioplayer_actions_button_textcolor);
                this.goToParent.setTypeface(theme_audioplayer_actions_button_font);
                this.goToParent.setIcon(theme_audioplayer_actions_gotoparent_icon);
                this.goToParent.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_textcolor));


                this.goToQueue.setTextColor(theme_audioplayer_actions_button_textcolor);
                this.goToQueue.setTypeface(theme_audioplayer_actions_button_font);
                this.goToQueue.setIcon(theme_audioplayer_actions_gotoqueue_icon);
                this.goToQueue.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_textcolor));


                // Each header text view takes its own colour, size and font instead of the shared
                // button values; TextViewBindingAdapter.setTextSize applies the float size read
                // from the theme.
                this.headerDuration.setTextColor(theme_audioplayer_actions_header_duration_textcolor);
                androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.headerDuration, theme_audioplayer_actions_header_duration_fontsize);
                this.headerDuration.setTypeface(theme_audioplayer_actions_header_duration_font);


                this.headerSubtitle.setTextColor(theme_audioplayer_actions_header_subtitle_textcolor);
                androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.headerSubtitle, theme_audioplayer_actions_header_subtitle_fontsize);
                this.headerSubtitle.setTypeface(theme_audioplayer_actions_header_subtitle_font);


                // The title is styled from its own three theme values, like the subtitle and
                // duration above.
                this.headerTitle.setTextColor(theme_audioplayer_actions_header_title_textcolor);
                androidx.databinding.adapters.TextViewBindingAdapter.setTextSize(this.headerTitle, theme_audioplayer_actions_header_title_fontsize);
                this.headerTitle.setTypeface(theme_audioplayer_actions_header_title_font);


                // The play-next and play-now buttons below follow the same four steps as the
                // buttons above: text colour, font, resolved icon, then icon tint.
                this.playNext.setTextColor(theme_audioplayer_actions_button_textcolor);
                this.playNext.setTypeface(theme_audioplayer_actions_button_font);
                this.playNext.setIcon(theme_audioplayer_actions_playnext_icon);
                this.playNext.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_textcolor));


                this.playNow.setTextColor(theme_audioplayer_actions_button_textcolor);
                this.playNow.setTypeface(theme_audioplayer_actions_button_font);
                this.playNow.setIcon(theme_audioplayer_actions_playnow_icon);
                this.playNow.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_textcolor));


                // Share gets the share-url icon, which by then is either the theme's drawable or
                // audio_share.
                this.share.setTextColor(theme_audioplayer_actions_button_textcolor);
                this.share.setTypeface(theme_audioplayer_actions_button_font);
                this.share.setIcon(theme_audioplayer_actions_shareurl_icon);
                this.share.setIconTint(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_audioplayer_actions_button_textcolor));

        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
