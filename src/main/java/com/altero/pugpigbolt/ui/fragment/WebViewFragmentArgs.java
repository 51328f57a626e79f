/*
 * Holds a web view destination's arguments in a string-keyed map, filled by fromBundle or by
 * Builder and written back by toBundle. name, url and isScrollable are required: fromBundle throws
 * IllegalArgumentException when any of them is missing, and Builder takes all three in its
 * constructor. is_root and isUnmanaged are optional flags that default to false. toBundle writes
 * the same keys that fromBundle reads, so fromBundle can read its output back.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a web view tab: the required name, url and scrolling flag, then the root and unmanaged flags.
 */
public class WebViewFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private WebViewFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private WebViewFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static WebViewFragmentArgs fromBundle(@NonNull Bundle bundle) {
    WebViewFragmentArgs __result = new WebViewFragmentArgs();
    bundle.setClassLoader(WebViewFragmentArgs.class.getClassLoader());
    // The checks run in the order name, url, isScrollable, so the first missing key is the one
    // reported.
    if (bundle.containsKey("name")) {
      String name;
      name = bundle.getString("name");
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("name", name);
    } else {
      throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    // Only presence is checked for isScrollable, because a primitive boolean cannot be null.
    if (bundle.containsKey("isScrollable")) {
      boolean isScrollable;
      // The key is known to be present, so the default of getBoolean is never used.
      isScrollable = bundle.getBoolean("isScrollable");
      __result.arguments.put("isScrollable", isScrollable);
    } else {
      throw new IllegalArgumentException("Required argument \"isScrollable\" is missing and does not have an android:defaultValue");
    }
    // Optional flags are always stored, as false when absent.
    __result.arguments.put("is_root", bundle.getBoolean("is_root", false));
    __result.arguments.put("isUnmanaged", bundle.getBoolean("isUnmanaged", false));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getName() {
    return (String) arguments.get("name");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // Unboxes the value under is_root, for which fromBundle always stores a Boolean.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsUnmanaged() {
    return (boolean) arguments.get("isUnmanaged");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The three required keys are written only when present in the map, and both construction
    // paths put them there.
    if (arguments.containsKey("name")) {
      String name = (String) arguments.get("name");
      __result.putString("name", name);
    }
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.putString("url", url);
    }
    if (arguments.containsKey("isScrollable")) {
      boolean isScrollable = (boolean) arguments.get("isScrollable");
      __result.putBoolean("isScrollable", isScrollable);
    }
    // Missing optional flags are written as false, the fromBundle default, e.g. a Builder with no
    // setIsRoot call gives is_root false in the bundle.
    __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
    __result.putBoolean("isUnmanaged", arguments.containsKey("isUnmanaged") ? (boolean) arguments.get("isUnmanaged") : false);
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String name, @NonNull String url, boolean isScrollable) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      this.arguments.put("isScrollable", isScrollable);
    }

    @NonNull
    public WebViewFragmentArgs build() {
      // The constructor copies the map, so the builder can be reused without changing instances
      // already built.
      WebViewFragmentArgs result = new WebViewFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setIsUnmanaged(boolean isUnmanaged) {
      this.arguments.put("isUnmanaged", isUnmanaged);
      return this;
    }
  }
}
