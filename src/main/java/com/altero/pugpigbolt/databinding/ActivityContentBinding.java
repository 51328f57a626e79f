/*
 * Holds the views of the activity_content layout as typed final fields, together with a nullable
 * BoltTheme that data binding reads. Every static inflate and bind method ends in
 * ViewDataBinding's inflateInternal or bind with R.layout.activity_content. The framework then
 * builds the concrete subclass for that layout, which fills the view fields through the protected
 * constructor. Callers read the views directly and pass the theme to setTheme, which the subclass
 * implements; getTheme only returns what mTheme holds.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.CrossFadingRippleImageView;

public abstract class ActivityContentBinding extends ViewDataBinding {
  @NonNull
  public final CrossFadingRippleImageView alternateButton;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final View contentError;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final ViewPager2 viewpager;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * The view arguments must be the views already found in the inflated hierarchy, because the
   * fields are final and are set only here; _localFieldCount is the number of observable fields
   * the binding tracks.
   */
  protected ActivityContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CrossFadingRippleImageView alternateButton, AppBarLayout appbar, View contentError,
      FrameLayout miniAudioPlayer, MaterialToolbar toolbar, FrameLayout videoBackground,
      ViewPager2 viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alternateButton = alternateButton;
    this.appbar = appbar;
    this.contentError = contentError;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.viewpager = viewpager;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses whatever default binding component DataBindingUtil holds, so plain callers need not
    // pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityContentBinding>inflateInternal(inflater, R.layout.activity_content, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the root is returned unattached and gets no
    // layout params from a container.
    return ViewDataBinding.<ActivityContentBinding>inflateInternal(inflater, R.layout.activity_content, null, false, component);
  }

  public static ActivityContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityContentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is valid only if the view is the root of an activity_content hierarchy, since the
    // layout id decides which binding class the lookup returns.
    return (ActivityContentBinding)bind(component, view, R.layout.activity_content);
  }
}
