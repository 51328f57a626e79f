/*
 * Carries the arguments of a storefront group destination in a string-keyed map. fromBundle reads
 * them from a Bundle, Builder assembles them in code, and toBundle writes them back. group must be
 * present and non-null, params and filter are optional strings, and is_root is a flag that
 * defaults to false. Builder sets only group, params and is_root, so getFilter on a built instance
 * returns null.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a storefront tab: the required group, its parameters, an optional filter and the root flag.
 */
public class StorefrontGroupFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private StorefrontGroupFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private StorefrontGroupFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StorefrontGroupFragmentArgs fromBundle(@NonNull Bundle bundle) {
    StorefrontGroupFragmentArgs __result = new StorefrontGroupFragmentArgs();
    bundle.setClassLoader(StorefrontGroupFragmentArgs.class.getClassLoader());
    // A missing group and an explicit null group both throw IllegalArgumentException before any
    // other key is read.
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
    // filter here is a plain string, unlike the nested Bundle used by the storefront page
    // arguments.
    __result.arguments.put("params", bundle.getString("params"));
    __result.arguments.put("filter", bundle.getString("filter"));
    // is_root falls back to false when the key is absent, so fromBundle always stores a Boolean
    // for it.
    __result.arguments.put("is_root", bundle.getBoolean("is_root", false));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getGroup() {
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getParams() {
    return (String) arguments.get("params");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFilter() {
    return (String) arguments.get("filter");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // Unboxes the value stored under is_root, for which fromBundle always stores a Boolean.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("group")) {
      String group = (String) arguments.get("group");
      __result.putString("group", group);
    }
    __result.putString("params", (String) arguments.get("params"));
    __result.putString("filter", (String) arguments.get("filter"));
    // A missing is_root is written as false, the same default fromBundle reads, so a round trip
    // keeps the flag.
    __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * group is checked at construction, so build never produces an instance without it.
     */
    @SuppressWarnings("unchecked")
    public Builder(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
    }

    @NonNull
    public StorefrontGroupFragmentArgs build() {
      StorefrontGroupFragmentArgs result = new StorefrontGroupFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setParams(@Nullable String params) {
      this.arguments.put("params", params);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }
  }
}
