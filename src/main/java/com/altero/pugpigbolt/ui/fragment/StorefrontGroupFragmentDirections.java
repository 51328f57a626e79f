/*
 * Gives this destination access to the global storefront group action. It delegates to
 * NavGraphDirections with the group, which is marked non-null.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The global action that screens of this destination use.
 */
public class StorefrontGroupFragmentDirections {
  private StorefrontGroupFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalStorefrontGroup actionGlobalStorefrontGroup(@NonNull String group) {
    return NavGraphDirections.actionGlobalStorefrontGroup(group);
  }
}
