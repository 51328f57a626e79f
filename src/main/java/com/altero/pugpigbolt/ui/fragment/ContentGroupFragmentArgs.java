/*
 * Navigation arguments of the article reader: five optional strings plus the retainCarouselState
 * flag. fromBundle fills every key, while the Builder fills only those that were set, and toBundle
 * writes all of them. The flag falls back to false in three places: when the bundle lacks it, when
 * the getter finds no entry, and when toBundle writes it.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of the article reader; every value is optional.
 */
public class ContentGroupFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private ContentGroupFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ContentGroupFragmentArgs(HashMap argumentsMap) {
    // Copying the builder's map makes the built args independent of later setter calls.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ContentGroupFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ContentGroupFragmentArgs __result = new ContentGroupFragmentArgs();
    bundle.setClassLoader(ContentGroupFragmentArgs.class.getClassLoader());
    // getString gives null for a missing key, so an absent string reads back as null.
    __result.arguments.put("json", bundle.getString("json"));
    __result.arguments.put("sourceScreen", bundle.getString("sourceScreen"));
    __result.arguments.put("url", bundle.getString("url"));
    __result.arguments.put("feedId", bundle.getString("feedId"));
    __result.arguments.put("feedReference", bundle.getString("feedReference"));
    // getBoolean with default false means the map always holds a Boolean after fromBundle, even
    // when the bundle had no such key.
    __result.arguments.put("retainCarouselState", bundle.getBoolean("retainCarouselState", false));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getJson() {
    return (String) arguments.get("json");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSourceScreen() {
    return (String) arguments.get("sourceScreen");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFeedId() {
    return (String) arguments.get("feedId");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFeedReference() {
    return (String) arguments.get("feedReference");
  }

  @SuppressWarnings("unchecked")
  public boolean getRetainCarouselState() {
    // containsKey guards the unboxing cast. A Builder that never called setRetainCarouselState
    // leaves no entry, and unboxing the null from get would throw NullPointerException.
    return arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    __result.putString("json", (String) arguments.get("json"));
    __result.putString("sourceScreen", (String) arguments.get("sourceScreen"));
    __result.putString("url", (String) arguments.get("url"));
    __result.putString("feedId", (String) arguments.get("feedId"));
    __result.putString("feedReference", (String) arguments.get("feedReference"));
    // Uses the same default as the getter, so the bundle always carries a real boolean.
    __result.putBoolean("retainCarouselState", arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false);
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @NonNull
    public ContentGroupFragmentArgs build() {
      ContentGroupFragmentArgs result = new ContentGroupFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setJson(@Nullable String json) {
      this.arguments.put("json", json);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setSourceScreen(@Nullable String sourceScreen) {
      this.arguments.put("sourceScreen", sourceScreen);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setRetainCarouselState(boolean retainCarouselState) {
      // The boolean is autoboxed, so this entry is never null.
      this.arguments.put("retainCarouselState", retainCarouselState);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setUrl(@Nullable String url) {
      this.arguments.put("url", url);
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
    public Builder setFeedReference(@Nullable String feedReference) {
      this.arguments.put("feedReference", feedReference);
      return this;
    }
  }
}
