/*
 * Holds the views of one audio track row, each found by id when the row's layout is inflated, plus
 * the theme variable that the layout reads. The constructor only stores the views it is given, and
 * setTheme is abstract, so the class that inflate returns supplies it. Callers create rows through
 * inflate, which builds the binding for view_audio_item and either attaches it to a parent or
 * leaves that to the caller.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binding for the view_audio_item layout: one row of the audio track list.
 */
public abstract class ViewAudioItemBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final AppCompatImageButton download;

  @NonNull
  public final FrameLayout downloadFrame;

  @NonNull
  public final ImageView downloading;

  @NonNull
  public final TextView duration;

  @NonNull
  public final ImageView handle;

  @NonNull
  public final Space handleSpace;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout imageFrame;

  @NonNull
  public final Space imageSpace;

  @NonNull
  public final ConstraintLayout listItemContainer;

  @NonNull
  public final TextView separator;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * _localFieldCount is the number of observable fields the implementation listens to; each view
   * argument becomes the public field of the same name, so callers reach views without a lookup.
   */
  protected ViewAudioItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout bottomRow, AppCompatImageButton download, FrameLayout downloadFrame,
      ImageView downloading, TextView duration, ImageView handle, Space handleSpace,
      ImageView image, FrameLayout imageFrame, Space imageSpace, ConstraintLayout listItemContainer,
      TextView separator, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomRow = bottomRow;
    this.download = download;
    this.downloadFrame = downloadFrame;
    this.downloading = downloading;
    this.duration = duration;
    this.handle = handle;
    this.handleSpace = handleSpace;
    this.image = image;
    this.imageFrame = imageFrame;
    this.imageSpace = imageSpace;
    this.listItemContainer = listItemContainer;
    this.separator = separator;
    this.subtitle = subtitle;
    this.title = title;
  }

  /**
   * Declared for the layout's theme variable; the implementing class decides how the theme is
   * stored and applied.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewAudioItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default DataBindingComponent; with attachToRoot false, root only supplies layout
    // params and the returned root view is not added to it.
    return ViewDataBinding.<ViewAudioItemBinding>inflateInternal(inflater, R.layout.view_audio_item, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
