/*
 * Carries a tab host's navigation arguments in a map keyed by "tabName" and "tabArgs", the same
 * keys its Bundle form uses. fromBundle and toBundle convert between the two, so arguments written
 * by toBundle read back unchanged, and the Builder creates them in code. tabName is checked on
 * both paths, so every instance holds a non-null name, while tabArgs may be null.
 */
package com.altero.pugpigbolt.ui.tabs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a tab host: the required tab name and optional arguments for its first screen.
 */
public class TabFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private TabFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private TabFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static TabFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TabFragmentArgs __result = new TabFragmentArgs();
    // Set before reading, so Parcelable values nested in tabArgs are restored with the app's class
    // loader rather than the system one.
    bundle.setClassLoader(TabFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("tabName")) {
      String tabName;
      tabName = bundle.getString("tabName");
      if (tabName == null) {
        throw new IllegalArgumentException("Argument \"tabName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tabName", tabName);
    } else {
      throw new IllegalArgumentException("Required argument \"tabName\" is missing and does not have an android:defaultValue");
    }
    // Stored even when absent, so getTabArgs returns null rather than failing.
    __result.arguments.put("tabArgs", bundle.getBundle("tabArgs"));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTabName() {
    return (String) arguments.get("tabName");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Bundle getTabArgs() {
    return (Bundle) arguments.get("tabArgs");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Always true for instances from fromBundle or Builder, since both store tabName or throw.
    if (arguments.containsKey("tabName")) {
      String tabName = (String) arguments.get("tabName");
      __result.putString("tabName", tabName);
    }
    // A null tabArgs is written as a null entry, which fromBundle reads back as null.
    __result.putBundle("tabArgs", (Bundle) arguments.get("tabArgs"));
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String tabName) {
      if (tabName == null) {
        throw new IllegalArgumentException("Argument \"tabName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tabName", tabName);
    }

    @NonNull
    public TabFragmentArgs build() {
      // The constructor copies the map, so later setTabArgs calls on this Builder don't change an
      // instance already built.
      TabFragmentArgs result = new TabFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setTabArgs(@Nullable Bundle tabArgs) {
      this.arguments.put("tabArgs", tabArgs);
      return this;
    }
  }
}
