/*
 * Declares the view handles of the set picker screen: a nested binding for an included onboarding
 * layout, and a toolbar. It also holds a nullable theme slot. The constructor stores what the
 * subclass maps, and setTheme is left to the subclass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the fragment_feed_select layout: the timeline set picker: an onboarding page under an optional toolbar.
 */
public abstract class FragmentFeedSelectBinding extends ViewDataBinding {
  /**
   * A nested binding rather than a view. Its views are reached through its own fields.
   */
  @NonNull
  public final FragmentOnboardingBinding onboarding;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Set by subclass setTheme. It is not passed on to the onboarding binding.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentFeedSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentOnboardingBinding onboarding, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.onboarding = onboarding;
    this.toolbar = toolbar;
  }

  /**
   * In the feed select binding this only stores the value.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
