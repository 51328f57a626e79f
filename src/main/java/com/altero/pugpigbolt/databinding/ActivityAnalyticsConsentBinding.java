/*
 * Abstract data-binding holder for the analytics consent layout: it gives callers direct
 * references to the screen's text, switch and button views and holds a bindable theme. The
 * concrete subclass implements setTheme and copies the theme's colours and fonts onto these views.
 * getTheme only returns the value last stored.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Binding for the activity_analytics_consent layout: the analytics consent screen, themed from the analytics_consent_* theme values.
 */
public abstract class ActivityAnalyticsConsentBinding extends ViewDataBinding {
  @NonNull
  public final TextView analyticsConsentBody;

  @NonNull
  public final TextView analyticsConsentTitle;

  @NonNull
  public final MaterialButton trackingConfirm;

  @NonNull
  public final SwitchMaterial trackingToggle;

  /**
   * The theme last passed to setTheme, read by the subclass in executeBindings; may be null.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views arrive already resolved from the inflated layout. The local field count is handed to
   * ViewDataBinding for observable-field tracking.
   */
  protected ActivityAnalyticsConsentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView analyticsConsentBody, TextView analyticsConsentTitle,
      MaterialButton trackingConfirm, SwitchMaterial trackingToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.analyticsConsentBody = analyticsConsentBody;
    this.analyticsConsentTitle = analyticsConsentTitle;
    this.trackingConfirm = trackingConfirm;
    this.trackingToggle = trackingToggle;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
