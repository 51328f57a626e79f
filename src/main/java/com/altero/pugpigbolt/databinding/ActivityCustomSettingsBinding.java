/*
 * Holds the views of the activity_custom_settings layout as typed final fields: an admin code text
 * field, a configuration-mode switch, several action buttons, a log-level input, a toolbar and a
 * mini audio player frame. A nullable BoltTheme sits alongside them. The static inflate and bind
 * entry points all resolve R.layout.activity_custom_settings through ViewDataBinding, which
 * creates the concrete subclass. That subclass wires the views in through the protected
 * constructor and implements setTheme to restyle the buttons and the toolbar.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Callers get the views through this abstract type; the concrete class decides how the theme
 * colours reach them.
 */
public abstract class ActivityCustomSettingsBinding extends ViewDataBinding {
  @NonNull
  public final EditText adminCodeInput;

  @NonNull
  public final MaterialButton clearCache;

  @NonNull
  public final SwitchMaterial configurationMode;

  @NonNull
  public final MaterialButton forceBackgroundDownload;

  @NonNull
  public final MaterialButton forceCrash;

  @NonNull
  public final TextInputLayout logLevel;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialButton pushIdentifierButton;

  @NonNull
  public final MaterialButton testNotification;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only the subclass's setTheme writes this field; getTheme returns it unchanged, including null.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Every view argument has to be the matching view from the inflated hierarchy, because these
   * final fields are assigned only in this constructor.
   */
  protected ActivityCustomSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText adminCodeInput, MaterialButton clearCache, SwitchMaterial configurationMode,
      MaterialButton forceBackgroundDownload, MaterialButton forceCrash,
      TextInputLayout logLevel, FrameLayout miniAudioPlayer, MaterialButton pushIdentifierButton,
      MaterialButton testNotification, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adminCodeInput = adminCodeInput;
    this.clearCache = clearCache;
    this.configurationMode = configurationMode;
    this.forceBackgroundDownload = forceBackgroundDownload;
    this.forceCrash = forceCrash;
    this.logLevel = logLevel;
    this.miniAudioPlayer = miniAudioPlayer;
    this.pushIdentifierButton = pushIdentifierButton;
    this.testNotification = testNotification;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes DataBindingUtil's default component, so callers without a custom component can use
    // the shorter overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout and, when attachToRoot is true and root is non-null, adds the result to
    // root.
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Uses a null parent with attachToRoot false, so the returned root has no container layout
    // params.
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, null, false, component);
  }

  public static ActivityCustomSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCustomSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the view is the root of an activity_custom_settings hierarchy.
    return (ActivityCustomSettingsBinding)bind(component, view, R.layout.activity_custom_settings);
  }
}
