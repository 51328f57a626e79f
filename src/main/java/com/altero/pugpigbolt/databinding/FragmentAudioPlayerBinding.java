/*
 * Abstract binding for the fragment_audio_player layout. It holds the container and content
 * ConstraintLayouts, the toolbar, the media RecyclerView, a separator view and the bindings of two
 * included layouts, plus the BoltTheme variable that a subclass applies through setTheme. The
 * static inflate and bind methods pass the layout id to ViewDataBinding, which builds the concrete
 * binding.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentAudioPlayerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout audioPlayerContainer;

  @NonNull
  public final ConstraintLayout audioPlayerContent;

  /**
   * controls and playingNow are bindings of included layouts, not views, so their inner views are
   * reached through them.
   */
  @NonNull
  public final ViewAudioControlsBinding controls;

  @NonNull
  public final View headerSeparatorBottom;

  @NonNull
  public final RecyclerView mediaItemList;

  @NonNull
  public final ViewAudioNowPlayingBinding playingNow;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Read by getTheme and written by the subclass's setTheme; it stays null until a theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * _localFieldCount is passed through to ViewDataBinding, and the view arguments must come in the
   * same order as the fields they fill.
   */
  protected FragmentAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout audioPlayerContainer, ConstraintLayout audioPlayerContent,
      ViewAudioControlsBinding controls, View headerSeparatorBottom, RecyclerView mediaItemList,
      ViewAudioNowPlayingBinding playingNow, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.audioPlayerContainer = audioPlayerContainer;
    this.audioPlayerContent = audioPlayerContent;
    this.controls = controls;
    this.headerSeparatorBottom = headerSeparatorBottom;
    this.mediaItemList = mediaItemList;
    this.playingNow = playingNow;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload, using DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_audio_player, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot set to false, so the caller must add the returned
    // root view to a hierarchy.
    return ViewDataBinding.<FragmentAudioPlayerBinding>inflateInternal(inflater, R.layout.fragment_audio_player, null, false, component);
  }

  public static FragmentAudioPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAudioPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of a fragment_audio_player layout, because the cast assumes that
    // the binding created for that layout id is this type.
    return (FragmentAudioPlayerBinding)bind(component, view, R.layout.fragment_audio_player);
  }
}
