/*
 * Exposes the views of the audio queue header row: a title and subtitle, a clear-all button, a
 * download toggle frame holding download and check icons, and a separator. It declares no
 * variables, so callers set content and styling directly on these fields. inflate is the entry
 * point that creates it.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for the view_audio_header_queue layout: the "up next" header row of the audio queue; its view holder themes it.
 */
public abstract class ViewAudioHeaderQueueBinding extends ViewDataBinding {
  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final MaterialButton clearAllButton;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final FrameLayout downloadToggle;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  protected ViewAudioHeaderQueueBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView checkIcon, MaterialButton clearAllButton, ImageView downloadIcon,
      FrameLayout downloadToggle, View separator, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkIcon = checkIcon;
    this.clearAllButton = clearAllButton;
    this.downloadIcon = downloadIcon;
    this.downloadToggle = downloadToggle;
    this.separator = separator;
    this.subtitle = subtitle;
    this.title = title;
  }

  /**
   * Inflates the header layout and returns its binding through the library's default component.
   * With attachToRoot true the row is added to root; otherwise root only supplies layout
   * parameters.
   */
  @NonNull
  public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return ViewDataBinding.<ViewAudioHeaderQueueBinding>inflateInternal(inflater, R.layout.view_audio_header_queue, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
