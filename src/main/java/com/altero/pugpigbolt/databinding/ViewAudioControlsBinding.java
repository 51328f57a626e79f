/*
 * Declares the abstract binding for the audio controls layout. It holds final references to the
 * player's buttons, slider, progress bar, text views and containers, plus a bindable theme. The
 * static inflate overloads build the layout R.layout.view_audio_controls through
 * ViewDataBinding.inflateInternal, and the bind overloads attach to a view that is already
 * inflated. Each overload that takes no component passes DataBindingUtil's default component. A
 * concrete subclass supplies setTheme and the cast views.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.slider.RangeSlider;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioMaterialButton;
import com.altero.pugpigaudio.ui.views.AudioPlayPauseButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewAudioControlsBinding extends ViewDataBinding {
  public final ProgressBar buffering;

  public final AudioImageButton download;

  public final FrameLayout downloadContainer;

  public final ImageView downloadedIndicator;

  public final ImageView downloadingIndicator;

  public final AudioImageButton nextTrack;

  public final AudioPlayPauseButton playPause;

  public final FrameLayout playPauseContainer;

  public final AudioMaterialButton playbackRate;

  public final AudioImageButton previousTrack;

  public final AudioImageButton share;

  public final AudioImageButton skipAhead;

  public final AudioImageButton skipBehind;

  public final RangeSlider slider;

  public final TextView timeElapsed;

  public final TextView trackLength;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Takes views that the subclass has already located and cast. _localFieldCount goes to
   * ViewDataBinding, which uses it to size its tracking of observable fields.
   */
  protected ViewAudioControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar buffering, AudioImageButton download, FrameLayout downloadContainer,
      ImageView downloadedIndicator, ImageView downloadingIndicator, AudioImageButton nextTrack,
      AudioPlayPauseButton playPause, FrameLayout playPauseContainer,
      AudioMaterialButton playbackRate, AudioImageButton previousTrack, AudioImageButton share,
      AudioImageButton skipAhead, AudioImageButton skipBehind, RangeSlider slider,
      TextView timeElapsed, TextView trackLength) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buffering = buffering;
    this.download = download;
    this.downloadContainer = downloadContainer;
    this.downloadedIndicator = downloadedIndicator;
    this.downloadingIndicator = downloadingIndicator;
    this.nextTrack = nextTrack;
    this.playPause = playPause;
    this.playPauseContainer = playPauseContainer;
    this.playbackRate = playbackRate;
    this.previousTrack = previousTrack;
    this.share = share;
    this.skipAhead = skipAhead;
    this.skipBehind = skipBehind;
    this.slider = slider;
    this.timeElapsed = timeElapsed;
    this.trackLength = trackLength;
  }

  /**
   * A concrete subclass implements this and decides whether assigning a new theme also schedules a
   * rebind.
   */
  public abstract void setTheme(@Nullable BoltTheme Theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * When attachToParent is true, the inflated root is added to parent; otherwise parent only
   * supplies layout parameters, and it may be null.
   */
  @NonNull
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the three-argument form, but with a caller-chosen binding component in place of the
   * default one.
   */
  @NonNull
  @Deprecated
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ViewAudioControlsBinding>inflateInternal(inflater, R.layout.view_audio_controls, parent, attachToParent, component);
  }

  @NonNull
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attachment, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewAudioControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewAudioControlsBinding>inflateInternal(inflater, R.layout.view_audio_controls, null, false, component);
  }

  /**
   * For a view already inflated from view_audio_controls; it uses the default binding component.
   */
  public static ViewAudioControlsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewAudioControlsBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind returns a general binding for the given layout id, so the result is
    // cast to this type.
    return (ViewAudioControlsBinding)bind(component, view, R.layout.view_audio_controls);
  }
}
