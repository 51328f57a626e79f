/*
 * Holds typed references to the views of the fragment_custom_settings layout and a bindable
 * BoltTheme, and offers static factories that either inflate that layout or bind to a view already
 * built from it. Each overload without a component argument passes
 * DataBindingUtil.getDefaultComponent() to its sibling, which calls
 * ViewDataBinding.inflateInternal or the base bind with R.layout.fragment_custom_settings. The
 * concrete subclass fills every view field through the protected constructor and implements
 * setTheme, which is where the theme's colours reach the views.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Callers reach the seventeen views through the public final fields and drive theming through
 * setTheme. Instances come only from the static inflate and bind methods, never from direct
 * construction.
 */
public abstract class FragmentCustomSettingsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton adDebugModeButton;

  @NonNull
  public final MaterialButton adShowcaseButton;

  @NonNull
  public final EditText adminCodeInput;

  @NonNull
  public final MaterialButton clearCache;

  @NonNull
  public final MaterialButton clearFollowing;

  @NonNull
  public final MaterialButton clearVoucherCodes;

  @NonNull
  public final SwitchMaterial configurationMode;

  @NonNull
  public final MaterialButton consentResetButton;

  @NonNull
  public final MaterialButton consentShowcaseButton;

  @NonNull
  public final NestedScrollView customOptionsContainer;

  @NonNull
  public final MaterialButton forceBackgroundDownload;

  @NonNull
  public final MaterialButton forceCrash;

  @NonNull
  public final TextInputLayout logLevel;

  @NonNull
  public final MaterialButton previewFeaturesButton;

  @NonNull
  public final MaterialButton pushIdentifierButton;

  @NonNull
  public final MaterialButton testNotification;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Set only by the subclass's setTheme and returned by getTheme; the subclass reads it when it
   * applies colours, and a null value is allowed.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument is stored as-is in the matching final field. The subclass passes 0 for
   * _localFieldCount because it registers no observable fields.
   */
  protected FragmentCustomSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton adDebugModeButton, MaterialButton adShowcaseButton, EditText adminCodeInput,
      MaterialButton clearCache, MaterialButton clearFollowing, MaterialButton clearVoucherCodes,
      SwitchMaterial configurationMode, MaterialButton consentResetButton,
      MaterialButton consentShowcaseButton, NestedScrollView customOptionsContainer,
      MaterialButton forceBackgroundDownload, MaterialButton forceCrash, TextInputLayout logLevel,
      MaterialButton previewFeaturesButton, MaterialButton pushIdentifierButton,
      MaterialButton testNotification, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adDebugModeButton = adDebugModeButton;
    this.adShowcaseButton = adShowcaseButton;
    this.adminCodeInput = adminCodeInput;
    this.clearCache = clearCache;
    this.clearFollowing = clearFollowing;
    this.clearVoucherCodes = clearVoucherCodes;
    this.configurationMode = configurationMode;
    this.consentResetButton = consentResetButton;
    this.consentShowcaseButton = consentShowcaseButton;
    this.customOptionsContainer = customOptionsContainer;
    this.forceBackgroundDownload = forceBackgroundDownload;
    this.forceCrash = forceCrash;
    this.logLevel = logLevel;
    this.previewFeaturesButton = previewFeaturesButton;
    this.pushIdentifierButton = pushIdentifierButton;
    this.testNotification = testNotification;
    this.toolbar = toolbar;
  }

  /**
   * The implementation stores the theme, marks it dirty and requests a rebind, so the colours
   * change on the next binding pass rather than immediately.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * With attachToRoot true the inflated layout is added to root; with false, root only supplies
   * layout parameters.
   */
  @NonNull
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the three-argument form but with an explicit binding component instead of the default
   * one.
   */
  @NonNull
  @Deprecated
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentCustomSettingsBinding>inflateInternal(inflater, R.layout.fragment_custom_settings, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the hierarchy is detached and any parent-dependent layout
   * parameters in the layout's root are not applied.
   */
  @NonNull
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Explicit-component form of the parentless inflate; it passes null and false for root and
   * attachToRoot.
   */
  @NonNull
  @Deprecated
  public static FragmentCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentCustomSettingsBinding>inflateInternal(inflater, R.layout.fragment_custom_settings, null, false, component);
  }

  /**
   * Meant for a view inflated from fragment_custom_settings; the result is cast to this type, so
   * it relies on that layout mapping to this binding class.
   */
  @NonNull
  public static FragmentCustomSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCustomSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentCustomSettingsBinding)bind(component, view, R.layout.fragment_custom_settings);
  }
}
