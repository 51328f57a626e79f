/*
 * Themes the analytics consent screen. mapBindings finds all six views by their binding tags, and
 * the private constructor casts them and queues a first rebind. setTheme sets dirty bit 0x1 and
 * invalidateAll sets 0x2. When either is present, executeBindings reads eleven values from the
 * theme: background, header image, and colours and fonts for title, body, switch label and close
 * button. It then pushes them onto the matching views.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentAnalyticsConsentBindingImpl extends FragmentAnalyticsConsentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No id table is needed, because every bound view carries a binding tag. Slots 0 to 5 run
        // from the root ScrollView through the header image, title, body and switch to the confirm
        // button.
        sViewsWithIds = null;
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;
    /**
     * The header image has no public field, so it is reached only here, and only executeBindings
     * sets its drawable.
     */
    @NonNull
    private final android.widget.ImageView mboundView1;

    public FragmentAnalyticsConsentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has six slots, one for each tagged view, including the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentAnalyticsConsentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[4]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView1 = (android.widget.ImageView) bindings[1];
        // Each tagged view has its mapping tag cleared once it is stored, leaving the tag free for
        // other use.
        this.analyticsConsentBody.setTag(null);
        this.analyticsConsentTitle.setTag(null);
        this.mboundView0.setTag(null);
        this.mboundView1.setTag(null);
        this.trackingConfirm.setTag(null);
        this.trackingToggle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Sets the all-values bit 0x2, replacing any pending theme bit; the constructor relies
            // on this for the first styling pass.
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
        if (BR.theme == variableId) {
            setTheme((BoltTheme) variable);
        }
        else {
            // Unknown ids are refused with false, and the theme stays as it was.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        // Listeners hear about the new theme first; the views change only in the next
        // executeBindings pass.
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeAnalyticsConsentBackgroundColour = 0;
        android.graphics.drawable.Drawable themeAnalyticsConsentHeaderImage = null;
        int themeAnalyticsConsentTitleFontColour = 0;
        android.graphics.Typeface themeAnalyticsConsentTitleFont = null;
        int themeAnalyticsConsentBodyFontColour = 0;
        android.graphics.Typeface themeAnalyticsConsentBodyFont = null;
        int themeAnalyticsConsentSwitchLabelFontColour = 0;
        android.graphics.Typeface themeAnalyticsConsentSwitchLabelFont = null;
        int themeAnalyticsConsentCloseButtonBackgroundColour = 0;
        int themeAnalyticsConsentCloseButtonTintColour = 0;
        android.graphics.Typeface themeAnalyticsConsentCloseButtonFont = null;

        // Example: after construction dirtyFlags is 0x2, and 0x2 & 0x3 is non-zero, so the screen
        // is styled even before a theme is given.
        if ((dirtyFlags & 0x3L) != 0) {
            // When the theme is null, colours stay 0 (transparent ARGB), fonts stay null and the
            // header drawable is null, so the header image is cleared and the text becomes
            // invisible.
            if (theme != null) {
                themeAnalyticsConsentBackgroundColour = theme.getAnalytics_consent_background_colour();
                themeAnalyticsConsentHeaderImage = theme.getAnalytics_consent_header_image();
                themeAnalyticsConsentTitleFontColour = theme.getAnalytics_consent_title_font_colour();
                themeAnalyticsConsentTitleFont = theme.getAnalytics_consent_title_font();
                themeAnalyticsConsentBodyFontColour = theme.getAnalytics_consent_body_font_colour();
                themeAnalyticsConsentBodyFont = theme.getAnalytics_consent_body_font();
                themeAnalyticsConsentSwitchLabelFontColour = theme.getAnalytics_consent_switch_label_font_colour();
                themeAnalyticsConsentSwitchLabelFont = theme.getAnalytics_consent_switch_label_font();
                themeAnalyticsConsentCloseButtonBackgroundColour = theme.getAnalytics_consent_close_button_background_colour();
                themeAnalyticsConsentCloseButtonTintColour = theme.getAnalytics_consent_close_button_tint_colour();
                themeAnalyticsConsentCloseButtonFont = theme.getAnalytics_consent_close_button_font();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // setBackgroundTintList exists only from API 21. On older builds the confirm button
            // keeps its layout tint, but its text colour and font are still applied below.
            if (getBuildSdkInt() >= 21) {
                this.trackingConfirm.setBackgroundTintList(Converters.convertColorToColorStateList(themeAnalyticsConsentCloseButtonBackgroundColour));
            }
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeAnalyticsConsentBackgroundColour));
            // Puts the theme's header drawable into the image view at slot 1; a null drawable
            // leaves the image empty.
            ImageViewBindingAdapter.setImageDrawable(this.mboundView1, themeAnalyticsConsentHeaderImage);
            this.analyticsConsentTitle.setTextColor(themeAnalyticsConsentTitleFontColour);
            this.analyticsConsentTitle.setTypeface(themeAnalyticsConsentTitleFont);
            this.analyticsConsentBody.setTextColor(themeAnalyticsConsentBodyFontColour);
            this.analyticsConsentBody.setTypeface(themeAnalyticsConsentBodyFont);
            // On the SwitchMaterial, the text colour and typeface style the switch's label.
            this.trackingToggle.setTextColor(themeAnalyticsConsentSwitchLabelFontColour);
            this.trackingToggle.setTypeface(themeAnalyticsConsentSwitchLabelFont);
            this.trackingConfirm.setTextColor(themeAnalyticsConsentCloseButtonTintColour);
            this.trackingConfirm.setTypeface(themeAnalyticsConsentCloseButtonFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
