/*
 * Exposes the saved-stories toolbar and the FrameLayout that receives the timeline, together with
 * a bound BoltTheme. The subclass's setTheme stores the theme in mTheme and restyles the views;
 * getTheme only reads it back, so it returns null until a theme is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the activity_saved_timeline layout: the saved stories activity: toolbar and the timeline fragment container.
 */
public abstract class ActivitySavedTimelineBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout timelineContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  @Bindable
  protected BoltTheme mTheme;

  protected ActivitySavedTimelineBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout timelineContainer, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.timelineContainer = timelineContainer;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
