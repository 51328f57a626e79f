/*
 * Holds final, non-null references to the onboarding ViewPager2 and the TabLayout that serves as
 * its page dots, set once by the subclass constructor from the view array that ViewDataBinding
 * builds; the layout has no bound variable.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding for the activity_onboarding layout: the onboarding pager with its page dots.
 */
public abstract class ActivityOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager2 onboardingpager;

  @NonNull
  public final TabLayout tabDots;

  protected ActivityOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager2 onboardingpager, TabLayout tabDots) {
    super(_bindingComponent, _root, _localFieldCount);
    this.onboardingpager = onboardingpager;
    this.tabDots = tabDots;
  }
}
