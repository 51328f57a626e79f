/*
 * Holds the screen's three navigation arguments, group, sub_group and is_root, in a map and
 * converts them to and from Bundle and SavedStateHandle. Every way of building an instance stores
 * all three keys. Missing keys fall back to "UNKNOWN", null and false, while a group that is
 * present but null throws IllegalArgumentException. Builder starts from the same defaults or from
 * a copy of an existing instance, and build copies its map, so later setter calls leave instances
 * already built unchanged. equals and hashCode both compare the three values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SavedTimelineFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by the bundle key strings, holding a String group, a String or null sub_group,
   * and a Boolean is_root.
   */
  private final HashMap arguments = new HashMap();

  private SavedTimelineFragmentArgs() {
  }

  /**
   * Copies the entries so the Builder's map can keep changing after build.
   */
  private SavedTimelineFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static SavedTimelineFragmentArgs fromBundle(Bundle bundle) {
    SavedTimelineFragmentArgs __result = new SavedTimelineFragmentArgs();
    // Sets the class loader on the caller's bundle itself, not on a copy.
    bundle.setClassLoader(SavedTimelineFragmentArgs.class.getClassLoader());
    // Example: a bundle holding only group "News" gives group "News", sub_group null and is_root
    // false.
    if (bundle.containsKey("group")) {
      String group;
      group = bundle.getString("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      __result.arguments.put("group", "UNKNOWN");
    }
    if (bundle.containsKey("sub_group")) {
      String subGroup;
      subGroup = bundle.getString("sub_group");
      // A null sub_group is stored as is, unlike group.
      __result.arguments.put("sub_group", subGroup);
    } else {
      __result.arguments.put("sub_group", null);
    }
    if (bundle.containsKey("is_root")) {
      boolean isRoot;
      isRoot = bundle.getBoolean("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static SavedTimelineFragmentArgs fromSavedStateHandle(
      SavedStateHandle savedStateHandle) {
    SavedTimelineFragmentArgs __result = new SavedTimelineFragmentArgs();
    // Same rules as fromBundle, reading from a SavedStateHandle instead.
    if (savedStateHandle.contains("group")) {
      String group;
      group = (String) savedStateHandle.get("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      __result.arguments.put("group", "UNKNOWN");
    }
    if (savedStateHandle.contains("sub_group")) {
      String subGroup;
      subGroup = (String) savedStateHandle.get("sub_group");
      __result.arguments.put("sub_group", subGroup);
    } else {
      __result.arguments.put("sub_group", null);
    }
    if (savedStateHandle.contains("is_root")) {
      boolean isRoot;
      // The cast unboxes the stored value, so a stored null here throws NullPointerException.
      isRoot = (boolean) savedStateHandle.get("is_root");
      __result.arguments.put("is_root", isRoot);
    } else {
      __result.arguments.put("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    // Never null for instances of this class, because every path stores a checked or default
    // non-null group.
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSubGroup() {
    // Null when no sub group was given.
    return (String) arguments.get("sub_group");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // Unboxing; valid only because every fromBundle, fromSavedStateHandle and Builder path stores
    // is_root.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The else branches write the same defaults as fromBundle, so toBundle followed by fromBundle
    // gives equal args.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    } else {
      __result.putString("group", "UNKNOWN");
    }
    if (arguments.containsKey("sub_group")) {
      String subGroup = (String) arguments.get("sub_group");
      __result.putString("sub_group", subGroup);
    } else {
      __result.putString("sub_group", null);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.putBoolean("is_root", isRoot);
    } else {
      __result.putBoolean("is_root", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    // Same mapping as toBundle, written into a SavedStateHandle.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.set("group", group);
    } else {
      __result.set("group", "UNKNOWN");
    }
    if (arguments.containsKey("sub_group")) {
      String subGroup = (String) arguments.get("sub_group");
      __result.set("sub_group", subGroup);
    } else {
      __result.set("sub_group", null);
    }
    if (arguments.containsKey("is_root")) {
      boolean isRoot = (boolean) arguments.get("is_root");
      __result.set("is_root", isRoot);
    } else {
      __result.set("is_root", false);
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
    SavedTimelineFragmentArgs that = (SavedTimelineFragmentArgs) object;
    // For instances of this class the key checks always match, since all three keys are always
    // stored; the value comparisons decide the result.
    if (arguments.containsKey("group") != that.arguments.containsKey("group")) {
      return false;
    }
    if (getGroup() != null ? !getGroup().equals(that.getGroup()) : that.getGroup() != null) {
      return false;
    }
    if (arguments.containsKey("sub_group") != that.arguments.containsKey("sub_group")) {
      return false;
    }
    if (getSubGroup() != null ? !getSubGroup().equals(that.getSubGroup()) : that.getSubGroup() != null) {
      return false;
    }
    if (arguments.containsKey("is_root") != that.arguments.containsKey("is_root")) {
      return false;
    }
    if (getIsRoot() != that.getIsRoot()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Example: group "A", no sub group and root true give 1, then 31+65=96, then 2976, then 92257.
    int result = 1;
    result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
    result = 31 * result + (getSubGroup() != null ? getSubGroup().hashCode() : 0);
    result = 31 * result + (getIsRoot() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SavedTimelineFragmentArgs{"
        + "group=" + getGroup()
        + ", subGroup=" + getSubGroup()
        + ", isRoot=" + getIsRoot()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
      // The same defaults that fromBundle uses for missing keys.
      this.arguments.put("group", "UNKNOWN");
      this.arguments.put("sub_group", null);
      this.arguments.put("is_root", false);
    }

    public Builder(SavedTimelineFragmentArgs original) {
      // Copies the map, so changes made through this Builder don't affect the original.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public SavedTimelineFragmentArgs build() {
      SavedTimelineFragmentArgs result = new SavedTimelineFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setGroup(@NonNull String group) {
      if (group == null) {
        // Checked at runtime as well as by the annotation, since Java callers can still pass null.
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public Builder setSubGroup(@Nullable String subGroup) {
      // Null is accepted and clears any sub group.
      this.arguments.put("sub_group", subGroup);
      return this;
    }

    @SuppressWarnings("unchecked")
    public Builder setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getGroup() {
      return (String) arguments.get("group");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getSubGroup() {
      return (String) arguments.get("sub_group");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsRoot() {
      // Defaults to false when setIsRoot was never called.
      return (boolean) arguments.get("is_root");
    }
  }
}
