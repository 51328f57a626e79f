/*
 * Moves four optional string arguments between a navigation Bundle and typed getters. fromBundle
 * reads every key, so an absent key is stored as null. The Builder stores only the keys that were
 * set, and toBundle writes all four either way, missing ones as null. Getters cast straight from
 * the map and return null for unset keys.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a content page: source screen, feed id, story JSON and url, all optional.
 */
public class ContentFragmentArgs implements NavArgs {
  /**
   * A raw map keyed by argument name, whose values are Strings or null.
   */
  private final HashMap arguments = new HashMap();

  private ContentFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ContentFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's map, so later setter calls on the same Builder do not change args that
    // were already built.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ContentFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ContentFragmentArgs __result = new ContentFragmentArgs();
    // Sets the class loader before any value is read from the bundle.
    bundle.setClassLoader(ContentFragmentArgs.class.getClassLoader());
    __result.arguments.put("sourceScreen", bundle.getString("sourceScreen"));
    __result.arguments.put("feedId", bundle.getString("feedId"));
    __result.arguments.put("storyJson", bundle.getString("storyJson"));
    __result.arguments.put("url", bundle.getString("url"));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSourceScreen() {
    return (String) arguments.get("sourceScreen");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getStoryJson() {
    return (String) arguments.get("storyJson");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFeedId() {
    return (String) arguments.get("feedId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    // Every key is written, so a round trip through toBundle and fromBundle keeps unset values as
    // null.
    Bundle __result = new Bundle();
    __result.putString("sourceScreen", (String) arguments.get("sourceScreen"));
    __result.putString("feedId", (String) arguments.get("feedId"));
    __result.putString("storyJson", (String) arguments.get("storyJson"));
    __result.putString("url", (String) arguments.get("url"));
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @NonNull
    public ContentFragmentArgs build() {
      // Each build takes a snapshot, so one Builder can be used for several args objects.
      ContentFragmentArgs result = new ContentFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setSourceScreen(@Nullable String sourceScreen) {
      this.arguments.put("sourceScreen", sourceScreen);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setFeedId(@Nullable String feedId) {
      this.arguments.put("feedId", feedId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setStoryJson(@Nullable String storyJson) {
      this.arguments.put("storyJson", storyJson);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setUrl(@Nullable String url) {
      this.arguments.put("url", url);
      return this;
    }
  }
}
