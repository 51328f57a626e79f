/*
 * Abstract binding for the audio player screen: it exposes the toolbar and the frame that hosts
 * the player, and holds a bindable theme that the concrete subclass applies to the toolbar.
 * getTheme returns whatever setTheme last stored, possibly null.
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
 * Binding for the activity_audio_player layout: the audio player activity: toolbar and the player fragment container.
 */
public abstract class ActivityAudioPlayerBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout containerView;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Written by the subclass's setTheme and read in its executeBindings.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivityAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout containerView, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.containerView = containerView;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
