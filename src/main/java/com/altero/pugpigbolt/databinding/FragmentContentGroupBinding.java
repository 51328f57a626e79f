/*
 * Holds the view handles of the story pager screen and a nullable theme for a concrete subclass.
 * The subclass maps the views and passes them to the constructor, which only stores them. setTheme
 * is abstract, and its subclass turns the theme into the root's background colour.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.CrossFadingRippleImageView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the fragment_content_group layout: the story pager with its collapsing toolbar.
 */
public abstract class FragmentContentGroupBinding extends ViewDataBinding {
  /**
   * A custom view type whose behaviour is defined elsewhere in the app.
   */
  @NonNull
  public final CrossFadingRippleImageView alternateButton;

  @NonNull
  public final AppBarLayout appbarLayout;

  /**
   * Held as a plain View, so only View methods apply to it without a cast.
   */
  @NonNull
  public final View contentError;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final View toolbarStatusShim;

  @NonNull
  public final ViewPager2 viewpager;

  /**
   * Written by subclass setTheme and read back by executeBindings when painting the root
   * background.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The arguments follow alphabetical field order. The subclass passes bindings[5], [2], [6], [3],
   * [4] and [1] to match it.
   */
  protected FragmentContentGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CrossFadingRippleImageView alternateButton, AppBarLayout appbarLayout, View contentError,
      MaterialToolbar toolbar, View toolbarStatusShim, ViewPager2 viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alternateButton = alternateButton;
    this.appbarLayout = appbarLayout;
    this.contentError = contentError;
    this.toolbar = toolbar;
    this.toolbarStatusShim = toolbarStatusShim;
    this.viewpager = viewpager;
  }

  /**
   * The subclass sets a dirty bit and requests a rebind, so a new theme repaints the root.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
