/*
 * Holds the four navigation arguments of a feed selection dialog in a raw HashMap and converts
 * them to and from a Bundle or a SavedStateHandle. The string argument set is required and
 * non-null at every entry point: fromBundle, fromSavedStateHandle, the Builder constructor and
 * setSet throw IllegalArgumentException when it is missing or null. The flags isOnboarding,
 * isOnboardingNavigationVisible and isLastOnboarding are optional and fall back to false when read
 * from or written to a Bundle or SavedStateHandle. An instance has no mutators; Builder starts
 * from an instance's map or from a set value, and build copies the builder's map into a new
 * instance.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class FeedSelectDialogFragmentArgs implements NavArgs {
  /**
   * Keys are the argument names; values are a String for set and Boolean for each flag.
   */
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private FeedSelectDialogFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private FeedSelectDialogFragmentArgs(HashMap argumentsMap) {
    // Copying rather than sharing the builder's map means later builder calls leave an already
    // built instance unchanged.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static FeedSelectDialogFragmentArgs fromBundle(@NonNull Bundle bundle) {
    FeedSelectDialogFragmentArgs __result = new FeedSelectDialogFragmentArgs();
    // Gives the bundle this class's loader before any value is read from it.
    bundle.setClassLoader(FeedSelectDialogFragmentArgs.class.getClassLoader());
    // A missing set and a present-but-null set both throw, so every instance from here holds a
    // non-null set.
    if (bundle.containsKey("set")) {
      String set;
      set = bundle.getString("set");
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("set", set);
    } else {
      throw new IllegalArgumentException("Required argument \"set\" is missing and does not have an android:defaultValue");
    }
    // A missing flag is stored as an explicit false, so instances from fromBundle always hold all
    // four keys.
    if (bundle.containsKey("isOnboarding")) {
      boolean isOnboarding;
      isOnboarding = bundle.getBoolean("isOnboarding");
      __result.arguments.put("isOnboarding", isOnboarding);
    } else {
      __result.arguments.put("isOnboarding", false);
    }
    if (bundle.containsKey("isOnboardingNavigationVisible")) {
      boolean isOnboardingNavigationVisible;
      isOnboardingNavigationVisible = bundle.getBoolean("isOnboardingNavigationVisible");
      __result.arguments.put("isOnboardingNavigationVisible", isOnboardingNavigationVisible);
    } else {
      __result.arguments.put("isOnboardingNavigationVisible", false);
    }
    if (bundle.containsKey("isLastOnboarding")) {
      boolean isLastOnboarding;
      isLastOnboarding = bundle.getBoolean("isLastOnboarding");
      __result.arguments.put("isLastOnboarding", isLastOnboarding);
    } else {
      __result.arguments.put("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static FeedSelectDialogFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    FeedSelectDialogFragmentArgs __result = new FeedSelectDialogFragmentArgs();
    // Applies the same rules as fromBundle: set required and non-null, and each missing flag
    // stored as false.
    if (savedStateHandle.contains("set")) {
      String set;
      set = savedStateHandle.get("set");
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("set", set);
    } else {
      throw new IllegalArgumentException("Required argument \"set\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("isOnboarding")) {
      boolean isOnboarding;
      isOnboarding = savedStateHandle.get("isOnboarding");
      __result.arguments.put("isOnboarding", isOnboarding);
    } else {
      __result.arguments.put("isOnboarding", false);
    }
    if (savedStateHandle.contains("isOnboardingNavigationVisible")) {
      boolean isOnboardingNavigationVisible;
      isOnboardingNavigationVisible = savedStateHandle.get("isOnboardingNavigationVisible");
      __result.arguments.put("isOnboardingNavigationVisible", isOnboardingNavigationVisible);
    } else {
      __result.arguments.put("isOnboardingNavigationVisible", false);
    }
    if (savedStateHandle.contains("isLastOnboarding")) {
      boolean isLastOnboarding;
      isLastOnboarding = savedStateHandle.get("isLastOnboarding");
      __result.arguments.put("isLastOnboarding", isLastOnboarding);
    } else {
      __result.arguments.put("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getSet() {
    // Every construction path stores set, so for instances of this class this returns the non-null
    // value given.
    return (String) arguments.get("set");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsOnboarding() {
    // Boolean.TRUE.equals turns both an absent key and a stored false into false, without unboxing
    // a null.
    return Boolean.TRUE.equals(arguments.get("isOnboarding"));
  }

  @SuppressWarnings("unchecked")
  public boolean getIsOnboardingNavigationVisible() {
    return Boolean.TRUE.equals(arguments.get("isOnboardingNavigationVisible"));
  }

  @SuppressWarnings("unchecked")
  public boolean getIsLastOnboarding() {
    return Boolean.TRUE.equals(arguments.get("isLastOnboarding"));
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The set key is written only when present; the three flags below are always written, as false
    // when absent.
    if (arguments.containsKey("set")) {
      String set = (String) arguments.get("set");
      __result.putString("set", set);
    }
    if (arguments.containsKey("isOnboarding")) {
      boolean isOnboarding = (boolean) arguments.get("isOnboarding");
      __result.putBoolean("isOnboarding", isOnboarding);
    } else {
      __result.putBoolean("isOnboarding", false);
    }
    if (arguments.containsKey("isOnboardingNavigationVisible")) {
      boolean isOnboardingNavigationVisible = (boolean) arguments.get("isOnboardingNavigationVisible");
      __result.putBoolean("isOnboardingNavigationVisible", isOnboardingNavigationVisible);
    } else {
      __result.putBoolean("isOnboardingNavigationVisible", false);
    }
    if (arguments.containsKey("isLastOnboarding")) {
      boolean isLastOnboarding = (boolean) arguments.get("isLastOnboarding");
      __result.putBoolean("isLastOnboarding", isLastOnboarding);
    } else {
      __result.putBoolean("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle, writing into a fresh SavedStateHandle with the same keys and the same
    // false defaults.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("set")) {
      String set = (String) arguments.get("set");
      __result.set("set", set);
    }
    if (arguments.containsKey("isOnboarding")) {
      boolean isOnboarding = (boolean) arguments.get("isOnboarding");
      __result.set("isOnboarding", isOnboarding);
    } else {
      __result.set("isOnboarding", false);
    }
    if (arguments.containsKey("isOnboardingNavigationVisible")) {
      boolean isOnboardingNavigationVisible = (boolean) arguments.get("isOnboardingNavigationVisible");
      __result.set("isOnboardingNavigationVisible", isOnboardingNavigationVisible);
    } else {
      __result.set("isOnboardingNavigationVisible", false);
    }
    if (arguments.containsKey("isLastOnboarding")) {
      boolean isLastOnboarding = (boolean) arguments.get("isLastOnboarding");
      __result.set("isLastOnboarding", isLastOnboarding);
    } else {
      __result.set("isLastOnboarding", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    // Exact class comparison means an instance of any other class, subclass included, is never
    // equal.
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    FeedSelectDialogFragmentArgs that = (FeedSelectDialogFragmentArgs) object;
    if (arguments.containsKey("set") != that.arguments.containsKey("set")) {
      return false;
    }
    if (getSet() != null ? !getSet().equals(that.getSet()) : that.getSet() != null) {
      return false;
    }
    // Key presence is compared before value, so args built with only Builder(set) and args from
    // fromBundle with every flag false are unequal: the first lacks the flag keys and the second
    // holds them as false.
    if (arguments.containsKey("isOnboarding") != that.arguments.containsKey("isOnboarding")) {
      return false;
    }
    // If a flag was never set through the Builder, this getter returns false.
    if (getIsOnboarding() != that.getIsOnboarding()) {
      return false;
    }
    if (arguments.containsKey("isOnboardingNavigationVisible") != that.arguments.containsKey("isOnboardingNavigationVisible")) {
      return false;
    }
    if (getIsOnboardingNavigationVisible() != that.getIsOnboardingNavigationVisible()) {
      return false;
    }
    if (arguments.containsKey("isLastOnboarding") != that.arguments.containsKey("isLastOnboarding")) {
      return false;
    }
    if (getIsLastOnboarding() != that.getIsLastOnboarding()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Combines getter values, not key presence, so the two cases above share a hash; with all
    // flags false the result is 29791 times (31 plus the hash of set).
    result = 31 * result + (getSet() != null ? getSet().hashCode() : 0);
    result = 31 * result + (getIsOnboarding() ? 1 : 0);
    result = 31 * result + (getIsOnboardingNavigationVisible() ? 1 : 0);
    result = 31 * result + (getIsLastOnboarding() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    // Uses the getters, so an absent flag prints as false, the same as an explicit false.
    return "FeedSelectDialogFragmentArgs{"
        + "set=" + getSet()
        + ", isOnboarding=" + getIsOnboarding()
        + ", isOnboardingNavigationVisible=" + getIsOnboardingNavigationVisible()
        + ", isLastOnboarding=" + getIsLastOnboarding()
        + "}";
  }

  /**
   * Collects arguments in its own map until build copies them into a new args instance.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull FeedSelectDialogFragmentArgs original) {
      // Copies the original's entries, so an original from fromBundle brings all four keys and one
      // from a bare builder brings only set.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String set) {
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("set", set);
    }

    @NonNull
    public FeedSelectDialogFragmentArgs build() {
      FeedSelectDialogFragmentArgs result = new FeedSelectDialogFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setSet(@NonNull String set) {
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("set", set);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setIsOnboarding(boolean isOnboarding) {
      // Setters overwrite any earlier value for the key and return this for chaining.
      this.arguments.put("isOnboarding", isOnboarding);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setIsOnboardingNavigationVisible(boolean isOnboardingNavigationVisible) {
      this.arguments.put("isOnboardingNavigationVisible", isOnboardingNavigationVisible);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setIsLastOnboarding(boolean isLastOnboarding) {
      this.arguments.put("isLastOnboarding", isLastOnboarding);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSet() {
      return (String) arguments.get("set");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsOnboarding() {
      // Unlike the outer getters, these cast the stored value directly, so each flag must have
      // been set on this builder or copied from args holding it; otherwise unboxing null throws
      // NullPointerException.
      return (boolean) arguments.get("isOnboarding");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsOnboardingNavigationVisible() {
      return (boolean) arguments.get("isOnboardingNavigationVisible");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsLastOnboarding() {
      return (boolean) arguments.get("isLastOnboarding");
    }
  }
}
