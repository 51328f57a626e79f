/*
 * Reads a web content destination's arguments from a Bundle into a string-keyed map and exposes
 * them through typed getters. targetUri and source must be present and non-null, or fromBundle
 * throws IllegalArgumentException. title, analyticsScreenName and toolbarFont may be null. The
 * three colours are ints that default to 0, and isUnmanaged defaults to false. fromBundle is the
 * only way to get an instance, since the sole constructor is private and takes no map.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a pushed web page: the required target URI and source, then optional title, analytics name and toolbar looks.
 */
public class WebContentFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private WebContentFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static WebContentFragmentArgs fromBundle(@NonNull Bundle bundle) {
    WebContentFragmentArgs __result = new WebContentFragmentArgs();
    bundle.setClassLoader(WebContentFragmentArgs.class.getClassLoader());
    // targetUri is checked before source, so when both are missing the error names targetUri.
    if (bundle.containsKey("targetUri")) {
      String targetUri;
      targetUri = bundle.getString("targetUri");
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("targetUri", targetUri);
    } else {
      throw new IllegalArgumentException("Required argument \"targetUri\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("source")) {
      String source;
      source = bundle.getString("source");
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("source", source);
    } else {
      throw new IllegalArgumentException("Required argument \"source\" is missing and does not have an android:defaultValue");
    }
    __result.arguments.put("title", bundle.getString("title"));
    __result.arguments.put("analyticsScreenName", bundle.getString("analyticsScreenName"));
    // A missing colour reads as 0, and an explicit 0 in the bundle gives the same value.
    __result.arguments.put("backgroundColour", bundle.getInt("backgroundColour", 0));
    __result.arguments.put("toolbarTintColour", bundle.getInt("toolbarTintColour", 0));
    __result.arguments.put("toolbarBackgroundColour", bundle.getInt("toolbarBackgroundColour", 0));
    __result.arguments.put("toolbarFont", bundle.getString("toolbarFont"));
    // fromBundle stores every colour and flag key, so the unboxing getters below always find a
    // value.
    __result.arguments.put("isUnmanaged", bundle.getBoolean("isUnmanaged", false));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTargetUri() {
    return (String) arguments.get("targetUri");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getSource() {
    return (String) arguments.get("source");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getTitle() {
    return (String) arguments.get("title");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsScreenName() {
    return (String) arguments.get("analyticsScreenName");
  }

  @SuppressWarnings("unchecked")
  public int getBackgroundColour() {
    // Unboxes the Integer that fromBundle stored, which is 0 when the bundle had no such key.
    return (int) arguments.get("backgroundColour");
  }

  @SuppressWarnings("unchecked")
  public int getToolbarTintColour() {
    return (int) arguments.get("toolbarTintColour");
  }

  @SuppressWarnings("unchecked")
  public int getToolbarBackgroundColour() {
    return (int) arguments.get("toolbarBackgroundColour");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getToolbarFont() {
    return (String) arguments.get("toolbarFont");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsUnmanaged() {
    return (boolean) arguments.get("isUnmanaged");
  }
}
