/*
 * Holds the navigation arguments of a storefront destination in a string-keyed map. fromBundle
 * fills the map from a Bundle, Builder fills it in code, and toBundle writes it back out. group is
 * required and non-null on both paths, while filter (a nested Bundle), filterName and params may
 * be null. fromBundle and toBundle use the same keys, so a round trip returns the same values.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a storefront page: the required group, an optional filter bundle, its name and the tab parameters.
 */
public class StorefrontFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by the Bundle key names. The getters cast values out of it, so each key must
   * only ever hold the type its getter expects.
   */
  private final HashMap arguments = new HashMap();

  private StorefrontFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private StorefrontFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries into this map, so later setter calls on that builder do not
    // change an instance already built.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StorefrontFragmentArgs fromBundle(@NonNull Bundle bundle) {
    StorefrontFragmentArgs __result = new StorefrontFragmentArgs();
    // The class loader is set before anything is read, so parcelled values such as the nested
    // filter Bundle are unpacked with this class's loader.
    bundle.setClassLoader(StorefrontFragmentArgs.class.getClassLoader());
    // A missing group and an explicit null group both throw IllegalArgumentException, and in
    // either case nothing is put in the map.
    if (bundle.containsKey("group")) {
      String group;
      group = bundle.getString("group");
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("group", group);
    } else {
      throw new IllegalArgumentException("Required argument \"group\" is missing and does not have an android:defaultValue");
    }
    // Optional keys are stored even when absent, as null, so their getters return null instead of
    // failing.
    __result.arguments.put("filter", bundle.getBundle("filter"));
    __result.arguments.put("filterName", bundle.getString("filterName"));
    __result.arguments.put("params", bundle.getString("params"));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Bundle getFilter() {
    return (Bundle) arguments.get("filter");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFilterName() {
    return (String) arguments.get("filterName");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getParams() {
    return (String) arguments.get("params");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // group is written only when the map holds it, while every other key is written even when its
    // value is null.
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    }
    __result.putBundle("filter", (Bundle) arguments.get("filter"));
    __result.putString("filterName", (String) arguments.get("filterName"));
    __result.putString("params", (String) arguments.get("params"));
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * group is the only value set here. filter, filterName and params stay absent until their
     * setters run, and their getters then return null.
     */
    @SuppressWarnings("unchecked")
    public Builder(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
    }

    @NonNull
    public StorefrontFragmentArgs build() {
      StorefrontFragmentArgs result = new StorefrontFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setFilter(@Nullable Bundle filter) {
      this.arguments.put("filter", filter);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setFilterName(@Nullable String filterName) {
      this.arguments.put("filterName", filterName);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setParams(@Nullable String params) {
      this.arguments.put("params", params);
      return this;
    }
  }
}
