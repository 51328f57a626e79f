/*
 * Applies a BoltTheme's colours, fonts, text sizes and logo to the twelve paywall views. setTheme
 * stores the theme, sets dirty bit 0x1, notifies observers of BR.theme and requests a rebind;
 * invalidateAll sets bit 0x2 instead. executeBindings takes and clears the flags under the lock,
 * copies the theme values into locals, and applies them to the views whenever either bit is set.
 * setVariable sends the theme's variable id to setTheme. No table of view ids exists, so all
 * twelve slots are filled from views the layout tagged for binding.
 */
package com.altero.pugpigbolt.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;

public class FragmentPaywallBindingImpl extends FragmentPaywallBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // A null table means no view is looked up by id alone; every slot comes from a binding
        // tag.
        sViewsWithIds = null;
    }

    public FragmentPaywallBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // Slots 0 to 11 are all used below, so the count is 12.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentPaywallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Slot 0 is the root FrameLayout, passed as paywallBackground. Each cast must match the
        // base constructor's parameter in the same position.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (android.widget.TextView) bindings[10]
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (android.widget.TextView) bindings[3]
            );
        // Removes the binding tags from all twelve views now that they are held in fields, leaving
        // their tags free.
        this.paywallActionButton.setTag(null);
        this.paywallAlreadySubscribed.setTag(null);
        this.paywallBackground.setTag(null);
        this.paywallBox.setTag(null);
        this.paywallCancelButton.setTag(null);
        this.paywallElButton.setTag(null);
        this.paywallImage.setTag(null);
        this.paywallIntroduction.setTag(null);
        this.paywallMessage.setTag(null);
        this.paywallPurchaseButton.setTag(null);
        this.paywallSubscribeButton.setTag(null);
        this.paywallTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 means "rebind everything" and is separate from the theme bit 0x1. Both
                // pass the 0x3 mask in executeBindings, so either one re-styles every view.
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
        // Only the theme variable exists. Any other id returns false to tell the caller this
        // layout has no such variable. A theme-id value that is not a BoltTheme fails the cast
        // with ClassCastException.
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
        // The field is written outside the lock; only the flag update is synchronized, so the next
        // pass reads whichever theme was stored last.
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Lets listeners on this binding observe the theme property change.
        notifyPropertyChanged(BR.theme);
        // Schedules executeBindings rather than running it now, so several setTheme calls before
        // the pass produce a single re-style.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the flags in one synchronized block means a setTheme during the
        // pass sets a new bit and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so every value below comes from the same theme object even if setTheme runs
        // during this pass.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // These defaults are what the views get when the theme is null: colour int 0, null
        // typefaces and drawable, and size 0f. Colour 0 has alpha 0, so it is fully transparent.
        int theme$paywallTextColour = 0;
        int theme$paywallElButtonTintColour = 0;
        android.graphics.drawable.Drawable theme$paywallLogo = null;
        int theme$paywallAlreadySubscribedTextColour = 0;
        int theme$paywallSubscribeButtonTintColour = 0;
        android.graphics.Typeface theme$paywallSubscribeButtonFont = null;
        int theme$paywallElButtonBackgroundColour = 0;
        float theme$paywallTitleFontsize = 0.0F;
        int theme$paywallPurchaseButtonTintColour = 0;
        int theme$paywallExtraActionButtonBackgroundColour = 0;
        android.graphics.Typeface theme$paywallTitleFont = null;
        int theme$paywallPurchaseButtonBackgroundColour = 0;
        int theme$paywallSubscribeButtonBackgroundColour = 0;
        float theme$paywallTextFontsize = 0.0F;
        android.graphics.Typeface theme$paywallAlreadySubscribedFont = null;
        android.graphics.Typeface theme$paywallExtraActionButtonFont = null;
        int theme$paywallExtraActionButtonTintColour = 0;
        int theme$paywallTitleColour = 0;
        android.graphics.Typeface theme$paywallElButtonFont = null;
        android.graphics.Typeface theme$paywallPurchaseButtonFont = null;
        int theme$paywallBackgroundColour = 0;
        int theme$paywallCancelButtonTintColour = 0;
        android.graphics.Typeface theme$paywallCancelButtonFont = null;
        android.graphics.Typeface theme$paywallTextFont = null;

        // Example: right after construction the flags are 0x2, and 0x2 & 0x3 = 2, which is
        // non-zero, so the views are styled even before any theme is set.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme the reads are skipped and the defaults above stay in place.
                // Some values are public fields on BoltTheme and others come from getters, so
                // renaming either side breaks these reads.
                if (theme != null) {
                    // read theme.paywall_text_colour
                    theme$paywallTextColour = theme.getPaywall_text_colour();
                    // read theme.paywall_el_button_tint_colour
                    theme$paywallElButtonTintColour = theme.paywall_el_button_tint_colour;
                    // read theme.paywall_logo
                    theme$paywallLogo = theme.getPaywall_logo();
                    // read theme.paywall_already_subscribed_text_colour
                    theme$paywallAlreadySubscribedTextColour = theme.getPaywall_already_subscribed_text_colour();
                    // read theme.paywall_subscribe_button_tint_colour
                    theme$paywallSubscribeButtonTintColour = theme.getPaywall_subscribe_button_tint_colour();
                    // read theme.paywall_subscribe_button_font
                    theme$paywallSubscribeButtonFont = theme.getPaywall_subscribe_button_font();
                    // read theme.paywall_el_button_background_colour
                    theme$paywallElButtonBackgroundColour = theme.paywall_el_button_background_colour;
                    // read theme.paywall_title_fontsize
                    theme$paywallTitleFontsize = theme.getPaywall_title_fontsize();
                    // read theme.paywall_purchase_button_tint_colour
                    theme$paywallPurchaseButtonTintColour = theme.getPaywall_purchase_button_tint_colour();
                    // read theme.paywall_extra_action_button_background_colour
                    theme$paywallExtraActionButtonBackgroundColour = theme.paywall_extra_action_button_background_colour;
                    // read theme.paywall_title_font
                    theme$paywallTitleFont = theme.getPaywall_title_font();
                    // read theme.paywall_purchase_button_background_colour
                    theme$paywallPurchaseButtonBackgroundColour = theme.getPaywall_purchase_button_background_colour();
                    // read theme.paywall_subscribe_button_background_colour
                    theme$paywallSubscribeButtonBackgroundColour = theme.getPaywall_subscribe_button_background_colour();
                    // read theme.paywall_text_fontsize
                    theme$paywallTextFontsize = theme.getPaywall_text_fontsize();
                    // read theme.paywall_already_subscribed_font
                    theme$paywallAlreadySubscribedFont = theme.getPaywall_already_subscribed_font();
                    // read theme.paywall_extra_action_button_font
                    theme$paywallExtraActionButtonFont = theme.getPaywall_extra_action_button_font();
                    // read theme.paywall_extra_action_button_tint_colour
                    theme$paywallExtraActionButtonTintColour = theme.paywall_extra_action_button_tint_colour;
                    // read theme.paywall_title_colour
                    theme$paywallTitleColour = theme.paywall_title_colour;
                    // read theme.paywall_el_button_font
                    theme$paywallElButtonFont = theme.getPaywall_el_button_font();
                    // read theme.paywall_purchase_button_font
                    theme$paywallPurchaseButtonFont = theme.getPaywall_purchase_button_font();
                    // read theme.paywall_background_colour
                    theme$paywallBackgroundColour = theme.getPaywall_background_colour();
                    // read theme.paywall_cancel_button_tint_colour
                    theme$paywallCancelButtonTintColour = theme.getPaywall_cancel_button_tint_colour();
                    // read theme.paywall_cancel_button_font
                    theme$paywallCancelButtonFont = theme.getPaywall_cancel_button_font();
                    // read theme.paywall_text_font
                    theme$paywallTextFont = theme.getPaywall_text_font();
                }

        }
        // Uses the same mask as the reads, so views are only written in a pass whose locals were
        // filled from the theme.
        if ((dirtyFlags & 0x3L) != 0) {

            // For each button, the theme's tint colour becomes the text colour; the background
            // colour is applied separately below.
            this.paywallActionButton.setTypeface(theme$paywallExtraActionButtonFont);
            this.paywallActionButton.setTextColor(theme$paywallExtraActionButtonTintColour);
            this.paywallAlreadySubscribed.setTypeface(theme$paywallAlreadySubscribedFont);
            this.paywallAlreadySubscribed.setTextColor(theme$paywallAlreadySubscribedTextColour);
            // The background colour goes onto paywallBox, not the root paywallBackground, wrapped
            // as a drawable by Converters.
            ViewBindingAdapter.setBackground(this.paywallBox, Converters.convertColorToDrawable(theme$paywallBackgroundColour));
            this.paywallCancelButton.setTypeface(theme$paywallCancelButtonFont);
            this.paywallCancelButton.setTextColor(theme$paywallCancelButtonTintColour);
            this.paywallElButton.setTypeface(theme$paywallElButtonFont);
            this.paywallElButton.setTextColor(theme$paywallElButtonTintColour);
            // A null logo leaves the image view without a drawable.
            ImageViewBindingAdapter.setImageDrawable(this.paywallImage, theme$paywallLogo);
            // The introduction and the message share one text colour, one font and one size, so
            // they cannot be styled apart here.
            this.paywallIntroduction.setTextColor(theme$paywallTextColour);
            this.paywallIntroduction.setTypeface(theme$paywallTextFont);
            TextViewBindingAdapter.setTextSize(this.paywallIntroduction, theme$paywallTextFontsize);
            this.paywallMessage.setTextColor(theme$paywallTextColour);
            this.paywallMessage.setTypeface(theme$paywallTextFont);
            TextViewBindingAdapter.setTextSize(this.paywallMessage, theme$paywallTextFontsize);
            this.paywallPurchaseButton.setTypeface(theme$paywallPurchaseButtonFont);
            this.paywallPurchaseButton.setTextColor(theme$paywallPurchaseButtonTintColour);
            this.paywallSubscribeButton.setTypeface(theme$paywallSubscribeButtonFont);
            this.paywallSubscribeButton.setTextColor(theme$paywallSubscribeButtonTintColour);
            this.paywallTitle.setTextColor(theme$paywallTitleColour);
            this.paywallTitle.setTypeface(theme$paywallTitleFont);
            TextViewBindingAdapter.setTextSize(this.paywallTitle, theme$paywallTitleFontsize);
        // setBackgroundTintList exists only from API 21. Below that, the four buttons keep their
        // layout backgrounds, while the text styling above still applies. The cancel button and
        // the already-subscribed text get no background tint at any level.
        if (getBuildSdkInt() >= 21) {
            // api target 21

            this.paywallActionButton.setBackgroundTintList(Converters.convertColorToColorStateList(theme$paywallExtraActionButtonBackgroundColour));
            this.paywallElButton.setBackgroundTintList(Converters.convertColorToColorStateList(theme$paywallElButtonBackgroundColour));
            this.paywallPurchaseButton.setBackgroundTintList(Converters.convertColorToColorStateList(theme$paywallPurchaseButtonBackgroundColour));
            this.paywallSubscribeButton.setBackgroundTintList(Converters.convertColorToColorStateList(theme$paywallSubscribeButtonBackgroundColour));
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
