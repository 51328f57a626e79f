/*
 * Exposes the tab host's views: the toolbar, its frame and custom-view slot, the content
 * container, the mini audio player frame and the bottom navigation bar. It also holds a BoltTheme
 * field that the subclass's setTheme fills and getTheme reads back. This layout's binding applies
 * no theme values to these views.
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
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Binding for the activity_tabcontainer layout: the tab host: toolbar, content container, mini player and bottom bar.
 */
public abstract class ActivityTabcontainerBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentview;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final BottomNavigationView navigationbar;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views arrive in field-name order, so each argument must match its declared type and position
   * exactly.
   */
  protected ActivityTabcontainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentview, FrameLayout miniAudioPlayer, BottomNavigationView navigationbar,
      MaterialToolbar toolbar, FrameLayout toolbarCustomView, FrameLayout toolbarFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentview = contentview;
    this.miniAudioPlayer = miniAudioPlayer;
    this.navigationbar = navigationbar;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
