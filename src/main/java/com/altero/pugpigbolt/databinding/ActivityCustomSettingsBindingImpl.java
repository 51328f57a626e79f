/*
 * Finds the activity_custom_settings views and applies four theme colours to them. The toolbar
 * gets a background colour and a title colour. Four buttons get a text colour and, on API 21 and
 * later, a background tint. mDirtyFlags records work: setTheme sets 0x1, invalidateAll sets 0x2,
 * and both request a rebind. executeBindings then takes and clears the flags under the object's
 * lock. If either bit was set it reads all four colours from the theme, or leaves them at 0 when
 * the theme is null, and pushes them to the views.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityCustomSettingsBindingImpl extends ActivityCustomSettingsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only views without a binding expression are listed here with fixed slots 6 to 10; slots
        // 1 to 5 belong to the toolbar and the four themed buttons, which are located by tag
        // instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.admin_code_input, 6);
        sViewsWithIds.put(R.id.configuration_mode, 7);
        sViewsWithIds.put(R.id.push_identifier_button, 8);
        sViewsWithIds.put(R.id.log_level, 9);
        sViewsWithIds.put(R.id.mini_audio_player, 10);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityCustomSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots cover indices 0 to 10, the root LinearLayout being slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityCustomSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The numeric order of the slots is not the order of the constructor parameters; for
        // example, clearCache is slot 3 and testNotification is slot 4.
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (android.widget.FrameLayout) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        // The views that carry bound attributes were found by their marker tags; clearing those
        // tags here leaves them without the lookup marker.
        this.clearCache.setTag(null);
        this.forceBackgroundDownload.setTag(null);
        this.forceCrash.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.testNotification.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Forces one pass so the colours are applied even before any theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the flags with the invalidate bit, which the 0x3 mask in
                // executeBindings picks up.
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
        // Reports true only for BR.theme; any other variable id is ignored and reported as false.
        boolean variableSet = true;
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
            // Sets the theme bit so the next pass re-reads all four colours.
            mDirtyFlags |= 0x1L;
        }
        // Observers are told first; the views change later, when the requested rebind runs
        // executeBindings.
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
            // Clearing inside the lock lets a concurrent setTheme set a fresh bit that triggers
            // another pass instead of being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int androidxDatabindingViewDataBindingSafeUnboxSettings_toolbar_tintColour = 0;
        com.altero.pugpigbolt.domain.BoltTheme Theme = mTheme;
        int androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_text_colour = 0;
        int androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_background_colour = 0;
        int androidxDatabindingViewDataBindingSafeUnboxSettings_toolbar_backgroundColour = 0;

        // Either bit, theme (0x1) or full invalidation (0x2), makes the four colours be re-read;
        // the two masks are the same, so reading and applying happen together.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme all four colours stay 0, a fully transparent ARGB value, so
                // the buttons' text and the toolbar's title turn invisible.
                if (Theme != null) {
                    // read theme.settings_toolbar_tintColour
                    androidxDatabindingViewDataBindingSafeUnboxSettings_toolbar_tintColour = Theme.getSettings_toolbar_tintColour();
                    // read theme.sign_in_sign_in_button_text_colour
                    androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_text_colour = Theme.getSign_in_sign_in_button_text_colour();
                    // read theme.sign_in_sign_in_button_background_colour
                    androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_background_colour = Theme.getSign_in_sign_in_button_background_colour();
                    // read theme.settings_toolbar_backgroundColour
                    androidxDatabindingViewDataBindingSafeUnboxSettings_toolbar_backgroundColour = Theme.getSettings_toolbar_backgroundColour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Background tint lists are only set on API 21 and later, the level where View gained
            // setBackgroundTintList; below that the buttons keep their default background.
            if (getBuildSdkInt() >= 21) {
                // Each button gets a new single-colour ColorStateList, so the same tint applies in
                // every state, pressed and disabled included.
                this.clearCache.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_background_colour));
                this.forceBackgroundDownload.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_background_colour));
                this.forceCrash.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_background_colour));
                this.testNotification.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_background_colour));
            }
            // Text colour is applied on every API level, unlike the tint above.
            this.clearCache.setTextColor(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_text_colour);
            this.forceBackgroundDownload.setTextColor(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_text_colour);
            this.forceCrash.setTextColor(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_text_colour);
            this.testNotification.setTextColor(androidxDatabindingViewDataBindingSafeUnboxSign_in_sign_in_button_text_colour);
            // Replaces the toolbar's background with a plain colour drawable built from the int.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(androidxDatabindingViewDataBindingSafeUnboxSettings_toolbar_backgroundColour));
            // Only the title text is recoloured with the tint colour.
            this.toolbar.setTitleTextColor(androidxDatabindingViewDataBindingSafeUnboxSettings_toolbar_tintColour);
        }
    }
    /**
     * Begins with every bit set; the constructor's invalidateAll then narrows it to 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
