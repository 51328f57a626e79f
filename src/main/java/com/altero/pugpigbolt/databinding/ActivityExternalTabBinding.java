/*
 * Holds the views of the activity_external_tab layout: an outer toolbar frame, the toolbar, a
 * frame for custom toolbar content, the main container frame and a mini audio player frame. A
 * nullable BoltTheme sits alongside them. The static inflate and bind methods all resolve
 * R.layout.activity_external_tab through ViewDataBinding, which builds the concrete subclass. That
 * subclass sets the final view fields through the protected constructor.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityExternalTabBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  /**
   * Holds whatever theme was last set; for this layout the concrete setTheme only stores it and
   * applies nothing to the views.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The five view arguments must come from the inflated hierarchy, because these final fields are
   * assigned only here.
   */
  protected ActivityExternalTabBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, FrameLayout miniAudioPlayer, MaterialToolbar toolbar,
      FrameLayout toolbarCustomView, FrameLayout toolbarFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in DataBindingUtil's default component for callers that do not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches to root only when attachToRoot is true and root is non-null.
    return ViewDataBinding.<ActivityExternalTabBinding>inflateInternal(inflater, R.layout.activity_external_tab, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and no attaching, so the root is returned with no container layout params.
    return ViewDataBinding.<ActivityExternalTabBinding>inflateInternal(inflater, R.layout.activity_external_tab, null, false, component);
  }

  public static ActivityExternalTabBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityExternalTabBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of an activity_external_tab hierarchy.
    return (ActivityExternalTabBinding)bind(component, view, R.layout.activity_external_tab);
  }
}
