/*
 * Maps layout resources to their binding classes for DataBindingUtil. getDataBinder turns a layout
 * id into a small local number through INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag and
 * builds the matching binding class. getLayoutId goes the other way, from tag string to layout id,
 * through InnerLayoutIdLookup, and convertBrIdToString turns a BR id into its name through
 * InnerBrLookup. The three tables must agree on the same 38 layouts and the same BR ids as BR.
 * collectDependencies adds the library's base adapters mapper.
 */
package com.altero.pugpigbolt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAuthBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityExternalTabBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityWebContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAuthBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentGroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentEditTimelinesBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentFeedSelectBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentPaywallBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentSubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioControlsBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioItemBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app module's mapper: turns a layout id and the root tag "layout/<name>_0" into that layout's
 * binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Numbering starts at 1 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder treats 0 as a layout it does not bind.
   */
  private static final int LAYOUT_ACTIVITYANALYTICSCONSENT = 1;
  /**
   * The numbers follow the alphabetical order of the layout names; the switch in getDataBinder
   * needs only that each is unique and above 0.
   */
  private static final int LAYOUT_ACTIVITYAUDIOPLAYER = 2;
  private static final int LAYOUT_ACTIVITYAUTH = 3;
  private static final int LAYOUT_ACTIVITYCONTENT = 4;
  private static final int LAYOUT_ACTIVITYCUSTOMSETTINGS = 5;
  private static final int LAYOUT_ACTIVITYEXTERNALTAB = 6;
  private static final int LAYOUT_ACTIVITYIMAGEGALLERY = 7;
  private static final int LAYOUT_ACTIVITYONBOARDING = 8;
  private static final int LAYOUT_ACTIVITYSAVEDTIMELINE = 9;
  private static final int LAYOUT_ACTIVITYSUBSETTING = 10;
  private static final int LAYOUT_ACTIVITYSUBSCRIBE = 11;
  private static final int LAYOUT_ACTIVITYTABCONTAINER = 12;
  private static final int LAYOUT_ACTIVITYWEBCONTENT = 13;
  /**
   * The fragment layouts continue the same sequence, so numbers must stay unique across activity,
   * fragment and view layouts alike.
   */
  private static final int LAYOUT_FRAGMENTANALYTICSCONSENT = 14;
  private static final int LAYOUT_FRAGMENTAUDIOACTIONS = 15;
  /**
   * fragment_audio_player, inflated by AudioPlayerFragment through DataBindingUtil.inflate,
   * resolves to 16 and then to FragmentAudioPlayerBindingImpl.
   */
  private static final int LAYOUT_FRAGMENTAUDIOPLAYER = 16;
  private static final int LAYOUT_FRAGMENTAUTH = 17;
  private static final int LAYOUT_FRAGMENTCONTENT = 18;
  private static final int LAYOUT_FRAGMENTCONTENTGROUP = 19;
  private static final int LAYOUT_FRAGMENTCUSTOMSETTINGS = 20;
  private static final int LAYOUT_FRAGMENTEDITTIMELINES = 21;
  private static final int LAYOUT_FRAGMENTFEEDSELECT = 22;
  private static final int LAYOUT_FRAGMENTGALLERYIMAGE = 23;
  private static final int LAYOUT_FRAGMENTIMAGEGALLERY = 24;
  private static final int LAYOUT_FRAGMENTMETEREDPAYWALLBANNER = 25;
  /**
   * Each constant is used exactly twice: once in the static block that fills
   * INTERNAL_LAYOUT_ID_LOOKUP and once as a case label in getDataBinder.
   */
  private static final int LAYOUT_FRAGMENTMINIAUDIOPLAYER = 26;
  private static final int LAYOUT_FRAGMENTONBOARDING = 27;
  private static final int LAYOUT_FRAGMENTPAYWALL = 28;
  private static final int LAYOUT_FRAGMENTSTOREFRONTGROUP = 29;
  private static final int LAYOUT_FRAGMENTSUBSCRIBE = 30;
  private static final int LAYOUT_FRAGMENTTIMELINE = 31;
  private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 32;
  private static final int LAYOUT_FRAGMENTWEBCONTENT = 33;
  private static final int LAYOUT_FRAGMENTWEBVIEW = 34;
  /**
   * The view_audio_* entries go through the same path as activity and fragment layouts; the kind
   * of layout makes no difference here.
   */
  private static final int LAYOUT_VIEWAUDIOCONTROLS = 35;
  private static final int LAYOUT_VIEWAUDIOHEADERQUEUE = 36;
  private static final int LAYOUT_VIEWAUDIOITEM = 37;
  /**
   * 38 is both the highest number and the layout count, matching the initial capacities given to
   * INTERNAL_LAYOUT_ID_LOOKUP and InnerLayoutIdLookup.sKeys.
   */
  private static final int LAYOUT_VIEWAUDIONOWPLAYING = 38;

  /**
   * Keyed by R.layout resource id and valued by the local numbers above; filled once, when the
   * class is first loaded.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(38);

  static {
    // Every layout added here needs a matching case in getDataBinder and an entry in
    // InnerLayoutIdLookup, or inflating it throws or its tag resolves to no layout.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_analytics_consent, LAYOUT_ACTIVITYANALYTICSCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_player, LAYOUT_ACTIVITYAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_auth, LAYOUT_ACTIVITYAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_content, LAYOUT_ACTIVITYCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_settings, LAYOUT_ACTIVITYCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_external_tab, LAYOUT_ACTIVITYEXTERNALTAB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_gallery, LAYOUT_ACTIVITYIMAGEGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saved_timeline, LAYOUT_ACTIVITYSAVEDTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sub_setting, LAYOUT_ACTIVITYSUBSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscribe, LAYOUT_ACTIVITYSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tabcontainer, LAYOUT_ACTIVITYTABCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web_content, LAYOUT_ACTIVITYWEBCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_analytics_consent, LAYOUT_FRAGMENTANALYTICSCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_actions, LAYOUT_FRAGMENTAUDIOACTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_player, LAYOUT_FRAGMENTAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_auth, LAYOUT_FRAGMENTAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content_group, LAYOUT_FRAGMENTCONTENTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_custom_settings, LAYOUT_FRAGMENTCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_edit_timelines, LAYOUT_FRAGMENTEDITTIMELINES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_feed_select, LAYOUT_FRAGMENTFEEDSELECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gallery_image, LAYOUT_FRAGMENTGALLERYIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_image_gallery, LAYOUT_FRAGMENTIMAGEGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_metered_paywall_banner, LAYOUT_FRAGMENTMETEREDPAYWALLBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_mini_audio_player, LAYOUT_FRAGMENTMINIAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, LAYOUT_FRAGMENTONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_paywall, LAYOUT_FRAGMENTPAYWALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_storefrontgroup, LAYOUT_FRAGMENTSTOREFRONTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_subscribe, LAYOUT_FRAGMENTSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timeline, LAYOUT_FRAGMENTTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_web_content, LAYOUT_FRAGMENTWEBCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_controls, LAYOUT_VIEWAUDIOCONTROLS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_header_queue, LAYOUT_VIEWAUDIOHEADERQUEUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_item, LAYOUT_VIEWAUDIOITEM);
    // The order of the puts does not matter, since SparseIntArray keeps its keys sorted.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_now_playing, LAYOUT_VIEWAUDIONOWPLAYING);
  }

  /**
   * Path for fragment_audio_player: its id looks up 16, the root view's tag must then equal
   * layout/fragment_audio_player_0, and a FragmentAudioPlayerBindingImpl is built around that view
   * with the given component.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id absent from the table reads back as 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only layouts in this table need a tag; any other id skips straight to the null return at the
    // end.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag is an error here rather than a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag with exactly one string, _0 suffix included, so a tag with any
      // other suffix fails the check.
      switch(localizedLayoutId) {
        // A mismatched tag breaks out of the switch instead of trying another case, and reaches
        // the IllegalArgumentException below.
        case LAYOUT_ACTIVITYANALYTICSCONSENT: if ("layout/activity_analytics_consent_0".equals(tag)) return new ActivityAnalyticsConsentBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYAUDIOPLAYER: if ("layout/activity_audio_player_0".equals(tag)) return new ActivityAudioPlayerBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYAUTH: if ("layout/activity_auth_0".equals(tag)) return new ActivityAuthBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYCONTENT: if ("layout/activity_content_0".equals(tag)) return new ActivityContentBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYCUSTOMSETTINGS: if ("layout/activity_custom_settings_0".equals(tag)) return new ActivityCustomSettingsBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYEXTERNALTAB: if ("layout/activity_external_tab_0".equals(tag)) return new ActivityExternalTabBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYIMAGEGALLERY: if ("layout/activity_image_gallery_0".equals(tag)) return new ActivityImageGalleryBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYONBOARDING: if ("layout/activity_onboarding_0".equals(tag)) return new ActivityOnboardingBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYSAVEDTIMELINE: if ("layout/activity_saved_timeline_0".equals(tag)) return new ActivitySavedTimelineBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYSUBSETTING: if ("layout/activity_sub_setting_0".equals(tag)) return new ActivitySubSettingBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYSUBSCRIBE: if ("layout/activity_subscribe_0".equals(tag)) return new ActivitySubscribeBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYTABCONTAINER: if ("layout/activity_tabcontainer_0".equals(tag)) return new ActivityTabcontainerBindingImpl(component, view); break;
        case LAYOUT_ACTIVITYWEBCONTENT: if ("layout/activity_web_content_0".equals(tag)) return new ActivityWebContentBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTANALYTICSCONSENT: if ("layout/fragment_analytics_consent_0".equals(tag)) return new FragmentAnalyticsConsentBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTAUDIOACTIONS: if ("layout/fragment_audio_actions_0".equals(tag)) return new FragmentAudioActionsBindingImpl(component, view); break;
        // Reached from AudioPlayerFragment.onCreateView; the constructor receives both the
        // component and the inflated root view.
        case LAYOUT_FRAGMENTAUDIOPLAYER: if ("layout/fragment_audio_player_0".equals(tag)) return new FragmentAudioPlayerBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTAUTH: if ("layout/fragment_auth_0".equals(tag)) return new FragmentAuthBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTCONTENT: if ("layout/fragment_content_0".equals(tag)) return new FragmentContentBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTCONTENTGROUP: if ("layout/fragment_content_group_0".equals(tag)) return new FragmentContentGroupBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTCUSTOMSETTINGS: if ("layout/fragment_custom_settings_0".equals(tag)) return new FragmentCustomSettingsBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTEDITTIMELINES: if ("layout/fragment_edit_timelines_0".equals(tag)) return new FragmentEditTimelinesBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTFEEDSELECT: if ("layout/fragment_feed_select_0".equals(tag)) return new FragmentFeedSelectBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTGALLERYIMAGE: if ("layout/fragment_gallery_image_0".equals(tag)) return new FragmentGalleryImageBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTIMAGEGALLERY: if ("layout/fragment_image_gallery_0".equals(tag)) return new FragmentImageGalleryBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTMETEREDPAYWALLBANNER: if ("layout/fragment_metered_paywall_banner_0".equals(tag)) return new FragmentMeteredPaywallBannerBindingImpl(component, view); break;
        // Every case builds a new binding object on every call; nothing is cached in this class.
        case LAYOUT_FRAGMENTMINIAUDIOPLAYER: if ("layout/fragment_mini_audio_player_0".equals(tag)) return new FragmentMiniAudioPlayerBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTONBOARDING: if ("layout/fragment_onboarding_0".equals(tag)) return new FragmentOnboardingBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTPAYWALL: if ("layout/fragment_paywall_0".equals(tag)) return new FragmentPaywallBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTSTOREFRONTGROUP: if ("layout/fragment_storefrontgroup_0".equals(tag)) return new FragmentStorefrontgroupBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTSUBSCRIBE: if ("layout/fragment_subscribe_0".equals(tag)) return new FragmentSubscribeBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTTIMELINE: if ("layout/fragment_timeline_0".equals(tag)) return new FragmentTimelineBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTTIMELINEGROUP: if ("layout/fragment_timelinegroup_0".equals(tag)) return new FragmentTimelinegroupBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTWEBCONTENT: if ("layout/fragment_web_content_0".equals(tag)) return new FragmentWebContentBindingImpl(component, view); break;
        case LAYOUT_FRAGMENTWEBVIEW: if ("layout/fragment_webview_0".equals(tag)) return new FragmentWebviewBindingImpl(component, view); break;
        case LAYOUT_VIEWAUDIOCONTROLS: if ("layout/view_audio_controls_0".equals(tag)) return new ViewAudioControlsBindingImpl(component, view); break;
        case LAYOUT_VIEWAUDIOHEADERQUEUE: if ("layout/view_audio_header_queue_0".equals(tag)) return new ViewAudioHeaderQueueBindingImpl(component, view); break;
        case LAYOUT_VIEWAUDIOITEM: if ("layout/view_audio_item_0".equals(tag)) return new ViewAudioItemBindingImpl(component, view); break;
        case LAYOUT_VIEWAUDIONOWPLAYING: if ("layout/view_audio_now_playing_0".equals(tag)) return new ViewAudioNowPlayingBindingImpl(component, view); break;
      }
      // The message names the layout by its resource entry name, such as fragment_audio_player,
      // and prints the tag that was actually found.
      throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId)
          + " is invalid. Received: " + tag);
    }
    // Null tells the caller that this mapper has no binding for the layout id.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No layout has a <merge> root, so no binding spans several views.
    return null;
  }

  /**
   * Reverse of the tag check: a tag such as layout/fragment_audio_player_0 returns
   * R.layout.fragment_audio_player.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before the map is touched, so InnerLayoutIdLookup is loaded only once a
    // real tag arrives.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // HashMap.get gives null for a missing key, which is turned into 0 here instead of being
    // unboxed.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // 0 gives _all and 1 gives theme; any other id gives null, which SparseArray.get returns for a
    // missing key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 because exactly one dependency is added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The library's base adapters mapper is returned as a dependency, so it is consulted alongside
    // this one.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A nested static class is loaded only on first use, so the two reverse tables cost nothing
   * until getLayoutId or convertBrIdToString needs them.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 2 matches the two BR ids put below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Entries must match BR's constants exactly, or convertBrIdToString returns the wrong
      // property name.
      sKeys.put(0, "_all");
      sKeys.put(1, "theme");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys are the root tag strings, the same ones checked in getDataBinder; a tag spelled
     * differently in one of the two places breaks only that direction of lookup.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(38);

    static {
      // Each R.layout entry of INTERNAL_LAYOUT_ID_LOOKUP appears here once, so the forward and
      // reverse lookups cover the same 38 layouts.
      sKeys.put("layout/activity_analytics_consent_0", R.layout.activity_analytics_consent);
      sKeys.put("layout/activity_audio_player_0", R.layout.activity_audio_player);
      sKeys.put("layout/activity_auth_0", R.layout.activity_auth);
      sKeys.put("layout/activity_content_0", R.layout.activity_content);
      sKeys.put("layout/activity_custom_settings_0", R.layout.activity_custom_settings);
      sKeys.put("layout/activity_external_tab_0", R.layout.activity_external_tab);
      sKeys.put("layout/activity_image_gallery_0", R.layout.activity_image_gallery);
      sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
      sKeys.put("layout/activity_saved_timeline_0", R.layout.activity_saved_timeline);
      sKeys.put("layout/activity_sub_setting_0", R.layout.activity_sub_setting);
      sKeys.put("layout/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_tabcontainer_0", R.layout.activity_tabcontainer);
      sKeys.put("layout/activity_web_content_0", R.layout.activity_web_content);
      sKeys.put("layout/fragment_analytics_consent_0", R.layout.fragment_analytics_consent);
      sKeys.put("layout/fragment_audio_actions_0", R.layout.fragment_audio_actions);
      sKeys.put("layout/fragment_audio_player_0", R.layout.fragment_audio_player);
      sKeys.put("layout/fragment_auth_0", R.layout.fragment_auth);
      sKeys.put("layout/fragment_content_0", R.layout.fragment_content);
      sKeys.put("layout/fragment_content_group_0", R.layout.fragment_content_group);
      sKeys.put("layout/fragment_custom_settings_0", R.layout.fragment_custom_settings);
      sKeys.put("layout/fragment_edit_timelines_0", R.layout.fragment_edit_timelines);
      sKeys.put("layout/fragment_feed_select_0", R.layout.fragment_feed_select);
      sKeys.put("layout/fragment_gallery_image_0", R.layout.fragment_gallery_image);
      sKeys.put("layout/fragment_image_gallery_0", R.layout.fragment_image_gallery);
      sKeys.put("layout/fragment_metered_paywall_banner_0", R.layout.fragment_metered_paywall_banner);
      sKeys.put("layout/fragment_mini_audio_player_0", R.layout.fragment_mini_audio_player);
      sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
      sKeys.put("layout/fragment_paywall_0", R.layout.fragment_paywall);
      sKeys.put("layout/fragment_storefrontgroup_0", R.layout.fragment_storefrontgroup);
      sKeys.put("layout/fragment_subscribe_0", R.layout.fragment_subscribe);
      sKeys.put("layout/fragment_timeline_0", R.layout.fragment_timeline);
      sKeys.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
      sKeys.put("layout/fragment_web_content_0", R.layout.fragment_web_content);
      sKeys.put("layout/fragment_webview_0", R.layout.fragment_webview);
      sKeys.put("layout/view_audio_controls_0", R.layout.view_audio_controls);
      sKeys.put("layout/view_audio_header_queue_0", R.layout.view_audio_header_queue);
      sKeys.put("layout/view_audio_item_0", R.layout.view_audio_item);
      // Last of the 38 entries; unlike the SparseIntArray, this HashMap keeps no order, and
      // nothing here relies on one.
      sKeys.put("layout/view_audio_now_playing_0", R.layout.view_audio_now_playing);
    }
  }
}
