/*
 * Declares the image gallery's single ViewPager2 handle and a nullable theme slot for a concrete
 * subclass to fill. The constructor stores the pager, and getTheme returns whatever setTheme last
 * stored.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binding for the fragment_image_gallery layout: the image gallery pager.
 */
public abstract class FragmentImageGalleryBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager2 imagepager;

  /**
   * It stays null until a subclass setTheme stores a theme.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentImageGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager2 imagepager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imagepager = imagepager;
  }

  /**
   * Left to the subclass, which decides whether a theme change rebinds any view.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
