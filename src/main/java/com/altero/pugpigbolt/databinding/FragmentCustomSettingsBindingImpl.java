/*
 * Concrete binding for fragment_custom_settings that pulls view references out of the inflated
 * hierarchy and paints them with colours read from a BoltTheme. The constructor collects the views
 * into an 18-slot array, hands them to the base constructor, clears their tags and calls
 * invalidateAll, so the first binding pass applies colours even if no theme was ever set. setTheme
 * and invalidateAll record dirty bits in mDirtyFlags under the object's lock and request a rebind.
 * executeBindings takes and clears those bits, reads five colours from the theme and applies
 * button tints and text colours, the toolbar title colour and two backgrounds.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentCustomSettingsBindingImpl extends FragmentCustomSettingsBinding {

  /**
   * Null because the layout has no included layouts that need their own bindings.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Slots 13 to 17 hold views that have an id but no bound expression. Slots 0 to 12 are filled
    // by mapBindings from the views carrying bound expressions, which is why those views, and only
    // those, get their tags cleared in the constructor.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.custom_options_container, 13);
    sViewsWithIds.put(R.id.admin_code_input, 14);
    sViewsWithIds.put(R.id.configuration_mode, 15);
    sViewsWithIds.put(R.id.push_identifier_button, 16);
    sViewsWithIds.put(R.id.log_level, 17);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;

  /**
   * Bit 0x1 means the theme changed and bit 0x2 means a full invalidate. It starts at -1, with all
   * bits set, and executeBindings tests the mask 0x3, so either bit causes every colour to be
   * reapplied.
   */
  private long mDirtyFlags = -1L;

  public FragmentCustomSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 18 is the slot count and matches indices 0 to 17 used below.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
  }

  private FragmentCustomSettingsBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The cast indices must line up with the base constructor's parameter order. For example,
    // bindings[10] becomes adDebugModeButton and bindings[1] becomes toolbar, so reordering either
    // side silently mismatches views.
    super(bindingComponent, root, 0
        , (com.google.android.material.button.MaterialButton) bindings[10]
        , (com.google.android.material.button.MaterialButton) bindings[9]
        , (android.widget.EditText) bindings[14]
        , (com.google.android.material.button.MaterialButton) bindings[4]
        , (com.google.android.material.button.MaterialButton) bindings[3]
        , (com.google.android.material.button.MaterialButton) bindings[5]
        , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[15]
        , (com.google.android.material.button.MaterialButton) bindings[12]
        , (com.google.android.material.button.MaterialButton) bindings[11]
        , (androidx.core.widget.NestedScrollView) bindings[13]
        , (com.google.android.material.button.MaterialButton) bindings[2]
        , (com.google.android.material.button.MaterialButton) bindings[7]
        , (com.google.android.material.textfield.TextInputLayout) bindings[17]
        , (com.google.android.material.button.MaterialButton) bindings[8]
        , (com.google.android.material.button.MaterialButton) bindings[16]
        , (com.google.android.material.button.MaterialButton) bindings[6]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
        );
    // Clears the tags on the slot 0 to 12 views now that mapBindings has located them, so they no
    // longer carry layout markers.
    this.adDebugModeButton.setTag(null);
    this.adShowcaseButton.setTag(null);
    this.clearCache.setTag(null);
    this.clearFollowing.setTag(null);
    this.clearVoucherCodes.setTag(null);
    this.consentResetButton.setTag(null);
    this.consentShowcaseButton.setTag(null);
    this.forceBackgroundDownload.setTag(null);
    this.forceCrash.setTag(null);
    // Slot 0 is the layout's root LinearLayout, which has no public field but receives the
    // settings background colour.
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.previewFeaturesButton.setTag(null);
    this.testNotification.setTag(null);
    this.toolbar.setTag(null);
    // Links the root view to this binding so that a later lookup on the root finds this instance.
    setRootTag(root);
    // Sets the 0x2 bit so that the first executeBindings repaints every view.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Assigned rather than ORed, because 0x2 alone already passes the 0x3 test and therefore
      // forces a full repaint.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Read under the same lock the writers use, so a flag set by setTheme or invalidateAll is seen
    // here.
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only BR.theme is recognised; any other id returns false, telling the caller this layout has no
   * such variable. A non-BoltTheme value for BR.theme throws ClassCastException at the cast.
   */
  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.theme == variableId) {
      setTheme((BoltTheme) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * The field is written before the dirty bit is set, so a binding pass triggered by the bit sees
   * the new theme. notifyPropertyChanged tells listeners that the bindable theme changed, and
   * requestRebind schedules executeBindings.
   */
  public void setTheme(@Nullable BoltTheme Theme) {
    this.mTheme = Theme;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.theme);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Always false, because the base was given zero local fields and no observable is ever
    // registered.
    return false;
  }

  @Override
  protected void executeBindings() {
    // Takes the flags and clears them inside one lock, so a setTheme arriving during this pass
    // sets fresh bits for the next pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // All colours default to 0. With a null theme every tint, text and background becomes colour
    // int 0, which is fully transparent.
    int theme_settings_toolbar_backgroundColour = 0;
    int theme_sign_in_sign_in_button_text_colour = 0;
    int theme_settings_toolbar_tintColour = 0;
    int theme_sign_in_sign_in_button_background_colour = 0;
    int theme_settings_backgroundColour = 0;
    com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

    if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.settings_toolbar_backgroundColour
                    theme_settings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                    // read theme.sign_in_sign_in_button_text_colour
                    theme_sign_in_sign_in_button_text_colour = theme.getSign_in_sign_in_button_text_colour();
                    // read theme.settings_toolbar_tintColour
                    theme_settings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                    // read theme.sign_in_sign_in_button_background_colour
                    theme_sign_in_sign_in_button_background_colour = theme.getSign_in_sign_in_button_background_colour();
                    // read theme.settings_backgroundColour
                    theme_settings_backgroundColour = theme.getSettings_backgroundColour();
                }
    }
    if ((dirtyFlags & 0x3L) != 0) {
        // setBackgroundTintList is only available on View from API 21, so on older builds the
        // tints are skipped while text colours and backgrounds are still set.
        if (getBuildSdkInt() >= 21) {
              this.adDebugModeButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.adShowcaseButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.clearCache.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.clearFollowing.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.clearVoucherCodes.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.consentResetButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.consentShowcaseButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.forceBackgroundDownload.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.forceCrash.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.previewFeaturesButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
              this.testNotification.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_sign_in_sign_in_button_background_colour));
        }
        // All eleven buttons share the theme's sign-in button text colour, just as they share its
        // background colour for their tint above.
        this.adDebugModeButton.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.adShowcaseButton.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.clearCache.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.clearFollowing.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.clearVoucherCodes.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.consentResetButton.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.consentShowcaseButton.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.forceBackgroundDownload.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.forceCrash.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.previewFeaturesButton.setTextColor(theme_sign_in_sign_in_button_text_colour);
        this.testNotification.setTextColor(theme_sign_in_sign_in_button_text_colour);
        // The toolbar title takes the toolbar tint colour, not a separate title colour.
        this.toolbar.setTitleTextColor(theme_settings_toolbar_tintColour);
        // Colour ints are wrapped as drawables for the root and toolbar backgrounds. For example,
        // a null theme gives 0, which produces a transparent drawable.
        androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_settings_backgroundColour));
        androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_settings_toolbar_backgroundColour));
    }
  }
}
