/*
 * Holds the story page's view handles and a nullable theme for a concrete subclass to fill.
 * contentContainer is a ViewStubProxy rather than a view. Its inflated view, and any binding of
 * that view, exist only after the stub has been inflated. The constructor stores what it is given,
 * and setTheme is left to the subclass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binding for the fragment_content layout: one story page: the web or PDF content stub, adverts, paywall containers and loading mask.
 */
public abstract class FragmentContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout advertContainer;

  /**
   * Before inflation the proxy has no inflated view and getBinding returns null, so callers must
   * check.
   */
  @NonNull
  public final ViewStubProxy contentContainer;

  @NonNull
  public final ConstraintLayout contentParent;

  @NonNull
  public final FrameLayout floatingContainer;

  @NonNull
  public final View loadingMask;

  @NonNull
  public final FrameLayout paywallBannerContainer;

  @NonNull
  public final FrameLayout paywallContainer;

  @NonNull
  public final View spacer;

  /**
   * Set by subclass setTheme; it stays null until then.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The parameters follow alphabetical field order. The subclass must pass its mapped slots in
   * exactly this order.
   */
  protected FragmentContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout advertContainer, ViewStubProxy contentContainer, ConstraintLayout contentParent,
      FrameLayout floatingContainer, View loadingMask, FrameLayout paywallBannerContainer,
      FrameLayout paywallContainer, View spacer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.advertContainer = advertContainer;
    this.contentContainer = contentContainer;
    this.contentParent = contentParent;
    this.floatingContainer = floatingContainer;
    this.loadingMask = loadingMask;
    this.paywallBannerContainer = paywallBannerContainer;
    this.paywallContainer = paywallContainer;
    this.spacer = spacer;
  }

  /**
   * In the content binding this only stores the value; no views are rebound.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
