package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;

public abstract class FragmentGalleryImageBinding extends ViewDataBinding {
  @NonNull
  public final TextView galleryCaption;

  @NonNull
  public final LinearLayout galleryCaptionContainer;

  @NonNull
  public final TextView galleryCopyright;

  @NonNull
  public final TextView galleryCount;

  @NonNull
  public final ZoomableImageView galleryImage;

  @NonNull
  public final ProgressBar galleryProgress;

  /**
   * Returned by getTheme and may be null; only a subclass can write it.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument is kept as-is in its final field; _localFieldCount is handed straight to
   * ViewDataBinding.
   */
  protected FragmentGalleryImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView galleryCaption, LinearLayout galleryCaptionContainer, TextView galleryCopyright,
      TextView galleryCount, ZoomableImageView galleryImage, ProgressBar galleryProgress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.galleryCaption = galleryCaption;
    this.galleryCaptionContainer = galleryCaptionContainer;
    this.galleryCopyright = galleryCopyright;
    this.galleryCount = galleryCount;
    this.galleryImage = galleryImage;
    this.galleryProgress = galleryProgress;
  }

  /**
   * Abstract, so what the theme changes on these views is decided entirely by the implementing
   * subclass.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * With attachToRoot true the inflated layout joins root; with false, root only supplies layout
   * parameters.
   */
  @NonNull
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentGalleryImageBinding>inflateInternal(inflater, R.layout.fragment_gallery_image, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates detached, with null root and attachToRoot false, using the given component.
   */
  @NonNull
  @Deprecated
  public static FragmentGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentGalleryImageBinding>inflateInternal(inflater, R.layout.fragment_gallery_image, null, false, component);
  }

  /**
   * For a view already inflated from fragment_gallery_image; the base result is cast to this type.
   */
  @NonNull
  public static FragmentGalleryImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGalleryImageBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentGalleryImageBinding)bind(component, view, R.layout.fragment_gallery_image);
  }
}
