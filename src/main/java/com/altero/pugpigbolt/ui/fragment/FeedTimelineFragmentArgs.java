/*
 * Navigation arguments for one feed timeline: six optional strings and the retainCarouselState
 * flag. fromBundle fills every key, and toBundle writes every key, with missing strings as null
 * and the flag as false. The Builder offers setters only for feedId and storyAnchorId. Args built
 * in code therefore always have null dynamicFeed and analytics groups and a false flag.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a single feed timeline; every value is optional.
 */
public class FeedTimelineFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private FeedTimelineFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private FeedTimelineFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's map, so the Builder can still be changed after build without affecting
    // these args.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static FeedTimelineFragmentArgs fromBundle(@NonNull Bundle bundle) {
    FeedTimelineFragmentArgs __result = new FeedTimelineFragmentArgs();
    bundle.setClassLoader(FeedTimelineFragmentArgs.class.getClassLoader());
    __result.arguments.put("feedId", bundle.getString("feedId"));
    __result.arguments.put("storyAnchorId", bundle.getString("storyAnchorId"));
    __result.arguments.put("dynamicFeed", bundle.getString("dynamicFeed"));
    __result.arguments.put("analyticsScreenGroup", bundle.getString("analyticsScreenGroup"));
    __result.arguments.put("analyticsTabGroup", bundle.getString("analyticsTabGroup"));
    __result.arguments.put("analyticsFilterGroup", bundle.getString("analyticsFilterGroup"));
    // Defaults to false when absent, so the map always holds a Boolean after fromBundle.
    __result.arguments.put("retainCarouselState", bundle.getBoolean("retainCarouselState", false));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getFeedId() {
    return (String) arguments.get("feedId");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getStoryAnchorId() {
    return (String) arguments.get("storyAnchorId");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getDynamicFeed() {
    return (String) arguments.get("dynamicFeed");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsScreenGroup() {
    return (String) arguments.get("analyticsScreenGroup");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsTabGroup() {
    return (String) arguments.get("analyticsTabGroup");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getAnalyticsFilterGroup() {
    return (String) arguments.get("analyticsFilterGroup");
  }

  @SuppressWarnings("unchecked")
  public boolean getRetainCarouselState() {
    // A Builder-made instance never has this key, because the Builder has no setter for it, so the
    // getter returns false for such an instance.
    return arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    __result.putString("feedId", (String) arguments.get("feedId"));
    __result.putString("storyAnchorId", (String) arguments.get("storyAnchorId"));
    __result.putString("dynamicFeed", (String) arguments.get("dynamicFeed"));
    __result.putString("analyticsScreenGroup", (String) arguments.get("analyticsScreenGroup"));
    __result.putString("analyticsTabGroup", (String) arguments.get("analyticsTabGroup"));
    __result.putString("analyticsFilterGroup", (String) arguments.get("analyticsFilterGroup"));
    // Written even when unset, so a bundle from toBundle always carries the flag.
    __result.putBoolean("retainCarouselState", arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false);
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @NonNull
    public FeedTimelineFragmentArgs build() {
      FeedTimelineFragmentArgs result = new FeedTimelineFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setFeedId(@Nullable String feedId) {
      this.arguments.put("feedId", feedId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setStoryAnchorId(@Nullable String storyAnchorId) {
      this.arguments.put("storyAnchorId", storyAnchorId);
      return this;
    }
  }
}
