/*
 * Holds the views of the activity_image_gallery layout: a ViewPager2 for images, a frame for the
 * mini audio player, and a ConstraintLayout parent. A nullable BoltTheme sits alongside them. The
 * static inflate and bind methods all resolve R.layout.activity_image_gallery through
 * ViewDataBinding, which creates the concrete subclass. That subclass supplies the views through
 * the protected constructor and implements setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityImageGalleryBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager2 imagepager;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final ConstraintLayout webviewParent;

  /**
   * Written only by the subclass's setTheme; getTheme returns it as is, null included.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The three views must be the ones found in the inflated hierarchy, because the final fields are
   * set only here.
   */
  protected ActivityImageGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager2 imagepager, FrameLayout miniAudioPlayer, ConstraintLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imagepager = imagepager;
    this.miniAudioPlayer = miniAudioPlayer;
    this.webviewParent = webviewParent;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component so callers can skip that argument.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityImageGalleryBinding>inflateInternal(inflater, R.layout.activity_image_gallery, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attaching, so the caller must add the returned root to a
    // container itself.
    return ViewDataBinding.<ActivityImageGalleryBinding>inflateInternal(inflater, R.layout.activity_image_gallery, null, false, component);
  }

  public static ActivityImageGalleryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityImageGalleryBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is valid only for the root of an activity_image_gallery hierarchy.
    return (ActivityImageGalleryBinding)bind(component, view, R.layout.activity_image_gallery);
  }
}
