/*
 * Exposes a settings sub-screen's toolbar and the LinearLayout that holds its rows, plus a bound
 * BoltTheme. The subclass's setTheme records the theme in mTheme and restyles the toolbar;
 * getTheme just returns that field, so it is null until a theme is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the activity_sub_setting layout: a settings sub-screen: toolbar and a scrolling list of rows.
 */
public abstract class ActivitySubSettingBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout scrollContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  @Bindable
  protected BoltTheme mTheme;

  protected ActivitySubSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout scrollContainer, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scrollContainer = scrollContainer;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
