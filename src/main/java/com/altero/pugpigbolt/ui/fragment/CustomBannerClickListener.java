/*
 * Click listener that passes the banner preference and URL captured at construction, plus the
 * clicked view, to SettingsFragment.CustomBannerPreference.handleClick.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

import java.net.URL;

public final class CustomBannerClickListener implements View.OnClickListener {
   public final SettingsFragment.CustomBannerPreference preference;
   public final URL url;

   public CustomBannerClickListener(final SettingsFragment.CustomBannerPreference preference, URL url) {
      this.preference = preference;
      this.url = url;
   }

   @Override
   public final void onClick(View view) {
      SettingsFragment.CustomBannerPreference.handleClick(this.preference, this.url, view);
   }
}
