/*
 * Holds the three navigation arguments of the paywall dialog in a map keyed by name. storyJson is
 * required and never null, while tabGroup and filterGroup are optional and may be null. fromBundle
 * and fromSavedStateHandle check the required key and store null for an absent optional one.
 * toBundle and toSavedStateHandle write the values back, and Builder creates or copies instances.
 * equals compares both whether each key is present and its value. hashCode uses only the values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PaywallDialogFragmentArgs implements NavArgs {
  /**
   * Raw map whose only keys are storyJson, tabGroup and filterGroup. A stored null still counts as
   * a present key for containsKey.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Both constructors are private, so instances come only from fromBundle, fromSavedStateHandle or
   * Builder.build.
   */
  private PaywallDialogFragmentArgs() {
  }

  /**
   * Copies the entries, so setters called on the Builder afterwards do not change an instance
   * already built.
   */
  private PaywallDialogFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static PaywallDialogFragmentArgs fromBundle(Bundle bundle) {
    PaywallDialogFragmentArgs __result = new PaywallDialogFragmentArgs();
    // Sets the class loader the Bundle uses when it unparcels its contents before any read.
    bundle.setClassLoader(PaywallDialogFragmentArgs.class.getClassLoader());
    String storyJson;
    // A missing storyJson and one present but null both throw IllegalArgumentException, so every
    // instance from here holds a non-null storyJson.
    if (bundle.containsKey("storyJson")) {
      storyJson = bundle.getString("storyJson");
      if(storyJson == null) {
        throw new IllegalArgumentException("Argument \"storyJson\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("storyJson", storyJson);
    } else {
      throw new IllegalArgumentException("Required argument \"storyJson\" is missing and does not have an android:defaultValue");
    }
    // A missing optional key is stored as an explicit null. The getter then returns null and the
    // key counts as present in equals.
    if (bundle.containsKey("tabGroup")) {
      String tabGroup;
      tabGroup = bundle.getString("tabGroup");
      __result.arguments.put("tabGroup", tabGroup);
    } else {
      __result.arguments.put("tabGroup", null);
    }
    if (bundle.containsKey("filterGroup")) {
      String filterGroup;
      filterGroup = bundle.getString("filterGroup");
      __result.arguments.put("filterGroup", filterGroup);
    } else {
      __result.arguments.put("filterGroup", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public static PaywallDialogFragmentArgs fromSavedStateHandle(SavedStateHandle savedStateHandle) {
    PaywallDialogFragmentArgs __result = new PaywallDialogFragmentArgs();
    String storyJson;
    if (savedStateHandle.contains("storyJson")) {
      // Same rules as fromBundle. The cast throws ClassCastException if the handle holds a
      // non-String under this key.
      storyJson = (String) savedStateHandle.get("storyJson");
      if(storyJson == null) {
        throw new IllegalArgumentException("Argument \"storyJson\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("storyJson", storyJson);
    } else {
      throw new IllegalArgumentException("Required argument \"storyJson\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("tabGroup")) {
      String tabGroup;
      tabGroup = (String) savedStateHandle.get("tabGroup");
      __result.arguments.put("tabGroup", tabGroup);
    } else {
      __result.arguments.put("tabGroup", null);
    }
    if (savedStateHandle.contains("filterGroup")) {
      String filterGroup;
      filterGroup = (String) savedStateHandle.get("filterGroup");
      __result.arguments.put("filterGroup", filterGroup);
    } else {
      __result.arguments.put("filterGroup", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getStoryJson() {
    // Returns the stored value; for the optional getters below, null means the key was absent or
    // set to null.
    return (String) arguments.get("storyJson");
  }

  @SuppressWarnings("unchecked")
  public String getTabGroup() {
    return (String) arguments.get("tabGroup");
  }

  @SuppressWarnings("unchecked")
  public String getFilterGroup() {
    return (String) arguments.get("filterGroup");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // storyJson is written only when its key is present, while both optional keys are always
    // written. For example, Builder("x").build() gives storyJson "x", tabGroup null and
    // filterGroup null.
    if (arguments.containsKey("storyJson")) {
      String storyJson = (String) arguments.get("storyJson");
      __result.putString("storyJson", storyJson);
    }
    if (arguments.containsKey("tabGroup")) {
      String tabGroup = (String) arguments.get("tabGroup");
      __result.putString("tabGroup", tabGroup);
    } else {
      __result.putString("tabGroup", null);
    }
    if (arguments.containsKey("filterGroup")) {
      String filterGroup = (String) arguments.get("filterGroup");
      __result.putString("filterGroup", filterGroup);
    } else {
      __result.putString("filterGroup", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    // Mirrors toBundle, writing the same three keys into a new SavedStateHandle.
    if (arguments.containsKey("storyJson")) {
      String storyJson = (String) arguments.get("storyJson");
      __result.set("storyJson", storyJson);
    }
    if (arguments.containsKey("tabGroup")) {
      String tabGroup = (String) arguments.get("tabGroup");
      __result.set("tabGroup", tabGroup);
    } else {
      __result.set("tabGroup", null);
    }
    if (arguments.containsKey("filterGroup")) {
      String filterGroup = (String) arguments.get("filterGroup");
      __result.set("filterGroup", filterGroup);
    } else {
      __result.set("filterGroup", null);
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    PaywallDialogFragmentArgs that = (PaywallDialogFragmentArgs) object;
    // Key presence is compared before the values. An instance from Builder("x") without
    // setTabGroup has no tabGroup key, so it differs from fromBundle's instance, whose tabGroup
    // key holds null.
    if (arguments.containsKey("storyJson") != that.arguments.containsKey("storyJson")) {
      return false;
    }
    if (getStoryJson() != null ? !getStoryJson().equals(that.getStoryJson()) : that.getStoryJson() != null) {
      return false;
    }
    if (arguments.containsKey("tabGroup") != that.arguments.containsKey("tabGroup")) {
      return false;
    }
    if (getTabGroup() != null ? !getTabGroup().equals(that.getTabGroup()) : that.getTabGroup() != null) {
      return false;
    }
    if (arguments.containsKey("filterGroup") != that.arguments.containsKey("filterGroup")) {
      return false;
    }
    if (getFilterGroup() != null ? !getFilterGroup().equals(that.getFilterGroup()) : that.getFilterGroup() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Absent or null values count as 0. With only storyJson set to hash h, the result is 961 * (31
    // + h), wrapping on int overflow. Presence is ignored, which still fits equals because unequal
    // instances may share a hash.
    result = 31 * result + (getStoryJson() != null ? getStoryJson().hashCode() : 0);
    result = 31 * result + (getTabGroup() != null ? getTabGroup().hashCode() : 0);
    result = 31 * result + (getFilterGroup() != null ? getFilterGroup().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Null values are printed as the text null.
    return "PaywallDialogFragmentArgs{"
        + "storyJson=" + getStoryJson()
        + ", tabGroup=" + getTabGroup()
        + ", filterGroup=" + getFilterGroup()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies all entries, including keys that hold null, so the builder starts as an equal copy
     * and later setters leave the original unchanged.
     */
    public Builder(PaywallDialogFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(String storyJson) {
      // storyJson is checked here as well, so every builder holds a non-null storyJson from the
      // start.
      if (storyJson == null) {
        throw new IllegalArgumentException("Argument \"storyJson\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("storyJson", storyJson);
    }

    public PaywallDialogFragmentArgs build() {
      PaywallDialogFragmentArgs result = new PaywallDialogFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setStoryJson(@NonNull String storyJson) {
      if (storyJson == null) {
        throw new IllegalArgumentException("Argument \"storyJson\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("storyJson", storyJson);
      return this;
    }

    @NonNull
    public Builder setTabGroup(@Nullable String tabGroup) {
      // Even a null argument is stored, which makes the key present in the built instance.
      this.arguments.put("tabGroup", tabGroup);
      return this;
    }

    @NonNull
    public Builder setFilterGroup(@Nullable String filterGroup) {
      this.arguments.put("filterGroup", filterGroup);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getStoryJson() {
      return (String) arguments.get("storyJson");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getTabGroup() {
      return (String) arguments.get("tabGroup");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getFilterGroup() {
      return (String) arguments.get("filterGroup");
    }
  }
}
