/*
 * Lets callers reach the app-wide content group action from this destination's directions class.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The global action that screens of this destination use.
 */
public class ContentGroupFragmentDirections {
  private ContentGroupFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalContentGroup actionGlobalContentGroup() {
    // Delegates to NavGraphDirections and returns its action object.
    return NavGraphDirections.actionGlobalContentGroup();
  }
}
