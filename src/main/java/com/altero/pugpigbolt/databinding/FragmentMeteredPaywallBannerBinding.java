/*
 * Holds the banner's call-to-action button and description text together with the theme they are
 * drawn from. A subclass supplies setTheme and applies that theme's colours and fonts to these
 * views.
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

/**
 * Binding for the fragment_metered_paywall_banner layout: the metered paywall banner, themed from the paywall_banner_* theme values.
 */
public abstract class FragmentMeteredPaywallBannerBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton cta;

  @NonNull
  public final TextView description;

  /**
   * Marked bindable, so the theme property gets a BR id. The subclass writes it before scheduling
   * a rebind.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentMeteredPaywallBannerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialButton cta, TextView description) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cta = cta;
    this.description = description;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
