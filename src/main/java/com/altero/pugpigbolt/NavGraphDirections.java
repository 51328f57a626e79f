/*
 * Builds the navigation requests for the app's global actions, each an object pairing an action id
 * with a Bundle of arguments. A static factory per action is the only way in, since every
 * constructor is private; its parameters are the arguments the action needs. Optional arguments
 * are added through chained setters that store values in a per-instance map. getArguments turns
 * that map into a new Bundle on each call, adding fixed defaults for keys never set, so a request
 * is fully configured before it is handed to a navigator.
 */
package com.altero.pugpigbolt;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import java.util.HashMap;

/**
 * The global actions of nav_graph; each one reaches its destination from any screen of a tab.
 */
public class NavGraphDirections {
  /**
   * Private so the class only serves as a holder of static factories and nested direction types,
   * never as an instance.
   */
  private NavGraphDirections() {
  }

  /**
   * Every optional argument starts unset; the caller chains setters on the result, e.g.
   * actionGlobalTimelineGroup().setGroup("news").setIsRoot(true).
   */
  @NonNull
  public static ActionGlobalTimelineGroup actionGlobalTimelineGroup() {
    return new ActionGlobalTimelineGroup();
  }

  /**
   * The group is required here, so it is a factory parameter rather than a setter; a null value
   * makes the constructor throw IllegalArgumentException before any object is returned.
   */
  @NonNull
  public static ActionGlobalStorefrontGroup actionGlobalStorefrontGroup(@NonNull String group) {
    return new ActionGlobalStorefrontGroup(group);
  }

  @NonNull
  public static ActionGlobalSavedTimeline actionGlobalSavedTimeline() {
    return new ActionGlobalSavedTimeline();
  }

  /**
   * All three values go straight into the new object's map; name and url are checked for null in
   * that constructor and isScrollable, as a primitive, is always present.
   */
  @NonNull
  public static ActionGlobalWebView actionGlobalWebView(@NonNull String name, @NonNull String url, boolean isScrollable) {
    return new ActionGlobalWebView(name, url, isScrollable);
  }

  @NonNull
  public static ActionGlobalSettings actionGlobalSettings(@NonNull String name) {
    return new ActionGlobalSettings(name);
  }

  @NonNull
  public static ActionGlobalContentGroup actionGlobalContentGroup() {
    return new ActionGlobalContentGroup();
  }

  /**
   * This action takes no arguments, so a plain ActionOnlyNavDirections carrying just the action id
   * is enough and no nested class is needed.
   */
  @NonNull
  public static NavDirections actionGlobalAudioPlayer() {
    return new ActionOnlyNavDirections(R.id.action_global_audio_player);
  }

  @NonNull
  public static ActionGlobalDynamicTimeline actionGlobalDynamicTimeline() {
    return new ActionGlobalDynamicTimeline();
  }

  /**
   * Both targetUri and source are required and rejected when null; the rest of this action's
   * values are optional and set on the returned object.
   */
  @NonNull
  public static ActionGlobalWebContent actionGlobalWebContent(@NonNull String targetUri, @NonNull String source) {
    return new ActionGlobalWebContent(targetUri, source);
  }

  @NonNull
  public static NavDirections actionGlobalLog() {
    return new ActionOnlyNavDirections(R.id.action_global_log);
  }

  @NonNull
  public static NavDirections actionGlobalEditTimelines() {
    return new ActionOnlyNavDirections(R.id.action_global_edit_timelines);
  }

  @NonNull
  public static NavDirections actionGlobalCustomSettings() {
    return new ActionOnlyNavDirections(R.id.action_global_custom_settings);
  }

  @NonNull
  public static ActionGlobalImageGalleryFragment actionGlobalImageGalleryFragment() {
    return new ActionGlobalImageGalleryFragment();
  }

  /**
   * storyJson is the only required value; tab and filter groups can be chained on afterwards.
   */
  @NonNull
  public static ActionGlobalPaywallDialog actionGlobalPaywallDialog(@NonNull String storyJson) {
    return new ActionGlobalPaywallDialog(storyJson);
  }

  @NonNull
  public static NavDirections actionGlobalSubscribe() {
    return new ActionOnlyNavDirections(R.id.action_global_subscribe);
  }

  @NonNull
  public static NavDirections actionGlobalAnalyticsConsent() {
    return new ActionOnlyNavDirections(R.id.action_global_analytics_consent);
  }

  @NonNull
  public static ActionGlobalOnboarding actionGlobalOnboarding() {
    return new ActionGlobalOnboarding();
  }

  /**
   * The set name is required; getArguments writes it alongside several boolean keys that take
   * fixed defaults.
   */
  @NonNull
  public static ActionGlobalTimelineSet actionGlobalTimelineSet(@NonNull String set) {
    return new ActionGlobalTimelineSet(set);
  }

  @NonNull
  public static NavDirections actionGlobalLogin() {
    return new ActionOnlyNavDirections(R.id.action_global_login);
  }

  @NonNull
  public static ActionGlobalRedeemVoucher actionGlobalRedeemVoucher() {
    return new ActionGlobalRedeemVoucher();
  }

  /**
   * Holds only optional values, so the factory needs no parameters and every key falls back to
   * null or false when its setter is never called.
   */
  public static class ActionGlobalTimelineGroup implements NavDirections {
    /**
     * Raw map from argument key to boxed value; setters write into it and getArguments reads it
     * back with casts, so each key must always hold the type getArguments casts it to.
     */
    private final HashMap arguments = new HashMap();

    private ActionGlobalTimelineGroup() {
    }

    /**
     * Null is accepted and stored as a real entry; it ends up as a null string in the Bundle, the
     * same result as never calling the setter.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setGroup(@Nullable String group) {
      this.arguments.put("group", group);
      return this;
    }

    /**
     * The array reference is stored as given and read back with a String[] cast when the Bundle is
     * built.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setTaxonomies(@Nullable String[] taxonomies) {
      this.arguments.put("taxonomies", taxonomies);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setSelectedFeedId(@Nullable String selectedFeedId) {
      this.arguments.put("selectedFeedId", selectedFeedId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setSelectedStoryId(@Nullable String selectedStoryId) {
      this.arguments.put("selectedStoryId", selectedStoryId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analyticsTabGroup", analyticsTabGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setAnalyticsFilterGroup(@Nullable String analyticsFilterGroup) {
      this.arguments.put("analyticsFilterGroup", analyticsFilterGroup);
      return this;
    }

    /**
     * The boolean is boxed on put and unboxed by the (boolean) cast in getArguments; calling the
     * setter again replaces the earlier value.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalTimelineGroup setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    /**
     * Builds a new Bundle from the map on every call, so setter calls made after one call show up
     * only in later Bundles. String keys are written even when unset, which puts a null value
     * under the key rather than leaving it out.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putString("group", (String) arguments.get("group"));
      __result.putStringArray("taxonomies", (String[]) arguments.get("taxonomies"));
      __result.putString("selectedFeedId", (String) arguments.get("selectedFeedId"));
      __result.putString("selectedStoryId", (String) arguments.get("selectedStoryId"));
      __result.putString("analyticsScreenGroup", (String) arguments.get("analyticsScreenGroup"));
      __result.putString("analyticsTabGroup", (String) arguments.get("analyticsTabGroup"));
      __result.putString("analyticsFilterGroup", (String) arguments.get("analyticsFilterGroup"));
      __result.putBoolean("retainCarouselState", arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false);
      // containsKey guards the unboxing cast: without it an unset key would give null and the
      // (boolean) cast would throw NullPointerException. Example: setIsRoot(true) gives true, no
      // call gives false.
      __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
      return __result;
    }

    /**
     * The id the navigator resolves against the navigation graph; it is the only thing that tells
     * these direction types apart when used.
     */
    @Override
    public int getActionId() {
      return R.id.action_global_timeline_group;
    }
  }

  /**
   * Required group plus optional params, filter and root flag; the constructor is reached only
   * through the static factory.
   */
  public static class ActionGlobalStorefrontGroup implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * The null check runs before the put, so the map never holds a null group.
     */
    @SuppressWarnings("unchecked")
    private ActionGlobalStorefrontGroup(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalStorefrontGroup setParams(@Nullable String params) {
      this.arguments.put("params", params);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalStorefrontGroup setFilter(@Nullable String filter) {
      this.arguments.put("filter", filter);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalStorefrontGroup setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    /**
     * The group key is always present because the constructor stores it and nothing removes it;
     * the containsKey test therefore always passes.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("group")) {
        String group = (String) arguments.get("group");
        __result.putString("group", group);
      }
      // Unset optional strings come out as null under their keys; is_root falls back to false
      // through the same guarded unboxing as elsewhere.
      __result.putString("params", (String) arguments.get("params"));
      __result.putString("filter", (String) arguments.get("filter"));
      __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_storefront_group;
    }
  }

  /**
   * Unlike the storefront action, the group here is optional and set afterwards, with a text
   * default instead of null when omitted.
   */
  public static class ActionGlobalSavedTimeline implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionGlobalSavedTimeline() {
    }

    /**
     * Rejects null even though the value is optional, so a group, once set, is always a non-null
     * string.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalSavedTimeline setGroup(@NonNull String group) {
      if (group == null) {
        throw new IllegalArgumentException("Argument \"group\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("group", group);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalSavedTimeline setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    /**
     * The map is copied into a new Bundle; the group key is filled with a default when setGroup
     * was never called.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Example: actionGlobalSavedTimeline() with no setters yields group "UNKNOWN" and is_root
      // false; setGroup("x") yields "x".
      __result.putString("group", arguments.containsKey("group") ? (String) arguments.get("group") : "UNKNOWN");
      __result.putString("sub_group", (String) arguments.get("sub_group"));
      __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_saved_timeline;
    }
  }

  /**
   * Carries a screen name, a URL and a scroll flag, all fixed at construction, plus an optional
   * root flag.
   */
  public static class ActionGlobalWebView implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * name is checked and stored before url is checked; if url is null the exception leaves the
     * half-filled object unreachable, so no partial instance escapes.
     */
    @SuppressWarnings("unchecked")
    private ActionGlobalWebView(@NonNull String name, @NonNull String url, boolean isScrollable) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      // A primitive cannot be null, so isScrollable needs no check and is always stored.
      this.arguments.put("isScrollable", isScrollable);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebView setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    /**
     * The three constructor values are always present, so each containsKey branch always writes
     * its key.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("name")) {
        String name = (String) arguments.get("name");
        __result.putString("name", name);
      }
      if (arguments.containsKey("url")) {
        String url = (String) arguments.get("url");
        __result.putString("url", url);
      }
      // Inside this guard the cast unboxes a value the constructor stored, so it cannot meet null.
      if (arguments.containsKey("isScrollable")) {
        boolean isScrollable = (boolean) arguments.get("isScrollable");
        __result.putBoolean("isScrollable", isScrollable);
      }
      __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
      __result.putBoolean("isUnmanaged", arguments.containsKey("isUnmanaged") ? (boolean) arguments.get("isUnmanaged") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_web_view;
    }
  }

  /**
   * Wraps one required name and an optional root flag.
   */
  public static class ActionGlobalSettings implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * Throws IllegalArgumentException on a null name, so the factory either returns a fully set
     * object or none.
     */
    @SuppressWarnings("unchecked")
    private ActionGlobalSettings(@NonNull String name) {
      if (name == null) {
        throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("name", name);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalSettings setIsRoot(boolean isRoot) {
      this.arguments.put("is_root", isRoot);
      return this;
    }

    /**
     * Writes the name, which is always present, and is_root, which is false unless setIsRoot was
     * called.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("name")) {
        String name = (String) arguments.get("name");
        __result.putString("name", name);
      }
      __result.putBoolean("is_root", arguments.containsKey("is_root") ? (boolean) arguments.get("is_root") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_settings;
    }
  }

  /**
   * Every argument is optional, so the factory takes nothing and all string keys default to null.
   */
  public static class ActionGlobalContentGroup implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionGlobalContentGroup() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalContentGroup setSourceScreen(@Nullable String sourceScreen) {
      this.arguments.put("sourceScreen", sourceScreen);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalContentGroup setFeedId(@Nullable String feedId) {
      this.arguments.put("feedId", feedId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalContentGroup setFeedReference(@Nullable String feedReference) {
      this.arguments.put("feedReference", feedReference);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalContentGroup setJson(@Nullable String json) {
      this.arguments.put("json", json);
      return this;
    }

    /**
     * Stored boxed; read back with containsKey and an unboxing cast, so leaving it unset gives
     * false.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalContentGroup setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retainCarouselState", retainCarouselState);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalContentGroup setUrl(@Nullable String url) {
      this.arguments.put("url", url);
      return this;
    }

    /**
     * Keys are written in a fixed order that has no effect on the receiver, since Bundle lookups
     * are by key.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putString("json", (String) arguments.get("json"));
      __result.putString("sourceScreen", (String) arguments.get("sourceScreen"));
      __result.putString("url", (String) arguments.get("url"));
      __result.putString("feedId", (String) arguments.get("feedId"));
      __result.putString("feedReference", (String) arguments.get("feedReference"));
      __result.putBoolean("retainCarouselState", arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_content_group;
    }
  }

  /**
   * Only optional values; the setters may be called in any order and any number of times, the last
   * value winning.
   */
  public static class ActionGlobalDynamicTimeline implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionGlobalDynamicTimeline() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalDynamicTimeline setFeedId(@Nullable String feedId) {
      this.arguments.put("feedId", feedId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalDynamicTimeline setDynamicFeed(@Nullable String dynamicFeed) {
      this.arguments.put("dynamicFeed", dynamicFeed);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalDynamicTimeline setAnalyticsTabGroup(@Nullable String analyticsTabGroup) {
      this.arguments.put("analyticsTabGroup", analyticsTabGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalDynamicTimeline setAnalyticsFilterGroup(@Nullable String analyticsFilterGroup) {
      this.arguments.put("analyticsFilterGroup", analyticsFilterGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalDynamicTimeline setRetainCarouselState(boolean retainCarouselState) {
      this.arguments.put("retainCarouselState", retainCarouselState);
      return this;
    }

    /**
     * Each string key read here that has no entry in the map is written as null;
     * retainCarouselState defaults to false when not set.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putString("feedId", (String) arguments.get("feedId"));
      __result.putString("storyAnchorId", (String) arguments.get("storyAnchorId"));
      __result.putString("dynamicFeed", (String) arguments.get("dynamicFeed"));
      __result.putString("analyticsScreenGroup", (String) arguments.get("analyticsScreenGroup"));
      __result.putString("analyticsTabGroup", (String) arguments.get("analyticsTabGroup"));
      __result.putString("analyticsFilterGroup", (String) arguments.get("analyticsFilterGroup"));
      __result.putBoolean("retainCarouselState", arguments.containsKey("retainCarouselState") ? (boolean) arguments.get("retainCarouselState") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_dynamic_timeline;
    }
  }

  /**
   * Needs a target URI and a source at construction; title, screen name, three colours and a font
   * are optional.
   */
  public static class ActionGlobalWebContent implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * Each required value is checked just before it is stored, so a null in either one aborts
     * construction with IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private ActionGlobalWebContent(@NonNull String targetUri, @NonNull String source) {
      if (targetUri == null) {
        throw new IllegalArgumentException("Argument \"targetUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("targetUri", targetUri);
      if (source == null) {
        throw new IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("source", source);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebContent setTitle(@Nullable String title) {
      this.arguments.put("title", title);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebContent setAnalyticsScreenName(@Nullable String analyticsScreenName) {
      this.arguments.put("analyticsScreenName", analyticsScreenName);
      return this;
    }

    /**
     * The int is boxed into the map and unboxed with an (int) cast when the Bundle is built.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebContent setBackgroundColour(int backgroundColour) {
      this.arguments.put("backgroundColour", backgroundColour);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebContent setToolbarTintColour(int toolbarTintColour) {
      this.arguments.put("toolbarTintColour", toolbarTintColour);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebContent setToolbarBackgroundColour(int toolbarBackgroundColour) {
      this.arguments.put("toolbarBackgroundColour", toolbarBackgroundColour);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalWebContent setToolbarFont(@Nullable String toolbarFont) {
      this.arguments.put("toolbarFont", toolbarFont);
      return this;
    }

    /**
     * The required keys are always present, so their guarded branches always run; the optional
     * strings fall back to null.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("targetUri")) {
        String targetUri = (String) arguments.get("targetUri");
        __result.putString("targetUri", targetUri);
      }
      if (arguments.containsKey("source")) {
        String source = (String) arguments.get("source");
        __result.putString("source", source);
      }
      __result.putString("title", (String) arguments.get("title"));
      __result.putString("analyticsScreenName", (String) arguments.get("analyticsScreenName"));
      // An unset colour is written as 0, so a receiver sees the same value whether 0 was set on
      // purpose or the setter was never called.
      __result.putInt("backgroundColour", arguments.containsKey("backgroundColour") ? (int) arguments.get("backgroundColour") : 0);
      __result.putInt("toolbarTintColour", arguments.containsKey("toolbarTintColour") ? (int) arguments.get("toolbarTintColour") : 0);
      __result.putInt("toolbarBackgroundColour", arguments.containsKey("toolbarBackgroundColour") ? (int) arguments.get("toolbarBackgroundColour") : 0);
      __result.putString("toolbarFont", (String) arguments.get("toolbarFont"));
      __result.putBoolean("isUnmanaged", arguments.containsKey("isUnmanaged") ? (boolean) arguments.get("isUnmanaged") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_web_content;
    }
  }

  /**
   * Two optional JSON strings passed through unchanged as text; no parsing happens here.
   */
  public static class ActionGlobalImageGalleryFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionGlobalImageGalleryFragment() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalImageGalleryFragment setImageJson(@Nullable String imageJson) {
      this.arguments.put("imageJson", imageJson);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalImageGalleryFragment setStoryJson(@Nullable String storyJson) {
      this.arguments.put("storyJson", storyJson);
      return this;
    }

    /**
     * Both keys are always written, holding null when their setters were not called.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putString("imageJson", (String) arguments.get("imageJson"));
      __result.putString("storyJson", (String) arguments.get("storyJson"));
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_image_gallery_fragment;
    }
  }

  /**
   * The story JSON is required; tab and filter group strings are optional extras.
   */
  public static class ActionGlobalPaywallDialog implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * Null storyJson is rejected before storing, so getArguments always finds the key.
     */
    @SuppressWarnings("unchecked")
    private ActionGlobalPaywallDialog(@NonNull String storyJson) {
      if (storyJson == null) {
        throw new IllegalArgumentException("Argument \"storyJson\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("storyJson", storyJson);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalPaywallDialog setTabGroup(@Nullable String tabGroup) {
      this.arguments.put("tabGroup", tabGroup);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalPaywallDialog setFilterGroup(@Nullable String filterGroup) {
      this.arguments.put("filterGroup", filterGroup);
      return this;
    }

    /**
     * storyJson is copied only under a containsKey guard that always passes; the group strings are
     * written as null when unset.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("storyJson")) {
        String storyJson = (String) arguments.get("storyJson");
        __result.putString("storyJson", storyJson);
      }
      __result.putString("tabGroup", (String) arguments.get("tabGroup"));
      __result.putString("filterGroup", (String) arguments.get("filterGroup"));
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_paywall_dialog;
    }
  }

  /**
   * A single optional flag; with no setter call the Bundle carries slideIn false.
   */
  public static class ActionGlobalOnboarding implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionGlobalOnboarding() {
    }

    /**
     * Boxed on put; calling it twice keeps only the last value.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalOnboarding setSlideIn(boolean slideIn) {
      this.arguments.put("slideIn", slideIn);
      return this;
    }

    /**
     * Example: setSlideIn(true) gives slideIn true; with no call the guarded read yields false.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putBoolean("slideIn", arguments.containsKey("slideIn") ? (boolean) arguments.get("slideIn") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_onboarding;
    }
  }

  /**
   * The set name is the only value this type stores; there are no setters.
   */
  public static class ActionGlobalTimelineSet implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * Rejects a null set name with IllegalArgumentException before storing it.
     */
    @SuppressWarnings("unchecked")
    private ActionGlobalTimelineSet(@NonNull String set) {
      if (set == null) {
        throw new IllegalArgumentException("Argument \"set\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("set", set);
    }

    /**
     * The set key is always present, so it is always copied; each boolean key is written with its
     * fallback of false.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("set")) {
        String set = (String) arguments.get("set");
        __result.putString("set", set);
      }
      __result.putBoolean("isOnboarding", arguments.containsKey("isOnboarding") ? (boolean) arguments.get("isOnboarding") : false);
      __result.putBoolean("isOnboardingNavigationVisible", arguments.containsKey("isOnboardingNavigationVisible") ? (boolean) arguments.get("isOnboardingNavigationVisible") : false);
      __result.putBoolean("isLastOnboarding", arguments.containsKey("isLastOnboarding") ? (boolean) arguments.get("isLastOnboarding") : false);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_timeline_set;
    }
  }

  /**
   * Holds one optional code string, passed through as given.
   */
  public static class ActionGlobalRedeemVoucher implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionGlobalRedeemVoucher() {
    }

    /**
     * Null is accepted; both null and an unset code produce a null string under the code key.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalRedeemVoucher setCode(@Nullable String code) {
      this.arguments.put("code", code);
      return this;
    }

    /**
     * Always returns a Bundle containing the code key, even when its value is null.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putString("code", (String) arguments.get("code"));
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_redeem_voucher;
    }
  }
}
