/*
 * Exposes the global timeline group action for this destination by delegating to
 * NavGraphDirections. The action takes no required arguments.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * The global action that screens of this destination use.
 */
public class TimelineGroupFragmentDirections {
  private TimelineGroupFragmentDirections() {
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalTimelineGroup actionGlobalTimelineGroup() {
    return NavGraphDirections.actionGlobalTimelineGroup();
  }
}
