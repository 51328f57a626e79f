/*
 * Holds the timeline group destination's arguments in a string-keyed map. fromBundle builds the
 * map from a Bundle, Builder builds it in code, and toBundle writes it back. No value is required:
 * string and array values may be null, and both flags default to false when read from a Bundle.
 * fromBundle stores every key, with absent ones as null or false, while Builder stores only the
 * keys whose setters were called. selectedFeedId and selectedStoryId arrive only through a Bundle,
 * since Builder has no setters for them.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of a timeline tab; every value is optional.
 */
public class TimelineGroupFragmentArgs implements NavArgs {
  /**
   * Values are kept boxed. Getters cast them out of the map, and the flag getters unbox them.
   */
  private final HashMap arguments = new HashMap();

  private TimelineGroupFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private TimelineGroupFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries, so later builder calls leave this instance unchanged.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static TimelineGroupFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TimelineGroupFragmentArgs __result = new TimelineGroupFragmentArgs();
    // The class loader is set before any value is read from the bundle.
    bundle.setClassLoader(TimelineGroupFragmentArgs.class.getClassLoader());
    // Nothing is validated here, and a missing key simply yields null from getString or
    // getStringArray.
    __result.arguments.put("group", bundle.getString("group"));
    // taxonomies is a String array, and getTaxonomies returns the same array object held in the
    // map, not a copy.
    __result.arguments.put("taxonomies", bundle.getStringArray("taxonomies"));
    __result.arguments.put("selectedFeedId", bundle.getString("selectedFeedId"));
    __result.arguments.put("selectedStoryId", bundle.getString("selectedStoryId"));
    __result.arguments.put("analyticsScreenGroup", bundle.getString("analyticsScreenGroup"));
    __result.arguments.put("analyticsTabGroup", bundle.getString("analyticsTabGroup"));
    __result.arguments.put("analyticsFilterGroup", bundle.getString("analyticsFilterGroup"));
    // fromBundle always stores both flags, so on this path their getters always find a value.
    __result.arguments.put("retainCarouselState", bundle.getBoolean("retainCarouselState", false));
    __result.arguments.put("is_root", bundle.getBoolean("is_root", false));
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getGroup() {
    return (String) arguments.get("group");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String[] getTaxonomies() {
    return (String[]) arguments.get("taxonomies");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSelectedFeedId() {
    return (String) arguments.get("selectedFeedId");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getSelectedStoryId() {
    return (String) arguments.get("selectedStoryId");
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
    // Falls back to false when the key is absent, as after a Builder whose setRetainCarouselState
    // was never called.
    return arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false;
  }

  @SuppressWarnings("unchecked")
  public boolean getIsRoot() {
    // Unboxes the value under is_root, for which fromBundle always stores a Boolean.
    return (boolean) arguments.get("is_root");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Every key is written, nulls included, so fromBundle on the result restores the same values.
    __result.putString("group", (String) arguments.get("group"));
    __result.putStringArray("taxonomies", (String[]) arguments.get("taxonomies"));
    __result.putString("selectedFeedId", (String) arguments.get("selectedFeedId"));
    __result.putString("selectedStoryId", (String) arguments.get("selectedStoryId"));
    __result.putString("analyticsScreenGroup", (String) arguments.get("analyticsScreenGroup"));
    __result.putString("analyticsTabGroup", (String) arguments.get("analyticsTabGroup"));
    __result.putString("analyticsFilterGroup", (String) arguments.get("analyticsFilterGroup"));
    // Absent flags are written as false, the same default that fromBundle applies.
    __result.putBoolean("retainCarouselState", arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false);
    __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * All arguments are optional, so the builder starts with an empty map.
     */
    public Builder() {
    }

    @NonNull
    public TimelineGroupFragmentArgs build() {
      TimelineGroupFragmentArgs result = new TimelineGroupFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setGroup(@Nullable String group) {
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setTaxonomies(@Nullable String[] taxonomies) {
      // Stores the array reference itself, so changing the array afterwards also changes what the
      // built args return.
      this.arguments.put("taxonomies", taxonomies);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setAnalyticsScreenGroup(@Nullable String analyticsScreenGroup) {
      this.arguments.put("analyticsScreenGroup", analyticsScreenGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analyticsTabGroup", analyticsTabGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setAnalyticsFilterGroup(@Nullable String analyticsFilterGroup) {
      this.arguments.put("analyticsFilterGroup", analyticsFilterGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retainCarouselState", retainCarouselState);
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
