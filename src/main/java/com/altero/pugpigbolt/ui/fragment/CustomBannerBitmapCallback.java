/*
 * Adapts a one-argument callback to SettingsFragment.CustomBannerPreference.handleBitmap. The
 * constructor captures the preference, the target ImageView, the source image and a scale factor,
 * and run passes all four on together with the drawable it is given.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

public final class CustomBannerBitmapCallback implements IRunnableWith {
   public final SettingsFragment.CustomBannerPreference preference;
   public final ImageView imageView;
   public final BitmapUtils.SourceImage sourceImage;
   public final float factor;

   public CustomBannerBitmapCallback(final SettingsFragment.CustomBannerPreference preference, ImageView imageView, BitmapUtils.SourceImage sourceImage, float factor) {
      this.preference = preference;
      this.imageView = imageView;
      this.sourceImage = sourceImage;
      this.factor = factor;
   }

   @Override
   public final void run(Object bitmapDrawable) {
      // The untyped argument is cast to BitmapDrawable, so a value of any other type throws
      // ClassCastException here.
      SettingsFragment.CustomBannerPreference.handleBitmap(this.preference, this.imageView, this.sourceImage, this.factor, (BitmapDrawable)bitmapDrawable);
   }
}
