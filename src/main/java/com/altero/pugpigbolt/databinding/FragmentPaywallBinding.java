/*
 * Declares the paywall layout's binding: twelve non-null view references, plus a bindable
 * BoltTheme that a subclass applies through setTheme. Every static inflate and bind overload ends
 * in ViewDataBinding.inflateInternal or bind with R.layout.fragment_paywall. The overloads without
 * a component argument pass DataBindingUtil's default component. The object they return is the
 * concrete subclass, which supplies each view to the constructor and turns a theme into view
 * styling.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Subclasses must implement setTheme and pass the twelve views in constructor order.
 */
public abstract class FragmentPaywallBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton paywallActionButton;

  @NonNull
  public final TextView paywallAlreadySubscribed;

  @NonNull
  public final FrameLayout paywallBackground;

  @NonNull
  public final LinearLayout paywallBox;

  @NonNull
  public final MaterialButton paywallCancelButton;

  /**
   * Referenced as paywallElButton; the theme supplies its own font, tint and background values for
   * it.
   */
  @NonNull
  public final MaterialButton paywallElButton;

  @NonNull
  public final ImageView paywallImage;

  @NonNull
  public final TextView paywallIntroduction;

  @NonNull
  public final TextView paywallMessage;

  @NonNull
  public final MaterialButton paywallPurchaseButton;

  @NonNull
  public final MaterialButton paywallSubscribeButton;

  @NonNull
  public final TextView paywallTitle;

  /**
   * Set only through the subclass's setTheme. It stays null until then, so getTheme can return
   * null.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The subclass passes views it has already cast from its bindings array; each must be non-null
   * to honour the field annotations. _localFieldCount goes to ViewDataBinding unchanged.
   */
  protected FragmentPaywallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton paywallActionButton, TextView paywallAlreadySubscribed,
      FrameLayout paywallBackground, LinearLayout paywallBox, MaterialButton paywallCancelButton,
      MaterialButton paywallElButton, ImageView paywallImage, TextView paywallIntroduction,
      TextView paywallMessage, MaterialButton paywallPurchaseButton,
      MaterialButton paywallSubscribeButton, TextView paywallTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.paywallActionButton = paywallActionButton;
    this.paywallAlreadySubscribed = paywallAlreadySubscribed;
    this.paywallBackground = paywallBackground;
    this.paywallBox = paywallBox;
    this.paywallCancelButton = paywallCancelButton;
    this.paywallElButton = paywallElButton;
    this.paywallImage = paywallImage;
    this.paywallIntroduction = paywallIntroduction;
    this.paywallMessage = paywallMessage;
    this.paywallPurchaseButton = paywallPurchaseButton;
    this.paywallSubscribeButton = paywallSubscribeButton;
    this.paywallTitle = paywallTitle;
  }

  /**
   * The implementation must store the theme in mTheme and schedule a rebind so the views pick up
   * its values.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Uses the default component and keeps the caller's parent and attach choice.
   */
  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The layout id fixed here decides which XML is inflated; root and attachToRoot behave as in
   * LayoutInflater.inflate.
   */
  @Deprecated
  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentPaywallBinding>inflateInternal(inflater, R.layout.fragment_paywall, root, attachToRoot, component);
  }

  /**
   * No parent is supplied and nothing is attached, so the caller must add the returned root to a
   * hierarchy.
   */
  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, LayoutInflater has no container to build layout params from, so the
    // root's layout_ attributes are not applied.
    return ViewDataBinding.<FragmentPaywallBinding>inflateInternal(inflater, R.layout.fragment_paywall, null, false, component);
  }

  /**
   * For a view that was already inflated from fragment_paywall; uses the default component.
   */
  public static FragmentPaywallBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPaywallBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind returns a general ViewDataBinding.
    return (FragmentPaywallBinding)bind(component, view, R.layout.fragment_paywall);
  }
}
