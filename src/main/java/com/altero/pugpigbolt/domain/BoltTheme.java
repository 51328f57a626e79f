/*
 * Parses a theme JSON file from a BoltBundle into the colours, font styles, image paths and font
 * keys that style the app's screens, and throws IllegalArgumentException when a required entry is
 * absent or malformed. The constructor reads the "theme" and "fonts" sections and fills the scalar
 * fields through the colour, fontStyle, fontSize and path helpers. It then builds the keyed maps
 * and the nested theme objects for storefronts, collection parents, help screens, tooltips, toasts
 * and Viafoura. Typefaces are resolved lazily by font(), which maps a theme key to a font name and
 * then to a bundle file, and caches the result in cachedFonts. When forImmediateUse is true, the
 * constructor preloads those fonts as required, so a font that cannot load stops construction. The
 * bundle and config must be usable during construction, and the bundle must stay usable afterwards
 * because the image and font getters call it on demand.
 */
package com.altero.pugpigbolt.domain;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.util.CustomTypefaceSpan;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every styling value for one parsed theme. Nearly all fields are final and set once by the
 * four-argument constructor. The state that changes after construction is the public config
 * reference, the lazily built per-product font maps and the typeface cache. These getters read
 * them, so concurrent first calls can each build them.
 */
public class BoltTheme {

    /**
     * Source for file existence checks, theme text, image drawables and typefaces. Icon and font
     * getters call it long after construction, so it has to stay valid for as long as this theme
     * is used.
     */
    private final BoltBundle bundle;
    /**
     * Public and not final. It is read during construction by colorSet and fontStyleSet (active
     * subscription ids) and by loadHelpScreenTheme (helpScreens). Assigning a different config
     * afterwards does not rebuild any map that was already loaded from the old one.
     */
    public BoltConfig config;

    /**
     * The "theme" object of the parsed file. It is kept after construction because the lazy font
     * getters, the paywall font fallbacks and fontByName still look up keys in it.
     */
    private final JSONObject theme;
    /**
     * The "fonts" object, mapping a font name to a bundle filename. font(String, boolean, boolean)
     * looks names up here; theme keys never index it directly.
     */
    private final JSONObject fonts;

    /**
     * Analytics consent colours. Each one is parsed by colour() from the theme key with the same
     * name, so every one of these keys has to be present for construction to complete.
     */
    private final int analytics_consent_background_colour;
    private final int analytics_consent_title_font_colour;
    private final int analytics_consent_body_font_colour;
    private final int analytics_consent_body_linkColour;
    private final int analytics_consent_switch_label_font_colour;
    private final int analytics_consent_close_button_tint_colour;
    private final int analytics_consent_close_button_background_colour;
    private final int analytics_consent_toggle_onTint;
    private final int analytics_consent_toggle_offTint;

    /**
     * Audio player colours, each read through colour() from a theme key spelled exactly like the
     * field. Several keys mix "color" and "colour" spellings, and the JSON must match each
     * spelling character for character.
     */
    private final int audioplayer_toolbar_backgroundColour;
    private final int audioplayer_toolbar_tintColour;
    private final int audioplayer_backgroundcolor;
    private final int audioplayer_control_backgroundcolor;
    private final int audioplayer_control_nexttrackbutton_tintcolor;
    private final int audioplayer_control_sharebutton_tintcolor;
    private final int audioplayer_control_pausebutton_tintcolor;
    private final int audioplayer_control_playbackrate_outlinecolor;
    private final int audioplayer_control_playbackrate_backgroundcolor;
    private final int audioplayer_control_playbackrate_textcolor;
    private final int audioplayer_control_playbutton_tintcolor;
    private final int audioplayer_control_previoustrack_tintcolor;
    private final int audioplayer_control_downloadbutton_tintcolor;
    private final int audioplayer_control_check_tintcolor;
    private final int audioplayer_control_skipaheadbutton_tintcolor;
    private final int audioplayer_control_skipbehindbutton_tintcolor;
    private final int audioplayer_control_slider_thumbtintcolor;
    private final int audioplayer_control_slider_tintcolor;
    private final int audioplayer_control_timeelapsed_textcolor;
    private final int audioplayer_control_tracklength_textcolor;
    private final int audioplayer_headerview_controls_clearallbutton_textcolor;
    private final int audioplayer_headerview_nowplaying_title_textcolor;
    private final int audioplayer_headerview_nowplaying_track_subtitle_textcolor;
    private final int audioplayer_headerview_nowplaying_track_title_textcolor;
    private final int audioplayer_headerview_nowplaying_track_url_textcolor;
    private final int audioplayer_headerview_separatorbottom_backgroundcolor;
    private final int audioplayer_headerview_separatorcolor;
    private final int audioplayer_tracklist_backgroundcolor;
    private final int audioplayer_tracklist_cell_backgroundcolor;
    private final int audioplayer_tracklist_cell_downloadbutton_tintcolor;
    private final int audioplayer_tracklist_cell_dragbutton_tintcolor;
    private final int audioplayer_tracklist_cell_separatorcolor;
    private final int audioplayer_tracklist_cell_subtitle_textcolor;
    private final int audioplayer_tracklist_cell_title_textcolor;
    private final int audioplayer_tracklist_header_backgroundcolor;
    private final int audioplayer_tracklist_header_title_textcolor;
    private final int audioplayer_tracklist_header_subtitle_textcolor;
    private final int audioplayer_tracklist_header_downloadbutton_tintcolor;
    private final int audioplayer_tracklist_header_downloadbutton_ontintcolor;
    private final int audioplayer_tracklist_notracks_title_textcolor;
    private final int audioplayer_tracklist_notracks_title_linkcolor;
    private final int audioplayer_actions_header_title_textcolor;
    private final int audioplayer_actions_header_subtitle_textcolor;
    private final int audioplayer_actions_header_duration_textcolor;
    private final int audioplayer_actions_backgroundcolor;
    private final int audioplayer_actions_button_backgroundcolor;
    private final int audioplayer_actions_button_textcolor;
    /**
     * Public final references, but FontStyle's fields are mutable. A caller that changes one of
     * these objects changes it for every other view that shares this theme.
     */
    public final FontStyle audioplayer_headerview_nowplaying_title_fontstyle;
    public final FontStyle audioplayer_tracklist_header_title_fontstyle;

    /**
     * Font sizes in pixels as produced by fontSize(), or NaN when the key is absent or zero. The
     * matching getters swap NaN for a fixed constant, so callers never see NaN.
     */
    private final float audioplayer_control_playbackrate_fontsize;
    private final float audioplayer_control_timeelapsed_fontsize;
    private final float audioplayer_control_tracklength_fontsize;
    private final float audioplayer_headerview_controls_clearallbutton_fontsize;
    private final float audioplayer_headerview_nowplaying_track_subtitle_fontsize;
    private final float audioplayer_headerview_nowplaying_track_title_fontsize;
    private final float audioplayer_headerview_nowplaying_track_url_fontsize;
    private final float audioplayer_tracklist_cell_subtitle_fontsize;
    private final float audioplayer_tracklist_cell_title_fontsize;
    private final float audioplayer_tracklist_header_subtitle_fontsize;
    private final float audioplayer_tracklist_notracks_title_fontsize;
    private final float audioplayer_actions_header_title_fontsize;
    private final float audioplayer_actions_header_subtitle_fontsize;
    private final float audioplayer_actions_header_duration_fontsize;

    /**
     * Mini player colours, all required through colour(). Its images are optional paths kept in
     * drawablePaths instead.
     */
    private final int miniplayer_backgroundColor;
    private final int miniplayer_progress_indicator_color;
    private final int miniplayer_progress_indicator_backgroundcolor;
    private final int miniplayer_track_title_textColor;
    private final int miniplayer_iconColor;
    private final int miniplayer_dismiss_icon_tint_colour;
    private final int miniplayer_dismiss_background_colour;

    /**
     * Timeline set dialog styling. The two font styles here are loaded with fontStyle's required
     * overload, so their objects must exist in the theme even though the fonts themselves are
     * resolved only on demand.
     */
    private final int timeline_set_backgroundColour;
    private final int timeline_set_title_font_colour;
    private final FontStyle timeline_set_title_fontstyle;
    private final int timeline_set_body_font_colour;
    private final FontStyle timeline_set_body_fontstyle;
    private final int timeline_set_confirm_button_font_colour;
    private final int timeline_set_confirm_button_backgroundColour;
    private final int timeline_set_confirm_button_border_colour;
    private final int timeline_set_option_button_font_colour;
    private final int timeline_set_option_button_backgroundColour;
    private final int timeline_set_option_button_border_colour;
    private final int timeline_set_option_button_selected_font_colour;
    private final int timeline_set_option_button_selected_backgroundColour;
    private final int timeline_set_option_button_selected_border_colour;
    private final int toolbar_background_colour;
    private final int toolbar_icon_colour;

    /**
     * Colours for PDF selection and hints, read through colour() like the private colour fields
     * but exposed directly as public finals.
     */
    public final int content_pdf_selection_colour;
    public final int content_pdf_hint_colour;
    private final int content_backgroundColour;
    public final int content_ad_background_colour;
    private final int content_toolbar_backgroundColour;
    private final int content_toolbar_tintColour;
    /**
     * Each holds only the values normal or hidden, because loadContentButtonVisibility throws for
     * any other string.
     */
    private final ContentButtonVisibility content_saveButton_visibility;
    private final ContentButtonVisibility content_shareButton_visibility;

    private final int custom_web_toolbar_backgroundColour;
    private final int custom_web_toolbar_tintColour;

    private final int timeline_backgroundColour;
    public final int timeline_ad_background_colour;
    private final int saved_toolbar_backgroundColour;
    private final int saved_toolbar_tintColour;
    private final int timeline_toolbar_backgroundColour;
    private final int timeline_tabbar_backgroundColour;
    private final int timeline_tabbar_selectedTintColour;
    private final int timeline_tabbar_tintColour;
    private final int timeline_toolbar_tintColour;
    private final int timeline_error_intro_text_colour;
    private final int timeline_error_description_text_colour;
    private final int timeline_error_retry_button_background_colour;
    private final int timeline_error_retry_button_tint_colour;
    private final int timelinepicker_backgroundColour;
    private final int timelinepicker_font_colour;
    private final int timelinepicker_selected_font_colour;
    private final int timelinepicker_tintColour;
    /**
     * Raw integer from the theme in dp. getTimelinepicker_selected_lineheight converts it to
     * pixels on every call, so a change in display density is picked up on the next call.
     */
    private final int timelinepicker_selected_lineheight;

    public final FontStyle timelinepicker_fontstyle;
    public final FontStyle timelinepicker_selected_fontstyle;
    /**
     * Values from tabAlignment: 1 for "center" or when the key is absent, and 2 for "leading".
     * loadCollectionParents uses these two fields as the defaults for each tab, so they must be
     * assigned before it runs.
     */
    public final int timelinepicker_alignment;
    public final int timelinepicker_collection_alignment;

    private final int timeline_pull_to_refresh_icon_colour;
    private final int timeline_pull_to_refresh_background_colour;
    private final int settings_auto_archive_textColour;
    private final int settings_auto_archive_selected_textColour;
    private final int settings_auto_archive_backgroundColour;
    private final int settings_auto_archive_selected_backgroundColour;
    public final int settings_spreadmode_textColour;
    public final int settings_spreadmode_selected_textColour;
    public final int settings_spreadmode_backgroundColour;
    public final int settings_spreadmode_selected_backgroundColour;
    private final int settings_darkmode_textColour;
    private final int settings_darkmode_selected_textColour;
    private final int settings_darkmode_backgroundColour;
    private final int settings_darkmode_selected_backgroundColour;
    private final int settings_backgroundColour;
    private final int settings_toolbar_tintColour;
    private final int settings_toolbar_backgroundColour;
    private final int settings_list_row_backgroundColour;
    private final int settings_list_row_tint_colour;
    private final int settings_list_row_font_colour;
    private final int settings_list_row_title_font_colour;
    private final int settings_list_sectionHeader_font_colour;
    private final int settings_list_sectionDetail_font_colour;
    private final int settings_list_separator_colour;
    private final int settings_menu_icon_tint_colour;
    private final int settings_custom_banner_backgroundColour;
    private final int settings_custom_banner_title_font_colour;
    private final int settings_custom_banner_subtitle_font_colour;
    private final int settings_custom_banner_body_font_color;
    private final int settings_custom_banner_action_button_tint_color;
    private final int settings_custom_banner_action_button_background_color;
    private final int settings_textresize_title_font_colour;
    private final int settings_textresize_slider_tint_colour;
    private final int settings_textresize_slider_thumb_colour;
    private final int settings_textresize_image_tint_colour;
    private final int saved_backgroundColour;

    /**
     * Taken from the app's own drawable resources, not from the theme file. Only the tint colour
     * below comes from the JSON.
     */
    public final int notification_icon_resource_id;
    private final int notification_icon_colour;

    private final int sign_in_background_colour;
    private final int sign_in_cancel_button_text_colour;
    private final int sign_in_cancel_button_background_colour;
    private final int sign_in_forgotten_password_button_text_colour;
    private final int sign_in_need_help_heading_text_colour;
    private final int sign_in_need_help_button_text_colour;
    private final int sign_in_field_background_colour;
    private final int sign_in_field_text_colour;
    private final int sign_in_prompt_label_text_colour;
    private final int sign_in_server_message_label_text_colour;
    private final int sign_in_sign_in_button_background_colour;
    private final int sign_in_sign_in_button_text_colour;

    private final int voucher_code_background_colour;
    private final int voucher_code_prompt_label_text_colour;
    private final int voucher_code_subtitle_label_text_colour;
    private final int voucher_code_server_message_label_text_colour;
    private final int voucher_code_submit_button_text_colour;
    private final int voucher_code_submit_button_background_colour;
    private final int voucher_code_cancel_button_text_colour;
    private final int voucher_code_cancel_button_background_colour;
    private final int voucher_code_need_help_heading_text_colour;
    private final int voucher_code_need_help_button_text_colour;
    private final int voucher_code_forgotten_password_button_text_colour;
    private final int voucher_code_field_text_colour;
    private final int voucher_code_field_background_colour;

    private final int paywall_already_subscribed_text_colour;
    private final int paywall_already_subscribed_linkColour;
    private final FontStyle paywall_already_subscribed_link_fontstyle;
    private final FontStyle paywall_already_subscribed_fontstyle;
    private final FontStyle paywall_purchase_button_fontstyle;
    private final FontStyle paywall_banner_cta_fontstyle;
    private final FontStyle paywall_subscribe_button_fontstyle;
    public final FontStyle paywall_extra_action_button_fontstyle;
    public final FontStyle paywall_el_button_fontstyle;
    private final int paywall_background_colour;
    /**
     * Produced by PaywallBlurType.valueOf. An absent key yields none, and a present value that
     * matches no constant name throws from Enum.valueOf.
     */
    public final PaywallBlurType paywall_overlay_blur;
    private final int paywall_cancel_button_tint_colour;
    private final int paywall_purchase_button_background_colour;
    private final int paywall_purchase_button_tint_colour;
    private final int paywall_subscribe_button_background_colour;
    private final int paywall_subscribe_button_tint_colour;
    public final int paywall_title_colour;
    /**
     * Pixel size or NaN from fontSize(). Direct readers of this public field must handle NaN
     * themselves, because only getPaywall_title_fontsize substitutes the fallback.
     */
    public final float paywall_title_fontsize;
    private final int paywall_text_colour;
    public final float paywall_text_fontsize;
    private final int paywall_banner_background_colour;
    private final int paywall_banner_description_text_colour;
    private final int paywall_banner_cta_text_colour;

    /**
     * Set through optColour, so each one falls back to a paywall subscribe button colour when its
     * own key is absent. These four assignments must run after the subscribe button colours are
     * parsed.
     */
    public final int paywall_extra_action_button_tint_colour;
    public final int paywall_extra_action_button_background_colour;
    public final int paywall_el_button_background_colour;
    public final int paywall_el_button_tint_colour;

    private final int subscribe_already_subscribed_colour;
    private final int subscribe_already_subscribed_linkColour;
    private final FontStyle subscribe_already_subscribed_link_fontstyle;
    private final FontStyle subscribe_already_subscribed_fontstyle;
    private final int subscribe_background_colour;
    private final int subscribe_cancel_button_tint_colour;
    private final int subscribe_cancel_button_background_colour;
    private final int subscribe_cancel_button_border_colour;
    private final int subscribe_label_colour;
    private final int subscribe_label_linkColour;
    public final FontStyle subscribe_label_fontstyle;
    private final int subscribe_levels_features_background_colour;
    private final int subscribe_levels_features_font_colour;
    private final int subscribe_levels_features_not_granted_font_colour;
    private final int subscribe_levels_selected_background_colour;
    private final int subscribe_levels_font_colour;
    private final int subscribe_levels_selected_font_colour;
    private final int subscribe_subtitle_colour;
    public final FontStyle subscribe_subtitle_fontstyle;
    private final int subscribe_title_colour;
    public final FontStyle subscribe_title_fontstyle;

    /**
     * Per-product small print colours keyed by subscription id. colorSet guarantees that every
     * active product id from config has an entry, and it also accepts extra ids.
     */
    private final HashMap<String, Integer> subscribe_subscribe_small_print_colours;
    private final HashMap<String, FontStyle> subscribe_subscribe_small_print_fontstyles;
    /**
     * Built lazily by the first getSubscribe_subscribe_small_print_font call through fontSet with
     * required false. It stays null until then, which is why the field is not final.
     */
    private HashMap<String, Typeface> subscribe_subscribe_small_print_fonts;

    /**
     * Per-product button colours keyed by subscription id. They follow the same completeness rule
     * against config as the small print colours.
     */
    private final HashMap<String, Integer> subscribe_subscribe_button_background_colours;
    private final HashMap<String, Integer> subscribe_subscribe_button_tint_colours;
    /**
     * Same lazy pattern as the small print fonts: null until the first button font lookup, then a
     * map that is reused afterwards.
     */
    private HashMap<String, Typeface> subscribe_subscribe_button_fonts;

    private final int subscribe_subscribed_font_colour;
    private final int subscribe_subscribed_background_colour;
    private final int subscribe_reload_products_button_tint_colour;
    private final int content_image_backgroundColour;
    private final int content_image_caption_background_colour;
    private final int content_image_caption_font_colour;
    /**
     * Loaded with the required fontStyle overload, so the theme must contain this object.
     */
    private final FontStyle content_image_caption_viewmore_fontstyle;
    private final int content_image_copyright_background_colour;
    private final int content_image_copyright_font_colour;

    private final int navigator_background_colour;
    private final int navigator_selected_tint_colour;
    private final int navigator_title_text_colour;
    public final FontStyle navigator_title_fontstyle;
    /**
     * optBoolean returns false when the key is missing or cannot be read as a boolean, so sections
     * stay hidden by default.
     */
    public final boolean navigator_sections_visible;
    public final FontStyle navigator_section_fontstyle;
    public final int navigator_section_line_colour;
    public final int navigator_section_text_colour;

    public final boolean navigator_sectionpicker_visible;
    public final FontStyle navigator_sectionpicker_fontstyle;
    /**
     * Read with optFloat and a default of 0. A missing or non-numeric key gives square corners.
     */
    public final float navigator_sectionpicker_corner_radius;
    public final int navigator_sectionpicker_section_border_colour;
    public final int navigator_sectionpicker_selected_section_border_colour;
    public final int navigator_sectionpicker_section_background_colour;
    public final int navigator_sectionpicker_selected_section_background_colour;
    public final int navigator_sectionpicker_section_text_colour;
    public final int navigator_sectionpicker_selected_section_text_colour;

    /**
     * Not final: it is assigned only when the interstitial_ad object declares type lottie, so it
     * stays 0 otherwise.
     */
    private int interstitial_ad_background_colour;
    private  String interstitial_ad_animation_url;
    /**
     * optString gives an empty string when the key is absent. Callers checking for an ad unit
     * should test for empty, not for null.
     */
    public String startup_interstitial_google_adunit;
    /**
     * Keyed image path maps filled by loadImageSetPaths. Every stored path was checked to exist in
     * the bundle, and empty values are skipped rather than stored.
     */
    public final HashMap<String, String> help_screenImages = new HashMap<>();
    public final HashMap<String, String> help_screenBackgroundImages = new HashMap<>();
    public final HashMap<String, HelpScreenTheme> help_screen_theme = new HashMap<>();
    public final HashMap<String, String> menu_iconImages = new HashMap<>();
    public final HashMap<String, String> selected_menu_iconImages = new HashMap<>();
    /**
     * Keyed colour maps filled by loadColourSet. They stay empty when the theme has no matching
     * object, so callers need a fallback for missing keys.
     */
    public final HashMap<String, Integer> menu_iconColours = new HashMap<>();
    public final HashMap<String, Integer> selected_menu_iconColours = new HashMap<>();
    public final HashMap<String, Integer> menu_textColours = new HashMap<>();
    public final HashMap<String, Integer> selected_menu_textColours = new HashMap<>();
    public final HashMap<String, String> toolbar_buttonIcons = new HashMap<>();
    public final HashMap<String, String> settings_menu_icons = new HashMap<>();
    /**
     * Tab key to title mode. Only keys with a non-empty, valid mode are present.
     */
    public final HashMap<String, ToolbarTitleMode> tab_toolbar_titleModes = new HashMap<>();
    /**
     * Required help screen page indicator colours, shared by every help screen instead of being
     * set per screen in help_screen_theme.
     */
    private final int help_screen_page_indicator_selected_colour;
    private final int help_screen_page_indicator_tint_colour;

    // search
    public final int search_backgroundColour;
    /**
     * Search screen colours, required like the other colour fields and exposed as public finals.
     */
    public final int search_toolbar_tintColour;
    public final int search_toolbar_backgroundColour;

    // interstitial ad type (Lottie)
    private InterstitialAdTypes interstitial_ad_type = InterstitialAdTypes.none;

    /**
     * Typeface cache keyed by font name (a key of the fonts object), not by theme key. Two theme
     * keys that name the same font share one entry. The nested storefront, help, tooltip and toast
     * delegates use this cache as well. A Typeface.DEFAULT fallback is cached too.
     */
    private final HashMap<String, Typeface> cachedFonts = new HashMap<>();
    /**
     * Maps a theme image key to its bundle path. Getters look up their fixed key here; an optional
     * image that was absent has no entry, so getImageDrawable receives null.
     */
    private final HashMap<String, String> drawablePaths = new HashMap<>();

    /**
     * interstitial_ad_type starts as none. The constructor switches it to lottie only when the
     * interstitial_ad object says so and its animation file exists.
     */
    public enum InterstitialAdTypes
    {
        none,
        lottie
    }

    /**
     * Lazy variant: it skips the font preload and the required font checks in the nested themes.
     * Fonts that fail to load surface later as Typeface.DEFAULT instead of an exception.
     */
    public BoltTheme(BoltBundle bundle, BoltConfig config, String themePath) throws IllegalArgumentException
    {
        this(bundle, config, themePath, false);
    }

    /**
     * Shared entry point for image getters. Some getters call bundle.getImageDrawable directly,
     * with the same effect.
     */
    public Drawable getIcon(String path) {
        return bundle.getImageDrawable(path);
    }

    /**
     * The save, unsave, share and navigate icon paths were loaded through loadIconPath, so each
     * one was non-empty and existed in the bundle when the theme was built.
     */
    public Drawable getContent_unsave_iconImage() { return getIcon(drawablePaths.get("content_unsave_iconImage"));}

    public ContentButtonVisibility getContent_saveButton_visibility() { return content_saveButton_visibility; }

    public ContentButtonVisibility getContent_shareButton_visibility() { return content_shareButton_visibility; }

    public Drawable getContent_save_iconImage() { return getIcon(drawablePaths.get("content_save_iconImage")); }
    public Drawable getContent_share_iconImage() { return getIcon(drawablePaths.get("content_share_iconImage")); }

    public Drawable getContent_navigate_iconImage() { return getIcon(drawablePaths.get("content_navigate_iconImage")); }

    /**
     * navigator_placeholder_image was loaded as required, so its path is always present in
     * drawablePaths.
     */
    public Drawable getNavigator_placeholder_image() { return bundle.getImageDrawable(drawablePaths.get("navigator_placeholder_image")); }

    /**
     * Toolbar logos are optional. When the theme omits a logo, the lookup yields null and that
     * null is passed on to the bundle.
     */
    public Drawable getContent_toolbarImage() { return bundle.getImageDrawable(drawablePaths.get("content_toolbar_logo")); }

    public Drawable getCustom_web_toolbar_logo() { return bundle.getImageDrawable(drawablePaths.get("custom_web_toolbar_logo")); }

    public Drawable getTimeline_toolbarImage() { return bundle.getImageDrawable(drawablePaths.get("timeline_toolbar_logo")); }

    public Drawable getSaved_toolbar_logo() { return bundle.getImageDrawable(drawablePaths.get("saved_toolbar_logo")); }

    public Drawable getSettings_toolbar_logo() { return bundle.getImageDrawable(drawablePaths.get("settings_toolbar_logo")); }

    /**
     * Like every plain colour getter in this class, it returns the int parsed once by colour() in
     * the constructor; nothing is read from the JSON again.
     */
    public int getAudioplayer_toolbar_backgroundColour() {
        return audioplayer_toolbar_backgroundColour;
    }

    public int getAudioplayer_toolbar_tintColour() {
        return audioplayer_toolbar_tintColour;
    }

    public int getAudioplayer_backgroundcolor() {
        return audioplayer_backgroundcolor;
    }

    public int getAudioplayer_control_backgroundcolor() {
        return audioplayer_control_backgroundcolor;
    }

    public int getAudioplayer_control_nexttrackbutton_tintcolor() {
        return audioplayer_control_nexttrackbutton_tintcolor;
    }

    public int getAudioplayer_control_sharebutton_tintcolor() {
        return audioplayer_control_sharebutton_tintcolor;
    }

    public int getAudioplayer_control_pausebutton_tintcolor() {
        return audioplayer_control_pausebutton_tintcolor;
    }

    public int getAudioplayer_control_playbackrate_outlinecolor() {
        return audioplayer_control_playbackrate_outlinecolor;
    }

    public int getAudioplayer_control_playbackrate_textcolor() {
        return audioplayer_control_playbackrate_textcolor;
    }

    public int getAudioplayer_control_playbackrate_backgroundcolor() {
        return audioplayer_control_playbackrate_backgroundcolor;
    }

    public int getAudioplayer_control_playbutton_tintcolor() {
        return audioplayer_control_playbutton_tintcolor;
    }

    public int getAudioplayer_control_downloadbutton_tintcolor() {
        return audioplayer_control_downloadbutton_tintcolor;
    }

    public int getAudioplayer_control_check_tintcolor() {
        return audioplayer_control_check_tintcolor;
    }

    public int getAudioplayer_control_previoustrack_tintcolor() {
        return audioplayer_control_previoustrack_tintcolor;
    }

    public int getAudioplayer_control_skipaheadbutton_tintcolor() {
        return audioplayer_control_skipaheadbutton_tintcolor;
    }

    public int getAudioplayer_control_skipbehindbutton_tintcolor() {
        return audioplayer_control_skipbehindbutton_tintcolor;
    }

    public int getAudioplayer_control_slider_thumbtintcolor() {
        return audioplayer_control_slider_thumbtintcolor;
    }

    public int getAudioplayer_control_slider_tintcolor() {
        return audioplayer_control_slider_tintcolor;
    }

    public int getAudioplayer_control_timeelapsed_textcolor() {
        return audioplayer_control_timeelapsed_textcolor;
    }

    public int getAudioplayer_control_tracklength_textcolor() {
        return audioplayer_control_tracklength_textcolor;
    }

    public int getAudioplayer_headerview_controls_clearallbutton_textcolor() {
        return audioplayer_headerview_controls_clearallbutton_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_title_textcolor() {
        return audioplayer_headerview_nowplaying_title_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_track_subtitle_textcolor() {
        return audioplayer_headerview_nowplaying_track_subtitle_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_track_title_textcolor() {
        return audioplayer_headerview_nowplaying_track_title_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_track_url_textcolor() {
        return audioplayer_headerview_nowplaying_track_url_textcolor;
    }

    public int getAudioplayer_headerview_separatorbottom_backgroundcolor() {
        return audioplayer_headerview_separatorbottom_backgroundcolor;
    }

    public int getAudioplayer_headerview_separatorcolor() {
        return audioplayer_headerview_separatorcolor;
    }

    public int getAudioplayer_tracklist_backgroundcolor() {
        return audioplayer_tracklist_backgroundcolor;
    }

    public int getAudioplayer_tracklist_cell_backgroundcolor() {
        return audioplayer_tracklist_cell_backgroundcolor;
    }

    public int getAudioplayer_tracklist_cell_downloadbutton_tintcolor() {
        return audioplayer_tracklist_cell_downloadbutton_tintcolor;
    }

    public int getAudioplayer_tracklist_cell_dragbutton_tintcolor() {
        return audioplayer_tracklist_cell_dragbutton_tintcolor;
    }

    public int getAudioplayer_tracklist_cell_separatorcolor() {
        return audioplayer_tracklist_cell_separatorcolor;
    }

    public int getAudioplayer_tracklist_cell_subtitle_textcolor() {
        return audioplayer_tracklist_cell_subtitle_textcolor;
    }

    public int getAudioplayer_tracklist_cell_title_textcolor() {
        return audioplayer_tracklist_cell_title_textcolor;
    }

    public int getAudioplayer_tracklist_header_backgroundcolor() {
        return audioplayer_tracklist_header_backgroundcolor;
    }

    public int getAudioplayer_tracklist_header_title_textcolor() {
        return audioplayer_tracklist_header_title_textcolor;
    }

    public int getAudioplayer_tracklist_header_subtitle_textcolor() {
        return audioplayer_tracklist_header_subtitle_textcolor;
    }

    public int getAudioplayer_tracklist_header_downloadbutton_tintcolor() {
        return audioplayer_tracklist_header_downloadbutton_tintcolor;
    }

    public int getAudioplayer_tracklist_header_downloadbutton_ontintcolor() {
        return audioplayer_tracklist_header_downloadbutton_ontintcolor;
    }

    public int getAudioplayer_tracklist_notracks_title_textcolor() {
        return audioplayer_tracklist_notracks_title_textcolor;
    }

    public int getAudioplayer_tracklist_notracks_title_linkcolor() {
        return audioplayer_tracklist_notracks_title_linkcolor;
    }

    public int getAudioplayer_actions_header_title_textcolor() {
        return audioplayer_actions_header_title_textcolor;
    }

    public int getAudioplayer_actions_header_subtitle_textcolor() {
        return audioplayer_actions_header_subtitle_textcolor;
    }

    public int getAudioplayer_actions_header_duration_textcolor() {
        return audioplayer_actions_header_duration_textcolor;
    }

    public int getAudioplayer_actions_backgroundcolor() {
        return audioplayer_actions_backgroundcolor;
    }

    public int getAudioplayer_actions_button_backgroundcolor() {
        return audioplayer_actions_button_backgroundcolor;
    }

    public int getAudioplayer_actions_button_textcolor() {
        return audioplayer_actions_button_textcolor;
    }

    public float getAudioplayer_control_playbackrate_fontsize() {
        // NaN here means fontSize() found no usable value, so a fixed constant is returned
        // instead. A configured value comes back as the pixel size already converted from sp.
        return !Float.isNaN(audioplayer_control_playbackrate_fontsize) ? audioplayer_control_playbackrate_fontsize : 1.6973894E07F;
    }

    public float getAudioplayer_control_timeelapsed_fontsize() {
        return !Float.isNaN(audioplayer_control_timeelapsed_fontsize) ? audioplayer_control_timeelapsed_fontsize : 1.6973894E07F;
    }

    public float getAudioplayer_control_tracklength_fontsize() {
        return !Float.isNaN(audioplayer_control_tracklength_fontsize) ? audioplayer_control_tracklength_fontsize : 1.6973894E07F;
    }

    public float getAudioplayer_headerview_controls_clearallbutton_fontsize() {
        // Same NaN fallback as the other size getters, but the constant differs by size role, so
        // copying a getter must keep its own constant.
        return !Float.isNaN(audioplayer_headerview_controls_clearallbutton_fontsize) ? audioplayer_headerview_controls_clearallbutton_fontsize : 1.6973892E07F;
    }

    public float getAudioplayer_headerview_nowplaying_track_subtitle_fontsize() {
        return !Float.isNaN(audioplayer_headerview_nowplaying_track_subtitle_fontsize) ? audioplayer_headerview_nowplaying_track_subtitle_fontsize : 1.6973892E07F;
    }

    public float getAudioplayer_headerview_nowplaying_track_title_fontsize() {
        // Track title fallback constant; it is also the one used by getPaywall_title_fontsize.
        return !Float.isNaN(audioplayer_headerview_nowplaying_track_title_fontsize) ? audioplayer_headerview_nowplaying_track_title_fontsize : 1.697389E07F;
    }

    public float getAudioplayer_headerview_nowplaying_track_url_fontsize() {
        return !Float.isNaN(audioplayer_headerview_nowplaying_track_url_fontsize) ? audioplayer_headerview_nowplaying_track_url_fontsize : 1.6973892E07F;
    }

    public float getAudioplayer_tracklist_cell_subtitle_fontsize() {
        return !Float.isNaN(audioplayer_tracklist_cell_subtitle_fontsize) ? audioplayer_tracklist_cell_subtitle_fontsize : 1.6973894E07F;
    }

    public float getAudioplayer_tracklist_cell_title_fontsize() {
        return !Float.isNaN(audioplayer_tracklist_cell_title_fontsize) ? audioplayer_tracklist_cell_title_fontsize : 1.6973894E07F;
    }

    public float getAudioplayer_tracklist_header_subtitle_fontsize() {
        return !Float.isNaN(audioplayer_tracklist_header_subtitle_fontsize) ? audioplayer_tracklist_header_subtitle_fontsize : 1.6973892E07F;
    }

    public float getAudioplayer_tracklist_notracks_title_fontsize() {
        return !Float.isNaN(audioplayer_tracklist_notracks_title_fontsize) ? audioplayer_tracklist_notracks_title_fontsize : 1.6973892E07F;
    }

    public float getAudioplayer_actions_header_title_fontsize() {
        return !Float.isNaN(audioplayer_actions_header_title_fontsize) ? audioplayer_actions_header_title_fontsize : 1.6973892E07F;
    }

    public float getAudioplayer_actions_header_subtitle_fontsize() {
        return !Float.isNaN(audioplayer_actions_header_subtitle_fontsize) ? audioplayer_actions_header_subtitle_fontsize : 1.6973894E07F;
    }

    public float getAudioplayer_actions_header_duration_fontsize() {
        return !Float.isNaN(audioplayer_actions_header_duration_fontsize) ? audioplayer_actions_header_duration_fontsize : 1.6973894E07F;
    }

    /**
     * Audio player control images are mostly optional. Optional paths are stored without a bundle
     * existence check, so a stored path may still fail to resolve in getIcon.
     */
    public Drawable getAudioplayer_control_nexttrackbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_nexttrackbutton_image"));
    }

    public Drawable getAudioplayer_control_pausebutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_pausebutton_image"));
    }

    public Drawable getAudioplayer_control_playbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_playbutton_image"));
    }

    public Drawable getAudioplayer_control_previoustrack_image() {
        return getIcon(drawablePaths.get("audioplayer_control_previoustrack_image"));
    }

    public Drawable getAudioplayer_control_skipaheadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_skipaheadbutton_image"));
    }

    public Drawable getAudioplayer_control_downloadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_downloadbutton_image"));
    }

    public Drawable getAudioplayer_control_check_image() {
        return getIcon(drawablePaths.get("audioplayer_control_check_image"));
    }

    public Drawable getAudioplayer_control_skipbehindbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_skipbehindbutton_image"));
    }

    public Drawable getAudioplayer_control_sharebutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_sharebutton_image"));
    }

    public Drawable getAudioplayer_headerview_nowplaying_default_image() {
        // Loaded as required, so the path was non-empty and existed in the bundle at construction.
        return getIcon(drawablePaths.get("audioplayer_headerview_nowplaying_default_image"));
    }

    public Drawable getAudioplayer_tracklist_header_downloadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_image"));
    }

    public Drawable getAudioplayer_tracklist_header_downloadbutton_onimage() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_onimage"));
    }

    public Drawable getAudioplayer_tracklist_cell_default_image() {
        // Required like the now-playing default image, so list cells always have a fallback
        // artwork path.
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_default_image"));
    }

    public Drawable getAudioplayer_tracklist_cell_downloadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_downloadbutton_image"));
    }

    public Drawable getAudioplayer_tracklist_cell_dragbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_dragbutton_image"));
    }

    public Drawable getAudioplayer_actions_header_icon() {
        // Required header icon; the action icons that follow are all optional.
        return getIcon(drawablePaths.get("audioplayer_actions_header_icon"));
    }

    public Drawable getAudioplayer_actions_playnow_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_playnow_icon"));
    }

    public Drawable getAudioplayer_actions_playnext_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_playnext_icon"));
    }

    public Drawable getAudioplayer_actions_addtoqueue_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_addtoqueue_icon"));
    }

    public Drawable getAudioplayer_actions_gotoparent_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_gotoparent_icon"));
    }

    public Drawable getAudioplayer_actions_shareurl_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_shareurl_icon"));
    }

    public Drawable getAudioplayer_actions_gotoqueue_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_gotoqueue_icon"));
    }

    /**
     * Plain mini player colour getters; each value was required when the theme was parsed.
     */
    public int getMiniplayer_backgroundColor() {
        return miniplayer_backgroundColor;
    }

    public int getMiniplayer_progress_indicator_color() {
        return miniplayer_progress_indicator_color;
    }

    public int getMiniplayer_progress_indicator_backgroundcolor() {
        return miniplayer_progress_indicator_backgroundcolor;
    }

    public int getMiniplayer_track_title_textColor() {
        return miniplayer_track_title_textColor;
    }

    public int getMiniplayer_iconColor() {
        return miniplayer_iconColor;
    }

    public int getMiniplayer_dismiss_icon_tint_colour() { return miniplayer_dismiss_icon_tint_colour; }

    public int getMiniplayer_dismiss_background_colour() { return miniplayer_dismiss_background_colour; }

    public int getTimeline_set_backgroundColour() {
        return timeline_set_backgroundColour;
    }

    public int getTimeline_set_title_font_colour() {
        return timeline_set_title_font_colour;
    }

    public int getTimeline_set_body_font_colour() {
        return timeline_set_body_font_colour;
    }

    public int getTimeline_set_confirm_button_font_colour() {
        return timeline_set_confirm_button_font_colour;
    }

    public int getTimeline_set_confirm_button_backgroundColour() {
        return timeline_set_confirm_button_backgroundColour;
    }

    public int getTimeline_set_confirm_button_border_colour() {
        return timeline_set_confirm_button_border_colour;
    }

    public int getTimeline_set_option_button_font_colour() {
        return timeline_set_option_button_font_colour;
    }

    public int getTimeline_set_option_button_backgroundColour() {
        return timeline_set_option_button_backgroundColour;
    }

    public int getTimeline_set_option_button_border_colour() {
        return timeline_set_option_button_border_colour;
    }

    public int getTimeline_set_option_button_selected_font_colour() {
        return timeline_set_option_button_selected_font_colour;
    }

    public int getTimeline_set_option_button_selected_backgroundColour() {
        return timeline_set_option_button_selected_backgroundColour;
    }

    public int getTimeline_set_option_button_selected_border_colour() {
        return timeline_set_option_button_selected_border_colour;
    }

    public int getToolbar_background_colour() {
        return toolbar_background_colour;
    }

    public int getToolbar_icon_colour() {
        return toolbar_icon_colour;
    }

    public Drawable getMiniplayer_default_image() {
        // Optional image: it may have no entry in drawablePaths, so the bundle is asked for a null
        // path.
        return bundle.getImageDrawable(drawablePaths.get("miniplayer_default_image"));
    }

    public Drawable getMiniplayer_skipbehind_icon() { return getIcon(drawablePaths.get("miniplayer_skipbehind_icon")); }

    public Drawable getMiniplayer_play_icon() { return getIcon(drawablePaths.get("miniplayer_play_icon")); }

    public Drawable getMiniplayer_pause_icon() { return getIcon(drawablePaths.get("miniplayer_pause_icon")); }

    public Drawable getMiniplayer_dismiss_icon() { return getIcon(drawablePaths.get("miniplayer_dismiss_icon")); }

    /**
     * Analytics consent getters return values fixed at construction; none of them reads the theme
     * again.
     */
    public int getAnalytics_consent_background_colour() {
        return analytics_consent_background_colour;
    }

    public int getAnalytics_consent_title_font_colour() {
        return analytics_consent_title_font_colour;
    }

    public int getAnalytics_consent_body_font_colour() {
        return analytics_consent_body_font_colour;
    }

    public int getAnalytics_consent_body_linkColour() {
        return analytics_consent_body_linkColour;
    }

    public int getAnalytics_consent_switch_label_font_colour() {
        return analytics_consent_switch_label_font_colour;
    }

    public int getAnalytics_consent_close_button_tint_colour() {
        return analytics_consent_close_button_tint_colour;
    }

    public int getAnalytics_consent_close_button_background_colour() {
        return analytics_consent_close_button_background_colour;
    }

    public int getAnalytics_consent_toggle_onTint() {
        return analytics_consent_toggle_onTint;
    }

    public int getAnalytics_consent_toggle_offTint() {
        return analytics_consent_toggle_offTint;
    }

    public Drawable getAnalytics_consent_header_image() {
        // The header image was loaded as optional, so this may look up a null path.
        return bundle.getImageDrawable(drawablePaths.get("analytics_consent_header_image"));
    }

    public int getTimeline_backgroundColour() {
        return timeline_backgroundColour;
    }

    public int getSaved_backgroundColour() {
        return saved_backgroundColour;
    }

    public int getTimelinepicker_backgroundColour() {
        return timelinepicker_backgroundColour;
    }

    public int getTimelinepicker_font_colour() {
        return timelinepicker_font_colour;
    }

    public int getTimelinepicker_selected_font_colour() {
        return timelinepicker_selected_font_colour;
    }

    public int getTimelinepicker_tintColour() {
        return timelinepicker_tintColour;
    }

    public int getTimelinepicker_selected_lineheight() {
        // Converts on each call through Display.dpToPixels. For example, a stored 3 becomes
        // whatever three dp is on the current display.
        return Display.dpToPixels(timelinepicker_selected_lineheight);
    }

    public int getTimeline_error_intro_text_colour() {
        return timeline_error_intro_text_colour;
    }

    public int getTimeline_error_description_text_colour() {
        return timeline_error_description_text_colour;
    }

    public int getTimeline_error_retry_button_background_colour() {
        return timeline_error_retry_button_background_colour;
    }

    public int getTimeline_error_retry_button_tint_colour() {
        return timeline_error_retry_button_tint_colour;
    }

    public int getTimeline_pull_to_refresh_icon_colour() {
        return timeline_pull_to_refresh_icon_colour;
    }

    public int getTimeline_pull_to_refresh_background_colour() {
        return timeline_pull_to_refresh_background_colour;
    }

    public int getContent_backgroundColour() {
        return content_backgroundColour;
    }

    public int getSaved_toolbar_backgroundColour() {
        return saved_toolbar_backgroundColour;
    }

    public int getSaved_toolbar_tintColour() {
        return saved_toolbar_tintColour;
    }

    public int getTimeline_toolbar_backgroundColour() {
        return timeline_toolbar_backgroundColour;
    }

    public int getTimeline_toolbar_tintColour() {
        return timeline_toolbar_tintColour;
    }

    public int getContent_toolbar_backgroundColour() {
        return content_toolbar_backgroundColour;
    }

    public int getContent_toolbar_tintColour() {
        return content_toolbar_tintColour;
    }

    public int getCustom_web_toolbar_backgroundColour() { return custom_web_toolbar_backgroundColour; }

    public int getCustom_web_toolbar_tintColour() { return custom_web_toolbar_tintColour; }

    public int getTimeline_tabbar_backgroundColour() {
        return timeline_tabbar_backgroundColour;
    }

    public int getTimeline_tabbar_selectedTintColour() {
        return timeline_tabbar_selectedTintColour;
    }

    public int getTimeline_tabbar_tintColour() {
        return timeline_tabbar_tintColour;
    }

    public int getSettings_auto_archive_textColour() {
        return settings_auto_archive_textColour;
    }

    public int getSettings_auto_archive_selected_textColour() {
        return settings_auto_archive_selected_textColour;
    }

    public int getSettings_auto_archive_backgroundColour() {
        return settings_auto_archive_backgroundColour;
    }

    public int getSettings_auto_archive_selected_backgroundColour() {
        return settings_auto_archive_selected_backgroundColour;
    }

    public int getSettings_darkmode_textColour() {
        return settings_darkmode_textColour;
    }

    public int getSettings_darkmode_selected_textColour() { return settings_darkmode_selected_textColour; }

    public int getSettings_darkmode_backgroundColour() { return settings_darkmode_backgroundColour; }

    public int getSettings_darkmode_selected_backgroundColour() { return settings_darkmode_selected_backgroundColour; }

    public int getSettings_backgroundColour() { return settings_backgroundColour; }

    public int getSettings_toolbar_backgroundColour() { return settings_toolbar_backgroundColour; }

    public int getSettings_toolbar_tintColour() { return settings_toolbar_tintColour; }

    public int getSettings_list_row_backgroundColour() { return settings_list_row_backgroundColour; }

    public int getSettings_list_row_tint_colour() { return settings_list_row_tint_colour; }

    public int getSettings_list_row_font_colour() { return settings_list_row_font_colour; }

    public int getSettings_list_row_title_font_colour() { return settings_list_row_title_font_colour; }

    public int getSettings_list_sectionHeader_font_colour() { return settings_list_sectionHeader_font_colour; }

    public int getSettings_list_sectionDetail_font_colour() { return settings_list_sectionDetail_font_colour; }

    public int getSettings_list_separator_colour() { return settings_list_separator_colour; }

    public int getSettings_menu_icon_tint_colour() { return settings_menu_icon_tint_colour; }

    public int getSettings_custom_banner_backgroundColour() { return settings_custom_banner_backgroundColour; }

    public int getSettings_custom_banner_title_font_colour() { return settings_custom_banner_title_font_colour; }

    public int getSettings_custom_banner_subtitle_font_colour() { return settings_custom_banner_subtitle_font_colour; }

    public int getSettings_custom_banner_body_font_color() { return settings_custom_banner_body_font_color; }

    public int getSettings_custom_banner_action_button_tint_color() { return settings_custom_banner_action_button_tint_color; }

    public int getSettings_custom_banner_action_button_background_color() { return settings_custom_banner_action_button_background_color; }

    public int getSettings_textresize_title_font_colour() { return settings_textresize_title_font_colour; }

    public int getSettings_textresize_slider_tint_colour() { return settings_textresize_slider_tint_colour; }

    public int getSettings_textresize_slider_thumb_colour() { return settings_textresize_slider_thumb_colour; }

    public int getSettings_textresize_image_tint_colour() { return settings_textresize_image_tint_colour; }

    public Drawable getSettings_textresize_smaller_image() {
        // The text resize images were loaded through loadIconPath, so both paths are non-empty and
        // existed in the bundle when the theme was built.
        return getIcon(drawablePaths.get("settings_textresize_smaller_image"));
    }

    public Drawable getSettings_textresize_larger_image() {
        return getIcon(drawablePaths.get("settings_textresize_larger_image"));
    }

    public int getNotification_icon_colour() { return notification_icon_colour; }

    public Drawable getSign_in_logo() {
        // The sign-in logo is required, so its path entry is always present.
        return bundle.getImageDrawable(drawablePaths.get("sign_in_logo"));
    }

    public int getSign_in_background_colour() { return sign_in_background_colour; }

    public int getSign_in_cancel_button_text_colour() { return sign_in_cancel_button_text_colour; }

    public int getSign_in_cancel_button_background_colour() { return sign_in_cancel_button_background_colour; }

    public int getSign_in_forgotten_password_button_text_colour() { return sign_in_forgotten_password_button_text_colour; }

    public int getSign_in_need_help_heading_text_colour() { return sign_in_need_help_heading_text_colour; }

    public int getSign_in_need_help_button_text_colour() { return sign_in_need_help_button_text_colour; }

    public int getSign_in_prompt_label_text_colour() { return sign_in_prompt_label_text_colour; }

    public int getSign_in_server_message_label_text_colour() { return sign_in_server_message_label_text_colour; }

    public int getSign_in_sign_in_button_background_colour() { return sign_in_sign_in_button_background_colour; }

    public int getSign_in_sign_in_button_text_colour() { return sign_in_sign_in_button_text_colour; }

    public int getSign_in_field_text_colour() { return sign_in_field_text_colour; }

    public int getSign_in_field_background_colour() { return sign_in_field_background_colour; }


    public Drawable getVoucher_code_logo() {
        // The voucher code logo is required, just like the sign-in logo.
        return bundle.getImageDrawable(drawablePaths.get("voucher_code_logo"));
    }

    public int getVoucher_code_background_colour() { return voucher_code_background_colour; }

    public int getVoucher_code_prompt_label_text_colour() { return voucher_code_prompt_label_text_colour; }

    public int getVoucher_code_subtitle_label_text_colour() { return voucher_code_subtitle_label_text_colour; }

    public int getVoucher_code_server_message_label_text_colour() { return voucher_code_server_message_label_text_colour; }

    public int getVoucher_code_submit_button_text_colour() { return voucher_code_submit_button_text_colour; }

    public int getVoucher_code_submit_button_background_colour() { return voucher_code_submit_button_background_colour; }

    public int getVoucher_code_cancel_button_text_colour() { return voucher_code_cancel_button_text_colour; }

    public int getVoucher_code_cancel_button_background_colour() { return voucher_code_cancel_button_background_colour; }

    public int getVoucher_code_need_help_heading_text_colour() { return voucher_code_need_help_heading_text_colour; }

    public int getVoucher_code_need_help_button_text_colour() { return voucher_code_need_help_button_text_colour; }

    public int getVoucher_code_forgotten_password_button_text_colour() { return voucher_code_forgotten_password_button_text_colour; }

    public int getVoucher_code_field_text_colour() { return voucher_code_field_text_colour; }

    public int getVoucher_code_field_background_colour() { return voucher_code_field_background_colour; }

    public int getPaywall_already_subscribed_text_colour() {
        return paywall_already_subscribed_text_colour;
    }

    public int getPaywall_already_subscribed_linkColour() {
        return paywall_already_subscribed_linkColour;
    }

    public FontStyle getPaywall_already_subscribed_link_fontstyle() {
        return paywall_already_subscribed_link_fontstyle;
    }

    public FontStyle getPaywall_already_subscribed_fontstyle() {
        return paywall_already_subscribed_fontstyle;
    }

    public FontStyle getPaywall_purchase_button_fontstyle() {
        return paywall_purchase_button_fontstyle;
    }

    public FontStyle getPaywall_subscribe_button_fontstyle() {
        return paywall_subscribe_button_fontstyle;
    }

    public int getPaywall_background_colour() {
        return paywall_background_colour;
    }

    public int getPaywall_cancel_button_tint_colour() {
        return paywall_cancel_button_tint_colour;
    }

    public int getPaywall_subscribe_button_background_colour() {
        return paywall_subscribe_button_background_colour;
    }

    public int getPaywall_subscribe_button_tint_colour() {
        return paywall_subscribe_button_tint_colour;
    }

    public int getPaywall_purchase_button_tint_colour() {
        return paywall_purchase_button_tint_colour;
    }

    public int getPaywall_purchase_button_background_colour() {
        return paywall_purchase_button_background_colour;
    }

    public int getPaywall_text_colour() {
        return paywall_text_colour;
    }

    public int getPaywall_banner_background_colour() { return paywall_banner_background_colour; }

    public int getPaywall_banner_description_text_colour() { return paywall_banner_description_text_colour; }

    public int getPaywall_banner_cta_text_colour() { return paywall_banner_cta_text_colour; }

    public FontStyle getPaywall_banner_cta_fontstyle() { return paywall_banner_cta_fontstyle; }

    public Drawable getPaywall_logo() {
        // The paywall logo is required, so this always looks up a stored path.
        return bundle.getImageDrawable(drawablePaths.get("paywall_logo"));
    }

    /**
     * NaN from fontSize() falls back to the same constant as the track title size. Readers of the
     * public field see NaN instead.
     */
    public float getPaywall_title_fontsize() { return !Float.isNaN(paywall_title_fontsize) ? paywall_title_fontsize : 1.697389E07F; }

    /**
     * The fallback constant for paywall body text differs from every other size getter.
     */
    public float getPaywall_text_fontsize() { return !Float.isNaN(paywall_text_fontsize) ? paywall_text_fontsize : 1.6974252E07F; }

    public int getSubscribe_already_subscribed_colour() {
        return subscribe_already_subscribed_colour;
    }

    public int getSubscribe_already_subscribed_linkColour() {
        return subscribe_already_subscribed_linkColour;
    }

    public FontStyle getSubscribe_already_subscribed_link_fontstyle() {
        return subscribe_already_subscribed_link_fontstyle;
    }

    public FontStyle getSubscribe_already_subscribed_fontstyle() {
        return subscribe_already_subscribed_fontstyle;
    }

    public int getSubscribe_background_colour() {
        return subscribe_background_colour;
    }

    public int getSubscribe_cancel_button_background_colour() {
        return subscribe_cancel_button_background_colour;
    }

    public int getSubscribe_cancel_button_border_colour() {
        return subscribe_cancel_button_border_colour;
    }

    public int getSubscribe_cancel_button_tint_colour() {
        return subscribe_cancel_button_tint_colour;
    }

    public int getSubscribe_label_colour() {
        return subscribe_label_colour;
    }

    public int getSubscribe_label_linkColour() {
        return subscribe_label_linkColour;
    }

    public int getSubscribe_levels_features_background_colour() {
        return subscribe_levels_features_background_colour;
    }

    public int getSubscribe_levels_features_font_colour() {
        return subscribe_levels_features_font_colour;
    }

    public int getSubscribe_levels_features_not_granted_font_colour() {
        return subscribe_levels_features_not_granted_font_colour;
    }

    public int getSubscribe_levels_selected_background_colour() {
        return subscribe_levels_selected_background_colour;
    }

    public int getSubscribe_levels_font_colour() {
        return subscribe_levels_font_colour;
    }

    public int getSubscribe_levels_selected_font_colour() {
        return subscribe_levels_selected_font_colour;
    }

    public int getSubscribe_subscribed_font_colour() {
        return subscribe_subscribed_font_colour;
    }

    public int getSubscribe_subscribed_background_colour() {
        return subscribe_subscribed_background_colour;
    }

    public Drawable getSubscribe_subscribed_image() {
        // Required image, loaded after the subscription colour sets.
        return bundle.getImageDrawable(drawablePaths.get("subscribe_subscribed_image"));
    }

    public int getSubscribe_subtitle_colour() {
        return subscribe_subtitle_colour;
    }

    public int getSubscribe_title_colour() {
        return subscribe_title_colour;
    }

    public int getSubscribe_subscribe_small_print_colour(String product_id)
    {
        // An absent product id, or a stored value equal to 0x00010101, yields the fixed default
        // 0x00ffffff. For example, asking for an id that is not in the map returns 0x00ffffff
        // rather than throwing.
        Integer result = subscribe_subscribe_small_print_colours.get(product_id);
        if (result == null || result == 0x00010101)
            return 0x00ffffff;
        else
            return result.intValue();
    }

    public Typeface getSubscribe_subscribe_small_print_font(String product_id)
    {
        // Built on first use from the "subscribe_subscribe_small_print_fonts" object with required
        // false. Fonts that fail become Typeface.DEFAULT inside the map, and later calls reuse
        // that map.
        if (subscribe_subscribe_small_print_fonts == null)
            subscribe_subscribe_small_print_fonts = fontSet("subscribe_subscribe_small_print_fonts", false);

        Typeface result = subscribe_subscribe_small_print_fonts.get(product_id);
        // An id missing from the map also gets Typeface.DEFAULT, so callers never receive null.
        if (result != null)
            return result;
        else
            return Typeface.DEFAULT;
    }

    public FontStyle getSubscribe_subcribe_small_print_fontstyle(String product_id)
    {
        // Returns null for an id that is not in the set. fontStyleSet only guarantees entries for
        // the subscription ids active in config at construction.
        return subscribe_subscribe_small_print_fontstyles.get(product_id);
    }

    public int getSubscribe_subscribe_button_background_colour(String product_id)
    {
        // Same absent-or-0x00010101 rule as the small print colour, with 0x000052cc as the default
        // instead.
        Integer result = subscribe_subscribe_button_background_colours.get(product_id);
        if (result == null || result == 0x00010101)
            return 0x000052cc;
        else
            return result.intValue();
    }

    public int getSubscribe_subscribe_button_tint_colour(String product_id)
    {
        // Same rule again, defaulting to 0x00ffffff like the small print colour.
        Integer result = subscribe_subscribe_button_tint_colours.get(product_id);
        if (result == null || result == 0x00010101)
            return 0x00ffffff;
        else
            return result.intValue();
    }

    public Typeface getSubscribe_subscribe_button_font(String product_id)
    {
        // Lazy build from "subscribe_subscribe_button_fonts". Like the small print fonts, its
        // per-product typefaces are not added to cachedFonts.
        if (subscribe_subscribe_button_fonts == null)
            subscribe_subscribe_button_fonts = fontSet("subscribe_subscribe_button_fonts", false);

        Typeface result = subscribe_subscribe_button_fonts.get(product_id);
        if (result != null)
            return result;
        else
            return Typeface.DEFAULT;
    }

    public Typeface getSubscribe_reload_products_button_font() {
        // Not required, so a missing or unloadable font gives Typeface.DEFAULT; the constructor's
        // preload is what enforces it in immediate mode.
        return font("subscribe_reload_products_button_font", false);
    }

    public int getSubscribe_reload_products_button_tint_colour() {
        return subscribe_reload_products_button_tint_colour;
    }

    public int getContent_image_backgroundColour() { return content_image_backgroundColour; }

    public int getContent_image_caption_background_colour() { return content_image_caption_background_colour; }

    public int getContent_image_caption_font_colour() { return content_image_caption_font_colour; }

    public FontStyle getContent_image_caption_viewmore_fontstyle() { return content_image_caption_viewmore_fontstyle; }

    public int getContent_image_copyright_background_colour() { return content_image_copyright_background_colour; }

    public int getContent_image_copyright_font_colour() { return content_image_copyright_font_colour; }

    public int getNavigator_background_colour() { return navigator_background_colour; }

    public int getNavigator_selected_tint_colour() { return navigator_selected_tint_colour; }

    public int getNavigator_title_text_colour() { return navigator_title_text_colour; }

    public FontStyle getNavigator_title_fontstyle() { return navigator_title_fontstyle; }

    /**
     * Resolved through the theme key, then the fonts object; the typeface is cached by font name.
     */
    public Typeface getNavigator_section_font() { return font("navigator_section_font", false); }

    public boolean isNavigator_sectionpicker_visible() {
        return navigator_sectionpicker_visible;
    }

    public Typeface getNavigator_sectionpicker_font() { return font("navigator_sectionpicker_font", false); }

    public FontStyle getNavigator_sectionpicker_fontstyle() { return navigator_sectionpicker_fontstyle; }

    public float getNavigator_sectionpicker_corner_radius() { return navigator_sectionpicker_corner_radius; }

    public int getNavigator_sectionpicker_section_border_colour() {
        return navigator_sectionpicker_section_border_colour;
    }

    public int getNavigator_sectionpicker_selected_section_border_colour() {
        return navigator_sectionpicker_selected_section_border_colour;
    }

    public int getNavigator_sectionpicker_section_background_colour() {
        return navigator_sectionpicker_section_background_colour;
    }

    public int getNavigator_sectionpicker_selected_section_background_colour() {
        return navigator_sectionpicker_selected_section_background_colour;
    }

    public int getNavigator_sectionpicker_section_text_colour() {
        return navigator_sectionpicker_section_text_colour;
    }

    public int getNavigator_sectionpicker_selected_section_text_colour() {
        return navigator_sectionpicker_selected_section_text_colour;
    }

    /**
     * Reports lottie only when the interstitial config passed all of its checks; otherwise none.
     */
    public InterstitialAdTypes get_interstitial_ad_type() { return interstitial_ad_type; }

    public int getInterstitial_ad_background_colour() { return interstitial_ad_background_colour; }

    /**
     * Can be null when the interstitial_ad object is absent or not of type lottie, and can hold a
     * path even after the type reverted to none.
     */
    public String getInterstitial_ad_animation_url() { return interstitial_ad_animation_url; }

    public int getHelp_screen_page_indicator_selected_colour() {
        return help_screen_page_indicator_selected_colour;
    }

    public int getHelp_screen_page_indicator_tint_colour() {
        return help_screen_page_indicator_tint_colour;
    }

    public Typeface getAnalytics_consent_body_font() {
        // Every font getter of this shape goes through font(key, false): theme key to font name to
        // bundle file. The typeface is cached, and Typeface.DEFAULT is returned on any failure.
        return font("analytics_consent_body_font", false);
    }

    public Typeface getAnalytics_consent_close_button_font() {
        return font("analytics_consent_close_button_font", false);
    }

    public Typeface getAnalytics_consent_switch_label_font() {
        return font("analytics_consent_switch_label_font", false);
    }

    public Typeface getAnalytics_consent_title_font() {
        return font("analytics_consent_title_font", false);
    }

    public Typeface getAudioplayer_actions_button_font() {
        return font("audioplayer_actions_button_font", false);
    }

    public Typeface getAudioplayer_actions_header_duration_font() {
        return font("audioplayer_actions_header_duration_font", false);
    }

    public Typeface getAudioplayer_actions_header_subtitle_font() {
        return font("audioplayer_actions_header_subtitle_font", false);
    }

    public Typeface getAudioplayer_actions_header_title_font() {
        return font("audioplayer_actions_header_title_font", false);
    }

    public Typeface getAudioplayer_control_playbackrate_font() {
        return font("audioplayer_control_playbackrate_font", false);
    }

    public Typeface getAudioplayer_control_timeelapsed_font() {
        return font("audioplayer_control_timeelapsed_font", false);
    }

    public Typeface getAudioplayer_control_tracklength_font() {
        return font("audioplayer_control_tracklength_font", false);
    }

    public Typeface getAudioplayer_headerview_controls_clearallbutton_font() {
        return font("audioplayer_headerview_controls_clearallbutton_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_title_font() {
        return font("audioplayer_headerview_nowplaying_title_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_track_subtitle_font() {
        return font("audioplayer_headerview_nowplaying_track_subtitle_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_track_title_font() {
        return font("audioplayer_headerview_nowplaying_track_title_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_track_url_font() {
        return font("audioplayer_headerview_nowplaying_track_url_font", false);
    }

    public Typeface getAudioplayer_toolbar_titleFont() {
        return font("audioplayer_toolbar_titleFont", false);
    }

    public Typeface getAudioplayer_tracklist_cell_subtitle_font() {
        return font("audioplayer_tracklist_cell_subtitle_font", false);
    }

    public Typeface getAudioplayer_tracklist_cell_title_font() {
        return font("audioplayer_tracklist_cell_title_font", false);
    }

    public Typeface getAudioplayer_tracklist_header_subtitle_font() {
        return font("audioplayer_tracklist_header_subtitle_font", false);
    }

    public Typeface getAudioplayer_tracklist_header_title_font() {
        return font("audioplayer_tracklist_header_title_font", false);
    }

    public Typeface getAudioplayer_tracklist_notracks_title_font() {
        return font("audioplayer_tracklist_notracks_title_font", false);
    }

    public Typeface getContent_image_caption_font() {
        return font("content_image_caption_font", false);
    }

    public Typeface getContent_image_copyright_font() {
        return font("content_image_copyright_font", false);
    }

    public Typeface getContent_toolbar_titleFont() {
        return font("content_toolbar_titleFont", false);
    }

    public Typeface getCustom_web_toolbar_titleFont() { return font("custom_web_toolbar_titleFont", false); }

    public Typeface getMiniplayer_track_title_font() {
        return font("miniplayer_track_title_font", false);
    }

    public Typeface getNavigator_title_font() {
        return font("navigator_title_font", false);
    }

    public Typeface getPaywall_already_subscribed_font() {
        return font("paywall_already_subscribed_font", false);
    }

    public Typeface getPaywall_banner_cta_font() {
        return font("paywall_banner_cta_font", false);
    }

    public Typeface getPaywall_banner_description_font() {
        return font("paywall_banner_description_font", false);
    }

    public Typeface getPaywall_cancel_button_font() {
        return font("paywall_cancel_button_font", false);
    }

    public Typeface getPaywall_extra_action_button_font() {
        // Uses the subscribe button font key when the theme has no extra action font key. The
        // constructor preloads the extra key only when it exists, so both paths stay consistent.
        return font(theme.has("paywall_extra_action_button_font") ? "paywall_extra_action_button_font" : "paywall_subscribe_button_font", false);
    }

    public Typeface getPaywall_el_button_font() {
        // Same fallback to the subscribe button font key as the extra action font.
        return font(theme.has("paywall_el_button_font") ? "paywall_el_button_font" : "paywall_subscribe_button_font", false);
    }

    public Typeface getPaywall_purchase_button_font() {
        return font("paywall_purchase_button_font", false);
    }

    public Typeface getPaywall_subscribe_button_font() {
        return font("paywall_subscribe_button_font", false);
    }

    public Typeface getPaywall_title_font() {
        return font("paywall_title_font", false);
    }

    public Typeface getPaywall_text_font() {
        return font("paywall_text_font", false);
    }

    public Typeface getSaved_toolbar_titleFont() {
        return font("saved_toolbar_titleFont", false);
    }

    public Typeface getSettings_auto_archive_font() {
        return font("settings_auto_archive_font", false);
    }

    public Typeface getSettings_custom_banner_action_button_font() { return font("settings_custom_banner_action_button_font", false); }

    public Typeface getSettings_custom_banner_body_font() { return font("settings_custom_banner_body_font", false); }

    public Typeface getSettings_custom_banner_subtitle_font() { return font("settings_custom_banner_subtitle_font", false); }

    public Typeface getSettings_custom_banner_title_font() { return font("settings_custom_banner_title_font", false); }

    public Typeface getSettings_list_row_font() { return font("settings_list_row_font", false); }

    public Typeface getSettings_list_row_title_font() { return font("settings_list_row_title_font", false); }

    public Typeface getSettings_list_sectionHeader_font() { return font("settings_list_sectionHeader_font", false); }

    public Typeface getSettings_textresize_title_font() { return font("settings_textresize_title_font", false); }

    public Typeface getSettings_toolbar_titleFont() { return font("settings_toolbar_titleFont", false); }

    public Typeface getSign_in_cancel_button_font() { return font("sign_in_cancel_button_font", false); }

    public Typeface getSign_in_field_font() { return font("sign_in_field_font", false); }

    public Typeface getSign_in_forgotten_password_button_font() { return font("sign_in_forgotten_password_button_font", false); }

    public Typeface getSign_in_need_help_heading_font() { return font("sign_in_need_help_heading_font", false); }

    public Typeface getSign_in_prompt_label_font() { return font("sign_in_prompt_label_font", false); }

    public Typeface getSign_in_server_message_label_font() { return font("sign_in_server_message_label_font", false); }

    public Typeface getSign_in_sign_in_button_font() { return font("sign_in_sign_in_button_font", false); }

    public Typeface getSubscribe_already_subscribed_font() {
        return font("subscribe_already_subscribed_font", false);
    }

    public Typeface getSubscribe_cancel_button_font() {
        return font("subscribe_cancel_button_font", false);
    }

    public Typeface getSubscribe_levels_features_font() {
        return font("subscribe_levels_features_font", false);
    }

    public Typeface getSubscribe_levels_font() {
        return font("subscribe_levels_font", false);
    }

    public Typeface getSubscribe_levels_selected_font() {
        return font("subscribe_levels_selected_font", false);
    }

    public Typeface getSubscribe_label_font() {
        return font("subscribe_label_font", false);
    }

    public Typeface getSubscribe_subtitle_font() {
        return font("subscribe_subtitle_font", false);
    }

    public Typeface getSubscribe_subscribed_font() {
        return font("subscribe_subscribed_font", false);
    }

    public Typeface getSubscribe_title_font() {
        return font("subscribe_title_font", false);
    }

    public Typeface getTimeline_error_description_font() {
        return font("timeline_error_description_font", false);
    }

    public Typeface getTimeline_error_intro_font() {
        return font("timeline_error_intro_font", false);
    }

    public Typeface getTimeline_error_retry_button_font() {
        return font("timeline_error_retry_button_font", false);
    }

    public Typeface getTimeline_set_body_font() {
        return font("timeline_set_body_font", false);
    }

    public FontStyle getTimeline_set_body_fontstyle() {
        return timeline_set_body_fontstyle;
    }

    public Typeface getTimeline_set_confirm_button_font() {
        return font("timeline_set_confirm_button_font", false);
    }

    public Typeface getTimeline_set_option_button_font() {
        return font("timeline_set_option_button_font", false);
    }

    public Typeface getTimeline_set_title_font() {
        return font("timeline_set_title_font", false);
    }

    public FontStyle getTimeline_set_title_fontstyle() {
        return timeline_set_title_fontstyle;
    }

    public Typeface getTimelinepicker_font() {
        return font("timelinepicker_font", false);
    }

    public Typeface getTimelinepicker_selected_font() {
        return font("timelinepicker_selected_font", false);
    }

    public Typeface getVoucher_code_cancel_button_font() { return font("voucher_code_cancel_button_font", false); }

    public Typeface getVoucher_code_field_font() { return font("voucher_code_field_font", false); }

    public Typeface getVoucher_code_forgotten_password_button_font() { return font("voucher_code_forgotten_password_button_font", false); }

    public Typeface getVoucher_code_need_help_button_font() { return font("voucher_code_need_help_button_font", false); }

    public Typeface getVoucher_code_need_help_heading_font() { return font("voucher_code_need_help_heading_font", false); }

    public Typeface getVoucher_code_prompt_label_font() { return font("voucher_code_prompt_label_font", false); }

    public Typeface getVoucher_code_server_message_label_font() { return font("voucher_code_server_message_label_font", false); }

    public Typeface getVoucher_code_submit_button_font() { return font("voucher_code_submit_button_font", false); }

    public Typeface getVoucher_code_subtitle_label_font() { return font("voucher_code_subtitle_label_font", false); }

    private int integer(String key) throws IllegalArgumentException
    {
        // getInt throws JSONException when the key is missing or not convertible to an int. It is
        // rethrown as IllegalArgumentException, so callers handle the single exception type the
        // constructor declares.
        try {
            return theme.getInt(key);
        }
        catch (JSONException ex) {
            throw new IllegalArgumentException("Integer value " + key + " malformed");
        }
    }

    static int tabAlignment(JSONObject theme, String key, int dflt) throws IllegalArgumentException
    {
        // optString returns an empty string for an absent key, which selects dflt. "center" maps
        // to 1 and "leading" to 2; any other text, such as "trailing", throws. The method is
        // static so it works on both the theme object and each collection parent object.
        String alignment = theme.optString(key);
        switch(alignment) {
            case "": return dflt;
            case "center": return 1;
            case "leading": return 2;
            default: throw new IllegalArgumentException("Invalid tab alignment " + alignment + " for " + key);
        }
    }

    // Icon set support

    private void loadIconPath(JSONObject json, String keyName) throws IllegalArgumentException
    {
        // Strict loader: an empty path or a file missing from the bundle both throw. It is used
        // for single required icon keys and for every key of an icon set object.
        String path = JSONUtils.string(json, keyName);
        if (TextUtils.isEmpty(path))
            throw new IllegalArgumentException("Icon " + path + " from key " + keyName + " is invalid");

        if (!bundle.fileExists(path))
            throw new IllegalArgumentException("Icon " + path + " from key " + keyName + " doesn't exist");

        drawablePaths.put(keyName, path);
    }

    // Image paths

    private void loadImagePath(String keyName, boolean optional) throws IllegalArgumentException {
        // Convenience overload that reads the key from the top-level theme object.
        loadImagePath(keyName, theme, optional);
    }

    private void loadImagePath(String keyName, JSONObject jsonParent, boolean optional) throws IllegalArgumentException
    {
        String path = JSONUtils.string(jsonParent, keyName);
        // An empty path is skipped silently when optional, leaving no drawablePaths entry, and
        // throws when required.
        if (TextUtils.isEmpty(path)) {
            if (!optional)
                throw new IllegalArgumentException("Image from key " + keyName + " is invalid");
            else
                return;
        }

        // Existence in the bundle is checked only for required images, so an optional path naming
        // a missing file is still stored.
        if (!optional && !bundle.fileExists(path))
            throw new IllegalArgumentException("Image " + path + " from key " + keyName + " doesn't exist");

        drawablePaths.put(keyName, path);
    }

    private void loadImageSetPaths(String keyName, HashMap<String, String> out) {
        // An absent object leaves out untouched. Empty values are skipped, and non-empty ones must
        // exist or the method throws. For example, {"home":"a.png","news":""} stores only home,
        // provided a.png exists.
        JSONObject images = theme.optJSONObject(keyName);
        if (images != null) {
            Iterator<String> it = images.keys();
            while (it.hasNext()) {
                String imageKey = it.next();
                String path = images.optString(imageKey);
                if(!TextUtils.isEmpty(path)) {
                    if (!bundle.fileExists(path))
                        throw new IllegalArgumentException("Image " + path + " from key " + keyName + " doesn't exist");
                    out.put(imageKey, path);
                }
            }
        }
    }

    /**
     * Optional per-tab colours; an absent object leaves the map empty.
     */
    private void loadColourSet(String keyName, HashMap<String, Integer> out) {
        JSONObject colours = theme.optJSONObject(keyName);
        if (colours != null) {
            Iterator<String> it = colours.keys();
            while (it.hasNext()) {
                String key = it.next();
                // The name handed to colourFromString joins the set and entry keys, for example
                // "menu_iconColours/home", which identifies the exact entry.
                out.put(key, ColourUtils.colourFromString(keyName + "/" + key, colours.optString(key)));
            }
        }
    }

    private void loadTabToolbarTitleModesSet(HashMap<String, ToolbarTitleMode> out) {
        JSONObject toolbar_title_mode = theme.optJSONObject("tab_toolbar_titleModes");
        if (toolbar_title_mode != null) {
             Iterator<String> it = toolbar_title_mode.keys();
             while (it.hasNext()) {
                String tabKey = it.next();
                // An empty mode is skipped. A non-empty one must match a ToolbarTitleMode constant
                // exactly, because valueOf is case-sensitive: "text" works but "Text" throws.
                String mode = toolbar_title_mode.optString(tabKey);
                if(TextUtils.isEmpty(mode))
                    continue;
                try {
                    ToolbarTitleMode mode_value = ToolbarTitleMode.valueOf(mode);
                    out.put(tabKey , mode_value);
                } catch(IllegalArgumentException ex) {
                    // Replaces valueOf's generic message with one naming the bad mode and its
                    // source key.
                    throw new IllegalArgumentException("Toolbar Title Mode: " + mode + " from key tab_toolbar_titleModes is invalid");
                }
            }
        }
    }

    private void loadIconSetPaths(String keyName) throws IllegalArgumentException
    {
        // Unlike the other set loaders, the object itself is required here. The constructor runs
        // this for menu_iconImages before loadImageSetPaths, so an empty value in that set throws
        // here before the later loader could skip it.
        JSONObject json = theme.optJSONObject(keyName);
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext())
                loadIconPath(json, it.next());
        }
        else
            throw new IllegalArgumentException("Icon set " + keyName + " is missing");
    }

    // Tint support

    public static Drawable getTintedDrawable(int drawableRes, int tintColor, boolean useDisabledState)
    {
        // Loads the resource through the app context with no Theme, then applies the same tinting
        // as the Drawable overload.
        Resources resources = App.getContext().getResources();
        return getTintedDrawable(ResourcesCompat.getDrawable(resources, drawableRes, null), tintColor, useDisabledState);
    }

    public static Drawable getTintedDrawable(Drawable drawable, int tintColor, boolean useDisabledState)
    {
        Drawable wrappedDrawable = drawable;
        // A null drawable is returned as null untinted. Otherwise it is wrapped by DrawableCompat
        // before tinting, so the tint goes on the wrapper instead of the drawable passed in.
        if (wrappedDrawable != null)
        {
            wrappedDrawable = DrawableCompat.wrap(wrappedDrawable);

            if (useDisabledState)
            {
                // Keeps the tint's red, green and blue and forces alpha to 128. For example,
                // 0xFF3366CC becomes 0x803366CC for the disabled state.
                int tintColorDisabled = Color.argb(128, (tintColor >> 16) & 255, (tintColor >> 8) & 255, tintColor & 255);

                int[] colors = new int[] { tintColor, tintColorDisabled };
                // ColorStateList picks the first spec that matches. The enabled spec must come
                // first and the empty spec, which matches any state, must come last, or the
                // disabled colour would always win.
                int[][] states = new int[][] { new int [] { android.R.attr.state_enabled }, new int[] {}};
                ColorStateList colorList = new ColorStateList(states, colors);

                DrawableCompat.setTintList(wrappedDrawable, colorList);
            }
            else
            {
                DrawableCompat.setTint(wrappedDrawable, tintColor);
            }
        }
        return wrappedDrawable;
    }

    public static Drawable getTintedDrawable(Drawable drawable, int tintColor)
    {
        // Plain tint with no disabled-state variant.
        return getTintedDrawable(drawable, tintColor, false);
    }

    // Font support

    public static SpannableString styledStringWithFont(String text, Typeface typeface)
    {
        // Null text becomes an empty string. The span covers the whole string, and the exclusive
        // flags keep text inserted at either end outside the custom typeface.
        SpannableString result = new SpannableString((text == null) ? "" : text);
        result.setSpan(new CustomTypefaceSpan(typeface), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public Typeface fontByName(String name)
    {
        // The name is a theme key, not a font name. It is resolved through the theme object,
        // cached, and never required, so a missing font yields Typeface.DEFAULT.
        return font(theme, name, true, false);
    }

    private Typeface font(String key, boolean required) throws IllegalArgumentException
    {
        // Used by the getters: resolves a theme key, caches the result, and throws only when
        // required is true.
        return font(theme, key, true, required);
    }

    private Typeface font(JSONObject jsonParent, String key, boolean cached, boolean required) throws IllegalArgumentException
    {
        // Two-step lookup: the key is read in jsonParent to get a font name, and that name then
        // indexes the fonts object inside the public overload.
        return font(JSONUtils.string(jsonParent, key), cached, required);
    }

    public Typeface font(String key, boolean cached, boolean required) throws IllegalArgumentException
    {
        // The cache is checked before anything else and regardless of required. Because a
        // Typeface.DEFAULT fallback is cached too, a later required call for the same name returns
        // it without throwing.
        Typeface font = cachedFonts.get(key);
        if (font != null)
            return font;

        // The font name is looked up in the fonts object to get a filename. createTypeface
        // returning null or throwing are both handled as a font that could not load.
        String filename = JSONUtils.string(fonts, key);
        font = null;
        try {
            font = bundle.createTypeface(filename);
        }
        // a font that fails to load is treated as missing
        catch (Exception ex) {
            /* no-op */
        }

        if (font == null)
        {
            // Required fonts fail construction with a message that names both the key and the
            // filename. Otherwise the system default typeface is used.
            if (required)
                throw new IllegalArgumentException("Font " + key + " (typeface " + filename + ") is invalid");
            else
                font = Typeface.DEFAULT;
        }
        if (cached)
            cachedFonts.put(key, font);

        return font;
    }

    /**
     * Lets the static nested theme classes load fonts through a lambda that resolves names against
     * their own JSON sub-object while sharing this instance's cache.
     */
    interface FontLoadDelegate {
        Typeface font(String key, boolean required);
    }

    private HashMap<String, Typeface> fontSet(String keyName, boolean required) throws IllegalArgumentException {
        // Each key of the named object maps to a typeface resolved from that object, and nothing
        // is added to cachedFonts. An absent object gives an empty map, and required propagates to
        // every entry.
        HashMap<String, Typeface> out = new HashMap<>();
        JSONObject json = theme.optJSONObject(keyName);
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                out.put(key, font(json, key, false, required));
            }
        }
        return out;
    }

    private float fontSize(String key) {
        // optInt returns 0 for a missing or non-numeric key and truncates decimals, so 14.5 reads
        // as 14. A stored 0 is therefore indistinguishable from absence and also becomes NaN; any
        // other value, such as 16, is converted from sp to pixels.
        int value = theme.optInt(key);
        return value == 0 ? Float.NaN : Display.spToPixels(value);
    }

    private float optFloat(String key) {
        // Defaults to 0 when the key is absent or not numeric.
        return optFloat(key, 0.0f);
    }

    private float optFloat(String key, float defaultValue) {
        // optDouble yields NaN when the key is missing or unparsable, which selects the default.
        // Otherwise the double is converted through BigDecimal.valueOf, which goes through its
        // decimal string form, before narrowing to float.
        double value = theme.optDouble(key);
        return !Double.isNaN(value) ? BigDecimal.valueOf(value).floatValue() : defaultValue;
    }

    private FontStyle fontStyle(JSONObject jsonParent, String key) throws IllegalArgumentException {
        // Required variant: a missing style object throws.
        return fontStyle(jsonParent, key, false);
    }

    private FontStyle fontStyle(JSONObject jsonParent, String key, boolean optional) throws IllegalArgumentException
    {
        JSONObject jsonFontstyle = jsonParent.optJSONObject(key);
        // When optional, a missing object gives a blank style: alignment 0, size 0 and empty
        // arrays. FontStyle.apply then leaves gravity and size unchanged.
        if (jsonFontstyle == null)
        {
            if (optional) {
                return new FontStyle();
            }
            else {
                throw new IllegalArgumentException("Font style " + key + " unexpectedly missing");
            }
        }

        String alignment = JSONUtils.string(jsonFontstyle, "alignment");
        // An absent size reads as 0, meaning no multiplier. A present size that is not numeric
        // reads as -1 and is rejected below, as is any negative size. For example, "size": "big"
        // throws.
        double size = jsonFontstyle.has("size") ? jsonFontstyle.optDouble("size", -1.0) : 0.0;

        FontStyle fontstyle = new FontStyle();
        // Maps the alignment names to Gravity flags. An empty name leaves alignment at 0, which
        // apply() treats as no change, and any other name throws.
        switch(alignment)
        {
            case "": break;
            case "leading": fontstyle.alignment = Gravity.START | Gravity.CENTER_VERTICAL; break;
            case "center": fontstyle.alignment = Gravity.CENTER; break;
            case "trailing": fontstyle.alignment = Gravity.END | Gravity.CENTER_VERTICAL; break;

            default:
                throw new IllegalArgumentException("Font style " + key + " unrecognized alignment " + alignment);
        }
        if (size >= 0.0)
            fontstyle.size = size;
        else
            throw new IllegalArgumentException("Font style " + key + " invalid size");
        // The features, transforms and decorations arrays are each converted with their own error
        // message, so a malformed array fails construction naming the style key.
        fontstyle.features = JSONUtils.toStringArray(
                jsonFontstyle.optJSONArray("features"),
                "Font style " + key + "invalid features");
        fontstyle.transforms = JSONUtils.toStringArray(
                jsonFontstyle.optJSONArray("transforms"),
                "Font style " + key + "invalid transforms");
        fontstyle.decorations = JSONUtils.toStringArray(
                jsonFontstyle.optJSONArray("decorations"),
                "Font style " + key + "invalid decorations");

        return fontstyle;
    }

    private HashMap<String, FontStyle> fontStyleSet(String keyName) throws IllegalArgumentException
    {
        // The set object is required. Every active Google base plan and Amazon child SKU from
        // config must appear as a key, while extra keys are accepted.
        JSONObject jsonObj = theme.optJSONObject(keyName);
        if (jsonObj == null)
            throw new IllegalArgumentException("Fontstyle set " + keyName + " unexpectedly missing");

        HashSet<String> products = new HashSet<>();

        products.addAll(config.activeGoogleSubscriptionBasePlans);
        products.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, FontStyle> out = new HashMap<>();
        Iterator<String> it = jsonObj.keys();
        while (it.hasNext())
        {
            String key = it.next();

            // Crossing off each key leaves only the products the theme forgot. For example, active
            // {a, b} with JSON keys {a, c} leaves b, and the error names b.
            products.remove(key);
            // Each entry uses the required fontStyle overload, so a non-object value for a product
            // throws.
            out.put(key, fontStyle(jsonObj, key));
        }

        if (!products.isEmpty())
            throw new IllegalArgumentException("Font style set " + keyName + " missing subscription " + products.iterator().next());
        return out;
    }

    // Colour support

    private static int colour(JSONObject jsonParent, String key) throws IllegalArgumentException
    {
        // Static so the nested static classes can parse colours from their own JSON objects
        // without an outer instance.
        return ColourUtils.colourFromString(key, JSONUtils.string(jsonParent, key));
    }

    private int colour(String key) throws IllegalArgumentException
    {
        // Top-level key variant. The key is also passed as the name for colourFromString's error
        // reporting.
        return ColourUtils.colourFromString(key, JSONUtils.string(theme, key));
    }

    private int optColour(String key, int dflt) throws IllegalArgumentException {
        // Parses the key when present and returns dflt only when the key is absent, so a present
        // but malformed value still reaches colour().
        if (theme.has(key))
            return colour(key);
        else
            return dflt;
    }

    private HashMap<String, Integer> colorSet(String keyName) throws IllegalArgumentException
    {
        // Same completeness check against the active subscription ids as fontStyleSet. Here each
        // product id is also the name passed to colourFromString.
        JSONObject jsonObj = theme.optJSONObject(keyName);
        if (jsonObj == null)
            throw new IllegalArgumentException("Colour set "+ keyName + " unexpectedly missing");

        HashSet<String> products = new HashSet<>();
        products.addAll(config.activeGoogleSubscriptionBasePlans);
        products.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, Integer> out = new HashMap<>();
        Iterator<String> it = jsonObj.keys();
        while (it.hasNext())
        {
            String key = it.next();

            products.remove(key);
            out.put(key, ColourUtils.colourFromString(key, jsonObj.optString(key)));
        }

        if (!products.isEmpty())
            throw new IllegalArgumentException("Colour set "+ keyName + " missing subscription " + products.iterator().next());
        return out;
    }

    // Content button visibility support
    public enum ContentButtonVisibility
    {
        /**
         * The two values that loadContentButtonVisibility accepts.
         */
        normal,
        hidden
    }

    private ContentButtonVisibility loadContentButtonVisibility(String key) throws IllegalArgumentException
    {
        // Only the exact strings "normal" and "hidden" are accepted. Anything else, including an
        // empty string, throws, which makes both visibility keys mandatory.
        String visibility = JSONUtils.string(theme, key);
        switch(visibility)
        {
            case "normal": return ContentButtonVisibility.normal;
            case "hidden": return ContentButtonVisibility.hidden;

            default: throw new IllegalArgumentException("Button visibility for '" + key + "' is invalid");
        }
    }

    public enum PaywallBlurType
    {
        /**
         * Constant names double as the JSON values read through valueOf, so renaming a constant
         * changes the accepted theme text.
         */
        none,
        regular
    }

    public enum ToolbarTitleMode
    {
        /**
         * Constant names are matched exactly against the tab_toolbar_titleModes values.
         */
        none,
        text,
        image
    }

    public static class FontStyle
    {
        /**
         * alignment holds Gravity flags, or 0 for unset. size is a multiplier, with 0 meaning
         * unset. The arrays start empty rather than null, so apply and transform can iterate them
         * without checks.
         */
        public int alignment;
        public double size;
        public String[] features = new String[] {};
        public String[] transforms = new String[] {};
        public String[] decorations = new String[] {};

        public void apply(TextView textView, int fontsize) {
            // Gravity is only set for a configured alignment, so a blank style keeps the view's
            // own gravity.
            if (alignment != 0)
                textView.setGravity(alignment);

            // Builds the font feature settings string. "smallcaps" is the only feature name
            // translated, to the OpenType tag smcp.
            StringBuilder features = new StringBuilder();
            for (String feature : this.features)
            {
                if (features.length() > 0)
                    features.append(", ");

                if ("smallcaps".equals(feature))
                    features.append("smcp");
            }
            if (features.length() > 0)
                textView.setFontFeatureSettings(features.toString());

            // The underline flag is ORed into the existing paint flags so that other flags such as
            // strike-through survive.
            for (String decoration : decorations)
            {
                if ("underline".equals(decoration))
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            }

            // A positive size scales the caller's size, and the result is rounded and set in sp.
            // For example, 16 × 1.1 = 17.6 becomes 18 sp, while size 0 keeps 16. A fontsize of 0
            // or less leaves the text size untouched.
            double fontMultiplier = (size > 0.0) ? size : 1.0;
            if (fontsize > 0)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(fontsize * fontMultiplier));
        }

        public void transform(TextView textView) {
            // Runs only when transforms exist. All-caps on the view is switched off so the
            // transformed string is what gets shown, and rebuilding the text from toString drops
            // any spans.
            if (transforms.length > 0 && textView.getText() != null) {
                textView.setAllCaps(false);
                textView.setText(transform(textView.getText().toString()));
            }
        }

        public String transform(String str) {
            if (str != null) {
                // Transforms apply in array order, so the last case change wins: ["uppercase",
                // "lowercase"] yields lowercase. Unknown names are ignored, and the no-argument
                // case methods use the default locale.
                for (String transform : transforms) {
                    switch (transform) {
                        case "lowercase":
                            str = str.toLowerCase();
                            break;
                        case "uppercase":
                            str = str.toUpperCase();
                            break;
                    }
                }
            }
            return str;
        }

        public void applyToSpan(SpannableStringBuilder span, int start, int end)
        {
            // Only underline is handled for spans. The exclusive flags keep text inserted at
            // either edge of start..end from being underlined.
            for (String decoration : decorations)
            {
                if ("underline".equals(decoration))
                    span.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
    }

    /** Subscription features **/

    public static class SubscribeFeatureTheme {

        /**
         * Stores the two paths read with optString, which may be empty, and fetches the drawable
         * through the delegate on every call without caching.
         */
        private final Delegate delegate;
        private final String grantedImagePath;
        private final String notGrantedImagePath;

        public SubscribeFeatureTheme(String grantedImagePath, String notGrantedImagePath, Delegate delegate) {
            this.delegate = delegate;
            this.grantedImagePath = grantedImagePath;
            this.notGrantedImagePath = notGrantedImagePath;
        }

        public Drawable getGranted_image()
        {
            return delegate.getImage(grantedImagePath);
        }

        public Drawable getNot_Granted_image()
        {
            return delegate.getImage(notGrantedImagePath);
        }

        /**
         * Filled with bundle::getImageDrawable by loadSubscriptionFeatures.
         */
        interface Delegate {
            Drawable getImage(String path);
        }
    }

    /**
     * Feature name to image pair. It is cleared and rebuilt by loadSubscriptionFeatures and stays
     * empty when the theme has no such object.
     */
    public final Map<String, SubscribeFeatureTheme> subscribe_levels_feature_theme = new HashMap<>();

    private void loadSubscriptionFeatures() {
        JSONObject subscription_features= theme.optJSONObject("subscribe_levels_feature_theme");

        // Clearing first means a second load leaves only the entries from the current theme
        // object.
        subscribe_levels_feature_theme.clear();
        if (subscription_features != null) {
            Iterator<String> it = subscription_features.keys();
            while (it.hasNext()) {
                String feature = it.next();

                JSONObject feature_theme = subscription_features.optJSONObject(feature);
                // Image paths are not checked against the bundle here; a missing file shows up
                // only when the drawable is requested.
                String granted_image = feature_theme.optString("granted_image");
                String not_granted_image = feature_theme.optString("not_granted_image");

                SubscribeFeatureTheme subscribeFeatureTheme = new SubscribeFeatureTheme(
                        granted_image,
                        not_granted_image,
                        bundle::getImageDrawable
                );
                subscribe_levels_feature_theme.put(feature, subscribeFeatureTheme);
            }
        }
    }

    /* Collection Parents */
    public static class CollectionParent
    {
        /**
         * Per-tab picker styling. Font names are kept next to the typefaces so that the typefaces
         * can be loaded later through loadFonts after the names are parsed.
         */
        public String fontName;
        public String selectedFontName;
        public Typeface font;
        public Typeface selected_font;
        public FontStyle fontstyle;
        public FontStyle selected_fontstyle;
        public int background_colour;
        public int font_colour;
        public int selected_font_colour;
        public int tint_colour;

        public int timeline_alignment;
        public int collection_alignment;

        /**
         * Resolves fonts through the BoltTheme returned by App.getTheme(), not necessarily the
         * instance that created this parent.
         */
        public void loadFonts(boolean forImmediateUse) { loadFonts(App.getTheme(), forImmediateUse); }

        private void loadFonts(BoltTheme theme, boolean forImmediateUse) {
            // The names are fonts-object keys passed straight to the public font method, and they
            // are cached. forImmediateUse acts as required, so in immediate mode a missing font
            // throws.
            if (!TextUtils.isEmpty(fontName))
                font = theme.font(fontName, true, forImmediateUse);
            if (!TextUtils.isEmpty(selectedFontName))
                selected_font = theme.font(selectedFontName, true, forImmediateUse);
        }

        public void applyFonts(JSONObject theme, boolean required) {
            // Reads the two font names from the parent object; no typeface is loaded here.
            fontName = JSONUtils.string(theme, "font");
            selectedFontName = JSONUtils.string(theme, "selected_font");

            if (required && TextUtils.isEmpty(fontName) || TextUtils.isEmpty(selectedFontName))
                throw new IllegalArgumentException("Collection parent missing fonts");
        }

        // If required is true, this method will only return iff the themes are valid. Otherwise,
        // it will try and find a valid subset of the colours.
        public void applyColours(JSONObject theme, boolean required) {
            try {
                // Fields are assigned in order. If one fails while not required, the earlier ones
                // keep their new values and the rest keep their previous ones. For example, a bad
                // tint_colour on a new object leaves tint_colour at 0 while the other three are
                // set.
                this.background_colour = colour(theme, "background_colour");
                this.font_colour = colour(theme, "font_colour");
                this.selected_font_colour = colour(theme, "selected_font_colour");
                this.tint_colour = colour(theme, "tint_colour");
            }
            catch (IllegalArgumentException ex)
            {
                if (required)
                    throw ex;
            }
        }

        public CollectionParent duplicate() {
            // Shallow copy: the FontStyle and Typeface objects are shared with the original, so
            // changing a field inside the copy's fontstyle also changes the original.
            CollectionParent parent = new CollectionParent();
            parent.background_colour = this.background_colour;
            parent.collection_alignment = this.collection_alignment;
            parent.timeline_alignment = this.timeline_alignment;
            parent.font = this.font;
            parent.fontName = this.fontName;
            parent.fontstyle = this.fontstyle;
            parent.selected_font = this.selected_font;
            parent.selectedFontName = this.selectedFontName;
            parent.selected_fontstyle = this.selected_fontstyle;
            parent.font_colour = this.font_colour;
            parent.selected_font_colour = this.selected_font_colour;
            parent.tint_colour = this.tint_colour;
            return parent;
        }
    }

    /**
     * Tab key to picker styling, rebuilt from scratch by loadCollectionParents.
     */
    public final Map<String, CollectionParent> collectionParents = new HashMap<>();

    private void loadCollectionParents(boolean forImmediateUse) throws IllegalArgumentException
    {
        collectionParents.clear();
        JSONObject collection_parents = theme.optJSONObject("collection_parents");
        if (collection_parents != null)
        {
            Iterator<String> it = collection_parents.keys();
            while (it.hasNext())
            {
                String tab = it.next();
                // Every value must be an object; a non-object value stops the whole load with the
                // tab name in the message.
                JSONObject collection_parent = collection_parents.optJSONObject(tab);
                if (collection_parent == null)
                    throw new IllegalArgumentException("Malformed CollectionParent for tab "+ tab);

                CollectionParent parent = new CollectionParent();
                // Colours and fonts are both loaded as required, so every collection parent must
                // define all four colours and both font names.
                parent.applyColours(collection_parent, true);
                parent.applyFonts(collection_parent, true);
                // Tabs inherit the theme-wide picker alignments when they omit their own. This
                // depends on the constructor assigning those fields before calling this method.
                parent.timeline_alignment = tabAlignment(collection_parent, "timeline_alignment", this.timelinepicker_alignment);
                parent.collection_alignment = tabAlignment(collection_parent, "collection_alignment", this.timelinepicker_collection_alignment);
                // Both font styles are required per tab; there is no fallback to
                // timelinepicker_fontstyle.
                parent.fontstyle = fontStyle(collection_parent, "fontstyle");
                parent.selected_fontstyle = fontStyle(collection_parent, "selected_fontstyle");
                // In immediate mode the fonts load with required true through this instance, so a
                // bad font fails theme construction rather than first display.
                if (forImmediateUse)
                    parent.loadFonts(this, true);
                collectionParents.put(tab, parent);
            }
        }
    }

    /* Storefront */

    public static class Storefront
    {
        /**
         * Resolves font names against its own storefront JSON through the delegate. In immediate
         * mode the constructor loads both picker fonts as required, so a bad font throws during
         * theme construction.
         */
        private final FontLoadDelegate delegate;

        private Storefront(boolean forImmediateUse, FontLoadDelegate delegate)
        {
            this.delegate = delegate;

            if (forImmediateUse)
            {
                delegate.font("filterpicker_font", true);
                delegate.font("filterpicker_selected_font", true);
            }
        }

        public int background_colour;
        public int toolbar_background_colour;
        public int toolbar_tint_colour;
        /**
         * Used when the storefront omits toolbar_divider_colour; filter groups then inherit this
         * value too.
         */
        public int toolbar_divider_colour = 0x00010101;
        public String toolbar_logo_image;

        /**
         * Not required, so an unloadable font gives Typeface.DEFAULT; in immediate mode the
         * constructor already cached the real typeface.
         */
        public Typeface getFilterpicker_font() { return delegate.font("filterpicker_font", false); }

        public Typeface getFilterpicker_selected_font() { return delegate.font("filterpicker_selected_font", false); }

        public final Map<String, FilterGroup> filtergroups = new HashMap<>();

        /**
         * Filter group styling. The four toolbar fields inherit from the enclosing storefront
         * unless the group overrides them.
         */
        public static class FilterGroup {
            public int background_colour;
            public int font_colour;
            public int selected_font_colour;
            public int tint_colour;
            public int toolbar_background_colour;
            public int toolbar_tint_colour;
            public int toolbar_divider_colour;
            public String toolbar_logo_image;
        }
    }

    public final Map<String, Storefront> storefront = new HashMap<>();

    private Typeface storefrontFont(JSONObject theme, String key, boolean forImmediateUse) {
        // The flag passed in is used as required, and the result is always cached under the
        // resolved font name.
        return font(theme, key, true, forImmediateUse);
    }

    private void loadStorefront(boolean forImmediateUse) throws IllegalArgumentException {
        // Clears and rebuilds the storefront map; an absent object leaves it empty.
        JSONObject storefront = theme.optJSONObject("storefront");
        this.storefront.clear();
        if (storefront != null) {
            Iterator<String> it = storefront.keys();
            while (it.hasNext()) {
                String storefront_name = it.next();
                JSONObject storefront_theme = storefront.optJSONObject(storefront_name);
                // The lambda captures this storefront's JSON object, so font names are looked up
                // there and not in the top-level theme.
                Storefront store = new Storefront(
                        forImmediateUse,
                        (name, required) -> storefrontFont(storefront_theme, name, required)
                );
                // Three storefront colours are required, while the divider colour is optional.
                store.background_colour = colour(storefront_theme, "background_colour");
                store.toolbar_background_colour = colour(storefront_theme, "toolbar_background_colour");
                store.toolbar_tint_colour = colour(storefront_theme, "toolbar_tint_colour");
                if (storefront_theme.has("toolbar_divider_colour"))
                    store.toolbar_divider_colour = colour(storefront_theme, "toolbar_divider_colour");
                // optString gives an empty string when absent. The logo path is not checked
                // against the bundle.
                store.toolbar_logo_image = storefront_theme.optString("toolbar_logo_image");
                JSONObject filtergroups = storefront_theme.optJSONObject("filtergroups");
                if (filtergroups != null) {
                    Iterator<String> filtergroupsIt = filtergroups.keys();
                    while (filtergroupsIt.hasNext()) {
                        String filtergroup = filtergroupsIt.next();
                        JSONObject jsonFiltergroup = filtergroups.optJSONObject(filtergroup);
                        // Unlike the storefront entries themselves, a non-object filter group
                        // value is reported with both names.
                        if (jsonFiltergroup == null)
                            throw new IllegalArgumentException("missing storefront theme for " + storefront_name + " / filter " + filtergroup);
                        Storefront.FilterGroup filtergroup_theme = new Storefront.FilterGroup();
                        filtergroup_theme.background_colour = colour(jsonFiltergroup, "background_colour");
                        filtergroup_theme.font_colour = colour(jsonFiltergroup, "font_colour");
                        filtergroup_theme.selected_font_colour = colour(jsonFiltergroup, "selected_font_colour");
                        filtergroup_theme.tint_colour = colour(jsonFiltergroup, "tint_colour");
                        // Each override starts from the storefront value. For example, a group
                        // with only background, font, selected and tint colours reuses all of the
                        // storefront's toolbar settings.
                        filtergroup_theme.toolbar_background_colour = store.toolbar_background_colour;
                        if (jsonFiltergroup.has("toolbar_background_colour"))
                            filtergroup_theme.toolbar_background_colour = colour(jsonFiltergroup, "toolbar_background_colour");
                        filtergroup_theme.toolbar_tint_colour = store.toolbar_tint_colour;
                        if (jsonFiltergroup.has("toolbar_tint_colour"))
                            filtergroup_theme.toolbar_tint_colour = colour(jsonFiltergroup, "toolbar_tint_colour");
                        filtergroup_theme.toolbar_divider_colour = store.toolbar_divider_colour;
                        if (jsonFiltergroup.has("toolbar_divider_colour"))
                            filtergroup_theme.toolbar_divider_colour = colour(jsonFiltergroup, "toolbar_divider_colour");
                        filtergroup_theme.toolbar_logo_image = store.toolbar_logo_image;
                        if (jsonFiltergroup.has("toolbar_logo_image"))
                            filtergroup_theme.toolbar_logo_image = jsonFiltergroup.optString("toolbar_logo_image");
                        store.filtergroups.put(filtergroup, filtergroup_theme);
                    }
                }
                this.storefront.put(storefront_name, store);
            }
        }
    }

    /* Help Screen*/
    public static class HelpScreenTheme
    {
        /**
         * Help screen styling with fonts resolved against its own JSON object through the
         * delegate. In immediate mode the title, body, skip and next button fonts are loaded as
         * required at construction.
         */
        private final FontLoadDelegate delegate;

        private HelpScreenTheme(boolean forImmediateUse, FontLoadDelegate delegate)
        {
            this.delegate = delegate;

            if (forImmediateUse)
            {
                delegate.font("help_screen_skip_button_font", true);
                delegate.font("help_screen_next_button_font", true);
                delegate.font("help_screen_title_font", true);
                delegate.font("help_screen_title_font", true);
                delegate.font("help_screen_body_font", true);
            }
        }

        public int help_screen_backgroundColour;
        public int help_screen_title_font_colour;
        public FontStyle help_screen_title_fontstyle;
        public int help_screen_body_font_colour;
        public FontStyle help_screen_body_fontstyle;
        public int help_screen_action_button_background_colour;
        public int help_screen_action_button_border_colour;
        public int help_screen_action_button_tint_colour;
        public int help_screen_next_button_background_colour;
        public int help_screen_next_button_border_colour;
        public int help_screen_next_button_tint_colour;
        public int help_screen_skip_button_background_colour;
        public int help_screen_skip_button_tint_colour;
        public int help_screen_skip_button_border_colour;

        /**
         * These getters are never required and fall back to Typeface.DEFAULT.
         */
        public Typeface getHelp_screen_skip_button_font() { return delegate.font("help_screen_skip_button_font", false); }

        public Typeface getHelp_screen_next_button_font() { return delegate.font("help_screen_next_button_font", false); }

        /**
         * The action button font is not among those preloaded in immediate mode, so it is first
         * resolved here.
         */
        public Typeface getHelp_screen_action_button_font() { return delegate.font("help_screen_action_button_font", false); }

        public Typeface getHelp_screen_title_font() { return delegate.font("help_screen_title_font", false); }

        public Typeface getHelp_screen_body_font() { return delegate.font("help_screen_body_font", false); }
    }

    private Typeface helpScreenFont(JSONObject theme, String key, boolean forImmediateUse) {
        // Same pattern as storefrontFont: the flag acts as required, and the result is cached by
        // font name.
        return font(theme, key, true, forImmediateUse);
    }

    private void loadHelpScreenTheme(boolean forImmediateUse) throws IllegalArgumentException {
        // Unlike the other nested loaders, help_screen_theme is mandatory. Every colour and both
        // font styles per screen are also required.
        help_screen_theme.clear();
        JSONObject help_theme = this.theme.optJSONObject("help_screen_theme");
        if (help_theme != null) {
            Iterator<String> it = help_theme.keys();
            while (it.hasNext()) {
                String screen = it.next();
                JSONObject json_help_screen_theme = help_theme.optJSONObject(screen);
                HelpScreenTheme screen_theme = new HelpScreenTheme(forImmediateUse, (name, required) -> helpScreenFont(json_help_screen_theme, name, required));
                screen_theme.help_screen_backgroundColour = colour(json_help_screen_theme, "help_screen_backgroundColour");
                screen_theme.help_screen_title_font_colour = colour(json_help_screen_theme, "help_screen_title_font_colour");
                screen_theme.help_screen_title_fontstyle = fontStyle(json_help_screen_theme, "help_screen_title_fontstyle");
                screen_theme.help_screen_body_font_colour = colour(json_help_screen_theme, "help_screen_body_font_colour");
                screen_theme.help_screen_body_fontstyle = fontStyle(json_help_screen_theme, "help_screen_body_fontstyle");
                screen_theme.help_screen_action_button_background_colour = colour(json_help_screen_theme, "help_screen_action_button_background_colour");
                screen_theme.help_screen_action_button_border_colour = colour(json_help_screen_theme, "help_screen_action_button_border_colour");
                screen_theme.help_screen_action_button_tint_colour = colour(json_help_screen_theme, "help_screen_action_button_tint_colour");
                screen_theme.help_screen_next_button_background_colour = colour(json_help_screen_theme, "help_screen_next_button_background_colour");
                screen_theme.help_screen_next_button_border_colour = colour(json_help_screen_theme, "help_screen_next_button_border_colour");
                screen_theme.help_screen_next_button_tint_colour = colour(json_help_screen_theme, "help_screen_next_button_tint_colour");
                screen_theme.help_screen_skip_button_background_colour = colour(json_help_screen_theme, "help_screen_skip_button_background_colour");
                screen_theme.help_screen_skip_button_tint_colour = colour(json_help_screen_theme, "help_screen_skip_button_tint_colour");
                screen_theme.help_screen_skip_button_border_colour = colour(json_help_screen_theme, "help_screen_skip_button_border_colour");
                help_screen_theme.put(screen, screen_theme);
            }
        }
        else
            throw new IllegalArgumentException("missing 'help_screen_theme' object in theme.json");

        // Cross-check against config: each help screen of type help_screen must have a theme
        // entry. For example, a configured screen named welcome with no welcome key throws, while
        // screens of other types are not checked.
        ArrayList<BoltConfig.HelpScreen> help_screens = config.helpScreens;
        for(int i = 0; i < help_screens.size(); i++) {
            BoltConfig.HelpScreen help_screen = help_screens.get(i);
            if(help_screen.type == BoltConfig.HelpScreen.Type.help_screen && help_screen_theme.get(help_screen.name) == null)
                throw new IllegalArgumentException("missing help screen name key '"+ help_screen.name + "' in 'help_screen_theme' object");
        }
    }

    public static class Tooltip {

        /**
         * Tooltip styling per screen. All three colours are required, and the fonts come through
         * the delegate, loaded as required only in immediate mode.
         */
        private final FontLoadDelegate delegate;

        public final int background_colour;
        public final int title_colour;
        public final int body_colour;

        private Tooltip(String key, boolean forImmediateUse, FontLoadDelegate delegate, JSONObject json) throws IllegalArgumentException
        {
            this.background_colour = colour(json,"background_colour");
            this.title_colour = colour(json,"title_colour");
            this.body_colour = colour(json,"body_colour");
            this.delegate = delegate;
            if(forImmediateUse) {
                this.delegate.font("title_font", true);
                this.delegate.font("body_font",true);
            }
        }

        public Typeface titleFont(){ return delegate.font("title_font", false); }

        public Typeface bodyFont(){ return delegate.font("body_font", false); }
    }

    /**
     * Screen key to tooltip styling, cleared and rebuilt by loadTooltipsTheme.
     */
    public final Map<String, Tooltip> tooltips = new HashMap<>();

    private Typeface tooltipFont(JSONObject theme, String key, boolean forImmediateUse) {
        return font(theme, key, true, forImmediateUse);
    }

    private void loadTooltipsTheme(boolean forImmediateUse) throws IllegalArgumentException {
        // The instance map is cleared before the local JSON object of the same name shadows it;
        // the put below uses this. to reach the map.
        tooltips.clear();
        JSONObject tooltips = theme.optJSONObject("tooltips");
        if (tooltips != null) {
            Iterator<String> screen_it = tooltips.keys();
            while (screen_it.hasNext()) {
                String screen = screen_it.next();
                JSONObject json_tooltip_screen = tooltips.optJSONObject(screen);
                Tooltip tooltip_screen = new Tooltip(screen, forImmediateUse,(name, required) -> tooltipFont(json_tooltip_screen, name, required), json_tooltip_screen);
                this.tooltips.put(screen, tooltip_screen);
            }
        }
    }

    public static class Toast {
        /**
         * Holds one font delegate and one image delegate. The four colours are required, and the
         * dismiss icon path is fetched through the image delegate on every call.
         */
        private final FontLoadDelegate fontDelegate;
        private final Delegate imageDelegate;

        public final int background_colour;
        public final int action_font_colour;
        public final int body_font_colour;
        public final int dismiss_icon_tint_colour;
        public final String dismissIconPath;

        private Toast(String key, boolean forImmediateUse, FontLoadDelegate fontDelegate, Delegate imageDelegate, JSONObject json, String dismissIcon) throws IllegalArgumentException
        {
            this.background_colour     = colour(json, "background_colour");
            this.action_font_colour    = colour(json, "action_font_colour");
            this.body_font_colour      = colour(json, "body_font_colour");
            this.dismiss_icon_tint_colour = colour(json, "dismiss_icon_tint_colour");

            this.fontDelegate = fontDelegate;
            if(forImmediateUse) {
                this.fontDelegate.font("action_font", true);
                this.fontDelegate.font("body_font", true);
            }

            // The path comes from optString, so it may be empty; it is not checked against the
            // bundle.
            this.dismissIconPath = dismissIcon;
            this.imageDelegate = imageDelegate;
        }

        public Typeface actionFont(){ return fontDelegate.font("action_font", false); }

        public Typeface bodyFont(){ return fontDelegate.font("body_font", false); }

        public Drawable getDismiss_icon() {
            return imageDelegate.getImage(dismissIconPath);
        }

        interface Delegate {
            Drawable getImage(String path);
        }
    }

    /**
     * Toast type to styling, cleared and rebuilt by loadToastTheme; it stays empty when the theme
     * has no toasts object.
     */
    public final Map<String, Toast> toasts = new HashMap<>();

    private Typeface toastFont(JSONObject theme, String key, boolean forImmediateUse) {
        return font(theme, key, true, forImmediateUse);
    }

    private void loadToastTheme(boolean forImmediateUse) throws IllegalArgumentException {
        // The map is cleared first, then the local JSON object shadows its name, as in
        // loadTooltipsTheme.
        toasts.clear();
        JSONObject toasts = theme.optJSONObject("toasts");
        if (toasts != null) {
            Iterator<String> it = toasts.keys();
            while (it.hasNext()) {
                String type = it.next();
                JSONObject json_toast = toasts.optJSONObject(type);
                Toast toast = new Toast(type,
                        forImmediateUse,
                        (name, required) -> toastFont(json_toast, name, required),
                        bundle::getImageDrawable,
                        json_toast,
                        json_toast.optString("dismiss_icon"));
                this.toasts.put(type, toast);
            }
        }
    }

    /* Viafoura */
    public class ViafouraTheme {
        /**
         * An inner class rather than a static one, so comment_button_font can call the outer
         * instance's font method and share its cache.
         */
        public final int primary_colour;
        public final int background_colour;
        public final int comment_button_background_colour;
        public final int comment_button_font_colour;
        public final String comment_button_image;
        private final String comment_button_font_name;
        public final int comment_button_image_tint;
        private Typeface comment_button_font;

        ViafouraTheme(final JSONObject theme, final boolean forImmediateUse) {
            primary_colour = ColourUtils.loadColour(theme, "primary_colour");
            background_colour = ColourUtils.loadColour(theme, "background_colour");
            comment_button_background_colour = ColourUtils.loadColour(theme, "comment_button_background_colour");
            comment_button_font_colour = ColourUtils.loadColour(theme, "comment_button_font_colour");
            comment_button_image = theme.optString("comment_button_image");
            // Stores the font name, a key in the fonts object, and resolves the typeface lazily.
            comment_button_font_name = theme.optString("comment_button_font");
            comment_button_image_tint = ColourUtils.loadColour(theme, "comment_button_image_tint");

            if (forImmediateUse == true) {
                comment_button_font();
            }
        }

        public Typeface comment_button_font() {
            // Memoised in the field and also cached by the outer font call. It is loaded with
            // required true even when called lazily, so an unloadable font throws here. An empty
            // name returns null.
            if (comment_button_font == null && !TextUtils.isEmpty(comment_button_font_name)) {
                comment_button_font = font(comment_button_font_name, true, true);
            }
            return comment_button_font;
        }
    }

    /**
     * Null when the theme has no viafoura object, so callers must check before use.
     */
    public ViafouraTheme viafoura = null;

    public BoltTheme(BoltBundle bundle, BoltConfig config, String themePath, boolean forImmediateUse) throws IllegalArgumentException
    {
        // Assigned first because every loader below reads the bundle, and the set loaders and help
        // screen check read config.
        this.bundle = bundle;
        this.config = config;

        // Fails early with the path in the message, before any parsing is attempted.
        if (!bundle.fileExists(themePath))
            throw new IllegalArgumentException(String.format("No theme file found at %s", themePath));

        JSONObject json = JSONUtils.parse(bundle.getFileAsString(themePath));

        // Sections
        theme = json.optJSONObject("theme");
        // Both sections are required. Their absence throws before any field is read, so no
        // half-built theme is left behind.
        if (theme == null)
            throw new IllegalArgumentException("Theme malformed - no 'theme' key");

        fonts = json.optJSONObject("fonts");
        // The fonts section is only read lazily by font(), but it is validated here so that later
        // lookups have an object to search.
        if (fonts == null)
            throw new IllegalArgumentException("Theme malformed - no 'fonts' key");

        // theme colours
        analytics_consent_background_colour                  = colour("analytics_consent_background_colour");
        // Each colour key below is required; colour() reads it from the top-level theme object.
        analytics_consent_title_font_colour                  = colour("analytics_consent_title_font_colour");
        analytics_consent_body_font_colour                   = colour("analytics_consent_body_font_colour");
        analytics_consent_body_linkColour                    = colour("analytics_consent_body_linkColour");
        analytics_consent_switch_label_font_colour           = colour("analytics_consent_switch_label_font_colour");
        analytics_consent_close_button_tint_colour           = colour("analytics_consent_close_button_tint_colour");
        analytics_consent_close_button_background_colour     = colour("analytics_consent_close_button_background_colour");
        analytics_consent_toggle_onTint                      = colour("analytics_consent_toggle_onTint");
        analytics_consent_toggle_offTint                     = colour("analytics_consent_toggle_offTint");

        audioplayer_toolbar_backgroundColour                 = colour("audioplayer_toolbar_backgroundColour");
        audioplayer_toolbar_tintColour                       = colour("audioplayer_toolbar_tintColour");
        audioplayer_backgroundcolor                          = colour("audioplayer_backgroundcolor");
        audioplayer_control_backgroundcolor                  = colour("audioplayer_control_backgroundcolor");
        audioplayer_control_nexttrackbutton_tintcolor        = colour("audioplayer_control_nexttrackbutton_tintcolor");
        audioplayer_control_sharebutton_tintcolor            = colour("audioplayer_control_sharebutton_tintcolor");
        audioplayer_control_pausebutton_tintcolor            = colour("audioplayer_control_pausebutton_tintcolor");
        audioplayer_control_playbackrate_outlinecolor        = colour("audioplayer_control_playbackrate_outlinecolor");
        audioplayer_control_playbackrate_backgroundcolor     = colour("audioplayer_control_playbackrate_backgroundcolor");
        audioplayer_control_playbackrate_textcolor           = colour("audioplayer_control_playbackrate_textcolor");
        audioplayer_control_playbutton_tintcolor             = colour("audioplayer_control_playbutton_tintcolor");
        audioplayer_control_previoustrack_tintcolor          = colour("audioplayer_control_previoustrack_tintcolor");
        audioplayer_control_downloadbutton_tintcolor         = colour("audioplayer_control_downloadbutton_tintcolor");
        audioplayer_control_check_tintcolor                  = colour("audioplayer_control_check_tintcolor");
        audioplayer_control_skipaheadbutton_tintcolor        = colour("audioplayer_control_skipaheadbutton_tintcolor");
        audioplayer_control_skipbehindbutton_tintcolor       = colour("audioplayer_control_skipbehindbutton_tintcolor");
        audioplayer_control_slider_thumbtintcolor            = colour("audioplayer_control_slider_thumbtintcolor");
        audioplayer_control_slider_tintcolor                 = colour("audioplayer_control_slider_tintcolor");
        audioplayer_control_timeelapsed_textcolor            = colour("audioplayer_control_timeelapsed_textcolor");
        audioplayer_control_tracklength_textcolor            = colour("audioplayer_control_tracklength_textcolor");
        audioplayer_headerview_controls_clearallbutton_textcolor = colour("audioplayer_headerview_controls_clearallbutton_textcolor");
        audioplayer_headerview_nowplaying_title_textcolor    = colour("audioplayer_headerview_nowplaying_title_textcolor");
        audioplayer_headerview_nowplaying_track_subtitle_textcolor = colour("audioplayer_headerview_nowplaying_track_subtitle_textcolor");
        audioplayer_headerview_nowplaying_track_title_textcolor = colour("audioplayer_headerview_nowplaying_track_title_textcolor");
        audioplayer_headerview_nowplaying_track_url_textcolor = colour("audioplayer_headerview_nowplaying_track_url_textcolor");
        audioplayer_headerview_separatorbottom_backgroundcolor = colour("audioplayer_headerview_separatorbottom_backgroundcolor");
        audioplayer_headerview_separatorcolor                = colour("audioplayer_headerview_separatorcolor");
        audioplayer_tracklist_backgroundcolor                = colour("audioplayer_tracklist_backgroundcolor");
        audioplayer_tracklist_cell_backgroundcolor           = colour("audioplayer_tracklist_cell_backgroundcolor");
        audioplayer_tracklist_cell_downloadbutton_tintcolor  = colour("audioplayer_tracklist_cell_downloadbutton_tintcolor");
        audioplayer_tracklist_cell_dragbutton_tintcolor      = colour("audioplayer_tracklist_cell_dragbutton_tintcolor");
        audioplayer_tracklist_cell_separatorcolor            = colour("audioplayer_tracklist_cell_separatorcolor");
        audioplayer_tracklist_cell_subtitle_textcolor        = colour("audioplayer_tracklist_cell_subtitle_textcolor");
        audioplayer_tracklist_cell_title_textcolor           = colour("audioplayer_tracklist_cell_title_textcolor");
        audioplayer_tracklist_header_backgroundcolor         = colour("audioplayer_tracklist_header_backgroundcolor");
        audioplayer_tracklist_header_title_textcolor         = colour("audioplayer_tracklist_header_title_textcolor");
        audioplayer_tracklist_header_subtitle_textcolor      = colour("audioplayer_tracklist_header_subtitle_textcolor");
        audioplayer_tracklist_header_downloadbutton_tintcolor = colour("audioplayer_tracklist_header_downloadbutton_tintcolor");
        audioplayer_tracklist_header_downloadbutton_ontintcolor = colour("audioplayer_tracklist_header_downloadbutton_ontintcolor");
        audioplayer_tracklist_notracks_title_textcolor       = colour("audioplayer_tracklist_notracks_title_textcolor");
        audioplayer_tracklist_notracks_title_linkcolor       = colour("audioplayer_tracklist_notracks_title_linkcolor");
        audioplayer_actions_header_title_textcolor           = colour("audioplayer_actions_header_title_textcolor");
        audioplayer_actions_header_subtitle_textcolor        = colour("audioplayer_actions_header_subtitle_textcolor");
        audioplayer_actions_header_duration_textcolor        = colour("audioplayer_actions_header_duration_textcolor");
        audioplayer_actions_backgroundcolor                  = colour("audioplayer_actions_backgroundcolor");
        audioplayer_actions_button_backgroundcolor           = colour("audioplayer_actions_button_backgroundcolor");
        audioplayer_actions_button_textcolor                 = colour("audioplayer_actions_button_textcolor");

        // Required font style objects for the audio player header and track list headings.
        audioplayer_headerview_nowplaying_title_fontstyle    = fontStyle(theme, "audioplayer_headerview_nowplaying_title_fontstyle");
        audioplayer_tracklist_header_title_fontstyle         = fontStyle(theme, "audioplayer_tracklist_header_title_fontstyle");

        // Optional sizes: an absent or zero value stores NaN, and the getters substitute their
        // constants.
        audioplayer_control_playbackrate_fontsize                = fontSize("audioplayer_control_playbackrate_fontsize");
        audioplayer_control_timeelapsed_fontsize                 = fontSize("audioplayer_control_timeelapsed_fontsize");
        audioplayer_control_tracklength_fontsize                 = fontSize("audioplayer_control_tracklength_fontsize");
        audioplayer_headerview_controls_clearallbutton_fontsize  = fontSize("audioplayer_headerview_controls_clearallbutton_fontsize");
        audioplayer_headerview_nowplaying_track_subtitle_fontsize= fontSize("audioplayer_headerview_nowplaying_track_subtitle_fontsize");
        audioplayer_headerview_nowplaying_track_title_fontsize   = fontSize("audioplayer_headerview_nowplaying_track_title_fontsize");
        audioplayer_headerview_nowplaying_track_url_fontsize     = fontSize("audioplayer_headerview_nowplaying_track_url_fontsize");
        audioplayer_tracklist_cell_subtitle_fontsize             = fontSize("audioplayer_tracklist_cell_subtitle_fontsize");
        audioplayer_tracklist_cell_title_fontsize                = fontSize("audioplayer_tracklist_cell_title_fontsize");
        audioplayer_tracklist_header_subtitle_fontsize           = fontSize("audioplayer_tracklist_header_subtitle_fontsize");
        audioplayer_tracklist_notracks_title_fontsize            = fontSize("audioplayer_tracklist_notracks_title_fontsize");
        audioplayer_actions_header_title_fontsize                = fontSize("audioplayer_actions_header_title_fontsize");
        audioplayer_actions_header_subtitle_fontsize             = fontSize("audioplayer_actions_header_subtitle_fontsize");
        audioplayer_actions_header_duration_fontsize             = fontSize("audioplayer_actions_header_duration_fontsize");

        miniplayer_backgroundColor                           = colour("miniplayer_backgroundColor");
        miniplayer_progress_indicator_color                  = colour("miniplayer_progress_indicator_color");
        miniplayer_progress_indicator_backgroundcolor        = colour("miniplayer_progress_indicator_backgroundcolor");
        miniplayer_track_title_textColor                     = colour("miniplayer_track_title_textColor");
        miniplayer_iconColor                                 = colour("miniplayer_iconColor");
        miniplayer_dismiss_icon_tint_colour                  = colour("miniplayer_dismiss_icon_tint_colour");
        miniplayer_dismiss_background_colour                 = colour("miniplayer_dismiss_background_colour");

        timeline_set_backgroundColour                        = colour("timeline_set_backgroundColour");
        timeline_set_title_font_colour                       = colour("timeline_set_title_font_colour");
        timeline_set_title_fontstyle                         = fontStyle(theme, "timeline_set_title_fontstyle");
        timeline_set_body_font_colour                        = colour("timeline_set_body_font_colour");
        timeline_set_body_fontstyle                          = fontStyle(theme, "timeline_set_body_fontstyle");
        timeline_set_confirm_button_font_colour              = colour("timeline_set_confirm_button_font_colour");
        timeline_set_confirm_button_backgroundColour         = colour("timeline_set_confirm_button_backgroundColour");
        timeline_set_confirm_button_border_colour            = colour("timeline_set_confirm_button_border_colour");
        timeline_set_option_button_font_colour               = colour("timeline_set_option_button_font_colour");
        timeline_set_option_button_backgroundColour          = colour("timeline_set_option_button_backgroundColour");
        timeline_set_option_button_border_colour             = colour("timeline_set_option_button_border_colour");
        timeline_set_option_button_selected_font_colour      = colour("timeline_set_option_button_selected_font_colour");
        timeline_set_option_button_selected_backgroundColour = colour("timeline_set_option_button_selected_backgroundColour");
        timeline_set_option_button_selected_border_colour    = colour("timeline_set_option_button_selected_border_colour");
        toolbar_background_colour                            = colour("toolbar_background_colour");
        toolbar_icon_colour                                  = colour("toolbar_icon_colour");

        // images
        loadImagePath("audioplayer_control_nexttrackbutton_image", true);
        // Most audio player images are optional, passing true. The three passing false must exist
        // as non-empty paths in the bundle.
        loadImagePath("audioplayer_control_pausebutton_image", true);
        loadImagePath("audioplayer_control_playbutton_image", true);
        loadImagePath("audioplayer_control_previoustrack_image", true);
        loadImagePath("audioplayer_control_skipaheadbutton_image", true);
        loadImagePath("audioplayer_control_skipbehindbutton_image", true);
        loadImagePath("audioplayer_control_downloadbutton_image", true);
        loadImagePath("audioplayer_control_check_image", true);
        loadImagePath("audioplayer_control_sharebutton_image", true);
        loadImagePath("audioplayer_headerview_nowplaying_default_image", false);
        loadImagePath("audioplayer_tracklist_header_downloadbutton_image", true);
        loadImagePath("audioplayer_tracklist_header_downloadbutton_onimage", true);
        loadImagePath("audioplayer_tracklist_cell_default_image", false);
        loadImagePath("audioplayer_tracklist_cell_downloadbutton_image", true);
        loadImagePath("audioplayer_tracklist_cell_dragbutton_image", true);
        loadImagePath("audioplayer_actions_header_icon", false);
        loadImagePath("audioplayer_actions_playnow_icon", true);
        loadImagePath("audioplayer_actions_playnext_icon", true);
        loadImagePath("audioplayer_actions_addtoqueue_icon", true);
        loadImagePath("audioplayer_actions_gotoparent_icon", true);
        loadImagePath("audioplayer_actions_shareurl_icon", true);
        loadImagePath("audioplayer_actions_gotoqueue_icon", true);

        loadImagePath("analytics_consent_header_image", true);

        loadImagePath("miniplayer_default_image", true);
        loadImagePath("miniplayer_skipbehind_icon", true);
        loadImagePath("miniplayer_play_icon", true);
        loadImagePath("miniplayer_pause_icon", true);
        loadImagePath("miniplayer_dismiss_icon", true);

        content_pdf_selection_colour = colour("content_pdf_selection_colour");
        content_pdf_hint_colour = colour("content_pdf_hint_colour");
        content_backgroundColour = colour("content_backgroundColour");
        content_ad_background_colour = colour("content_ad_background_colour");
        content_toolbar_backgroundColour = colour("content_toolbar_backgroundColour");
        content_toolbar_tintColour = colour("content_toolbar_tintColour");

        // Both keys must hold normal or hidden, or construction throws.
        content_saveButton_visibility = loadContentButtonVisibility("content_saveButton_visibility");
        content_shareButton_visibility = loadContentButtonVisibility("content_shareButton_visibility");

        custom_web_toolbar_backgroundColour = colour("custom_web_toolbar_backgroundColour");
        custom_web_toolbar_tintColour = colour("custom_web_toolbar_tintColour");

        timeline_backgroundColour = colour("timeline_backgroundColour");
        timeline_ad_background_colour = colour("timeline_ad_background_colour");
        saved_toolbar_backgroundColour = colour("saved_toolbar_backgroundColour");
        saved_toolbar_tintColour = colour("saved_toolbar_tintColour");
        timeline_toolbar_backgroundColour = colour("timeline_toolbar_backgroundColour");
        timeline_tabbar_backgroundColour = colour("timeline_tabbar_backgroundColour");
        timeline_tabbar_selectedTintColour = colour("timeline_tabbar_selectedTintColour");
        timeline_tabbar_tintColour = colour("timeline_tabbar_tintColour");
        timeline_toolbar_tintColour = colour("timeline_toolbar_tintColour");
        timeline_error_intro_text_colour = colour("timeline_error_intro_text_colour");
        timeline_error_description_text_colour = colour("timeline_error_description_text_colour");
        timeline_error_retry_button_background_colour = colour("timeline_error_retry_button_background_colour");
        timeline_error_retry_button_tint_colour = colour("timeline_error_retry_button_tint_colour");
        timelinepicker_backgroundColour = colour("timelinepicker_backgroundColour");
        timelinepicker_font_colour = colour("timelinepicker_font_colour");
        timelinepicker_selected_font_colour = colour("timelinepicker_selected_font_colour");
        timelinepicker_tintColour = colour("timelinepicker_tintColour");
        // Required integer. A missing or non-integer value throws with the key name.
        timelinepicker_selected_lineheight = integer("timelinepicker_selected_lineheight");

        timelinepicker_fontstyle = fontStyle(theme, "timelinepicker_fontstyle");
        timelinepicker_selected_fontstyle = fontStyle(theme, "timelinepicker_selected_fontstyle");
        // An absent key defaults to 1, the same value "center" produces.
        timelinepicker_alignment = tabAlignment(theme, "timelinepicker_alignment", 1);
        timelinepicker_collection_alignment = tabAlignment(theme, "timelinepicker_collection_alignment", 1);

        timeline_pull_to_refresh_icon_colour = colour("timeline_pull_to_refresh_icon_colour");
        timeline_pull_to_refresh_background_colour = colour("timeline_pull_to_refresh_background_colour");
        settings_auto_archive_textColour = colour("settings_auto_archive_textColour");
        settings_auto_archive_selected_textColour = colour("settings_auto_archive_selected_textColour");
        settings_auto_archive_backgroundColour = colour("settings_auto_archive_backgroundColour");
        settings_auto_archive_selected_backgroundColour = colour("settings_auto_archive_selected_backgroundColour");
        settings_spreadmode_textColour = colour("settings_spreadmode_textColour");
        settings_spreadmode_selected_textColour = colour("settings_spreadmode_selected_textColour");
        settings_spreadmode_backgroundColour = colour("settings_spreadmode_backgroundColour");
        settings_spreadmode_selected_backgroundColour = colour("settings_spreadmode_selected_backgroundColour");
        settings_darkmode_textColour = colour("settings_darkmode_textColour");
        settings_darkmode_selected_textColour = colour("settings_darkmode_selected_textColour");
        settings_darkmode_backgroundColour = colour("settings_darkmode_backgroundColour");
        settings_darkmode_selected_backgroundColour = colour("settings_darkmode_selected_backgroundColour");
        settings_backgroundColour = colour("settings_backgroundColour");
        settings_toolbar_tintColour = colour("settings_toolbar_tintColour");
        settings_toolbar_backgroundColour = colour("settings_toolbar_backgroundColour");
        settings_list_row_backgroundColour = colour("settings_list_row_backgroundColour");
        settings_list_row_tint_colour = colour("settings_list_row_tint_colour");
        settings_list_row_font_colour = colour("settings_list_row_font_colour");
        settings_list_row_title_font_colour = colour("settings_list_row_title_font_colour");
        settings_list_sectionHeader_font_colour = colour("settings_list_sectionHeader_font_colour");
        settings_list_sectionDetail_font_colour = colour("settings_list_sectionDetail_font_colour");
        settings_list_separator_colour = colour("settings_list_separator_colour");
        settings_menu_icon_tint_colour = colour("settings_menu_icon_tint_colour");
        settings_custom_banner_backgroundColour = colour("settings_custom_banner_backgroundColour");
        settings_custom_banner_title_font_colour = colour("settings_custom_banner_title_font_colour");
        settings_custom_banner_subtitle_font_colour = colour("settings_custom_banner_subtitle_font_colour");
        settings_custom_banner_body_font_color = colour("settings_custom_banner_body_font_color");
        settings_custom_banner_action_button_tint_color = colour("settings_custom_banner_action_button_tint_color");
        settings_custom_banner_action_button_background_color = colour("settings_custom_banner_action_button_background_color");
        settings_textresize_title_font_colour = colour("settings_textresize_title_font_colour");
        settings_textresize_slider_tint_colour = colour("settings_textresize_slider_tint_colour");
        settings_textresize_slider_thumb_colour = colour("settings_textresize_slider_thumb_colour");
        settings_textresize_image_tint_colour = colour("settings_textresize_image_tint_colour");

        // Required icons checked through loadIconPath and stored in drawablePaths for the text
        // resize getters.
        loadIconPath(theme, "settings_textresize_smaller_image");
        loadIconPath(theme, "settings_textresize_larger_image");

        saved_backgroundColour = colour("saved_backgroundColour");

        notification_icon_resource_id = R.drawable.notification_icon;
        notification_icon_colour                             = colour("notification_icon_colour");

        sign_in_background_colour                            = colour("sign_in_background_colour");
        sign_in_cancel_button_text_colour                    = colour("sign_in_cancel_button_text_colour");
        sign_in_cancel_button_background_colour              = colour("sign_in_cancel_button_background_colour");
        sign_in_forgotten_password_button_text_colour        = colour("sign_in_forgotten_password_button_text_colour");
        sign_in_need_help_heading_text_colour                = colour("sign_in_need_help_heading_text_colour");
        sign_in_need_help_button_text_colour                 = colour("sign_in_need_help_button_text_colour");
        sign_in_field_background_colour                      = colour("sign_in_field_background_colour");
        sign_in_field_text_colour                            = colour("sign_in_field_text_colour");
        sign_in_prompt_label_text_colour                     = colour("sign_in_prompt_label_text_colour");
        sign_in_server_message_label_text_colour             = colour("sign_in_server_message_label_text_colour");
        sign_in_sign_in_button_background_colour             = colour("sign_in_sign_in_button_background_colour");
        sign_in_sign_in_button_text_colour                   = colour("sign_in_sign_in_button_text_colour");

        voucher_code_background_colour                       = colour("voucher_code_background_colour");
        voucher_code_prompt_label_text_colour                = colour("voucher_code_prompt_label_text_colour");
        voucher_code_subtitle_label_text_colour              = colour("voucher_code_subtitle_label_text_colour");
        voucher_code_server_message_label_text_colour        = colour("voucher_code_server_message_label_text_colour");
        voucher_code_submit_button_text_colour               = colour("voucher_code_submit_button_text_colour");
        voucher_code_submit_button_background_colour         = colour("voucher_code_submit_button_background_colour");
        voucher_code_cancel_button_text_colour               = colour("voucher_code_cancel_button_text_colour");
        voucher_code_cancel_button_background_colour         = colour("voucher_code_cancel_button_background_colour");
        voucher_code_need_help_heading_text_colour           = colour("voucher_code_need_help_heading_text_colour");
        voucher_code_need_help_button_text_colour            = colour("voucher_code_need_help_button_text_colour");
        voucher_code_forgotten_password_button_text_colour   = colour("voucher_code_forgotten_password_button_text_colour");
        voucher_code_field_text_colour                       = colour("voucher_code_field_text_colour");
        voucher_code_field_background_colour                 = colour("voucher_code_field_background_colour");

        loadImagePath("voucher_code_logo", false);
        loadImagePath("sign_in_logo", false);

        paywall_already_subscribed_text_colour               = colour("paywall_already_subscribed_text_colour");
        paywall_already_subscribed_linkColour                = colour("paywall_already_subscribed_linkColour");
        // The link styles are optional and become a blank FontStyle, while the body and button
        // styles below are required.
        paywall_already_subscribed_link_fontstyle            = fontStyle(theme, "paywall_already_subscribed_link_fontstyle", true);
        paywall_already_subscribed_fontstyle                 = fontStyle(theme, "paywall_already_subscribed_fontstyle");
        paywall_purchase_button_fontstyle                    = fontStyle(theme, "paywall_purchase_button_fontstyle");
        paywall_banner_cta_fontstyle                         = fontStyle(theme, "paywall_banner_cta_fontstyle");
        paywall_subscribe_button_fontstyle                   = fontStyle(theme, "paywall_subscribe_button_fontstyle");
        // Uses the subscribe button style key when the extra action or el style key is absent.
        paywall_extra_action_button_fontstyle                = fontStyle(theme, theme.has("paywall_extra_action_button_fontstyle") ? "paywall_extra_action_button_fontstyle" : "paywall_subscribe_button_fontstyle");
        paywall_el_button_fontstyle                          = fontStyle(theme, theme.has("paywall_el_button_fontstyle") ? "paywall_el_button_fontstyle" : "paywall_subscribe_button_fontstyle");
        paywall_background_colour                            = colour("paywall_background_colour");
        // An absent key uses none's name, which valueOf accepts.
        paywall_overlay_blur                                 = PaywallBlurType.valueOf(theme.optString("paywall_overlay_blur", PaywallBlurType.none.toString()));
        paywall_cancel_button_tint_colour                    = colour("paywall_cancel_button_tint_colour");
        paywall_purchase_button_background_colour            = colour("paywall_purchase_button_background_colour");
        paywall_purchase_button_tint_colour                  = colour("paywall_purchase_button_tint_colour");
        paywall_subscribe_button_background_colour           = colour("paywall_subscribe_button_background_colour");
        paywall_subscribe_button_tint_colour                 = colour("paywall_subscribe_button_tint_colour");
        paywall_title_colour                                 = colour("paywall_title_colour");
        paywall_title_fontsize                               = fontSize("paywall_title_fontsize");
        paywall_text_colour                                  = colour("paywall_text_colour");
        paywall_text_fontsize                                = fontSize("paywall_text_fontsize");
        paywall_banner_background_colour                     = colour("paywall_banner_background_colour");
        paywall_banner_description_text_colour               = colour("paywall_banner_description_text_colour");
        paywall_banner_cta_text_colour                       = colour("paywall_banner_cta_text_colour");

        // These must stay after the subscribe button colour assignments, because those values are
        // the fallbacks.
        paywall_extra_action_button_tint_colour              = optColour("paywall_extra_action_button_tint_colour",       paywall_subscribe_button_tint_colour);
        paywall_extra_action_button_background_colour        = optColour("paywall_extra_action_button_background_colour", paywall_subscribe_button_background_colour);
        paywall_el_button_background_colour                  = optColour("paywall_el_button_background_colour",           paywall_subscribe_button_tint_colour);
        paywall_el_button_tint_colour                        = optColour("paywall_el_button_tint_colour",                 paywall_subscribe_button_background_colour);

        loadImagePath("paywall_logo", false);

        subscribe_already_subscribed_colour                  = colour("subscribe_already_subscribed_colour");
        subscribe_already_subscribed_linkColour              = colour("subscribe_already_subscribed_linkColour");
        subscribe_already_subscribed_link_fontstyle          = fontStyle(theme, "subscribe_already_subscribed_link_fontstyle", true);
        subscribe_already_subscribed_fontstyle               = fontStyle(theme, "subscribe_already_subscribed_fontstyle");
        subscribe_background_colour                          = colour("subscribe_background_colour");
        subscribe_cancel_button_tint_colour                  = colour("subscribe_cancel_button_tint_colour");
        subscribe_cancel_button_background_colour            = colour("subscribe_cancel_button_background_colour");
        subscribe_cancel_button_border_colour                = colour("subscribe_cancel_button_border_colour");
        subscribe_label_colour                               = colour("subscribe_label_colour");
        subscribe_label_linkColour                           = colour("subscribe_label_linkColour");
        subscribe_label_fontstyle                            = fontStyle(theme, "subscribe_label_fontstyle");
        subscribe_levels_features_background_colour          = colour("subscribe_levels_features_background_colour");
        subscribe_levels_features_font_colour                = colour("subscribe_levels_features_font_colour");
        subscribe_levels_features_not_granted_font_colour    = colour("subscribe_levels_features_not_granted_font_colour");
        subscribe_levels_selected_background_colour          = colour("subscribe_levels_selected_background_colour");
        subscribe_levels_font_colour                         = colour("subscribe_levels_font_colour");
        subscribe_levels_selected_font_colour                = colour("subscribe_levels_selected_font_colour");
        subscribe_subtitle_colour                            = colour("subscribe_subtitle_colour");
        subscribe_subtitle_fontstyle                         = fontStyle(theme, "subscribe_subtitle_fontstyle");
        subscribe_title_colour                               = colour("subscribe_title_colour");
        subscribe_title_fontstyle                            = fontStyle(theme, "subscribe_title_fontstyle");
        // These sets check keys against config's active subscriptions, so config must be assigned
        // before this point, which it is at the top of the constructor.
        subscribe_subscribe_small_print_colours              = colorSet("subscribe_subscribe_small_print_colours");
        subscribe_subscribe_small_print_fontstyles           = fontStyleSet("subscribe_subscribe_small_print_fontstyles");
        subscribe_subscribe_button_background_colours        = colorSet("subscribe_subscribe_button_background_colours");
        subscribe_subscribe_button_tint_colours              = colorSet("subscribe_subscribe_button_tint_colours");
        subscribe_subscribed_font_colour                     = colour("subscribe_subscribed_font_colour");
        subscribe_subscribed_background_colour               = colour("subscribe_subscribed_background_colour");
        subscribe_reload_products_button_tint_colour         = colour("subscribe_reload_products_button_tint_colour");

        loadImagePath("subscribe_subscribed_image", false);

        content_image_backgroundColour = colour("content_image_backgroundColour");
        content_image_caption_background_colour = colour("content_image_caption_background_colour");
        content_image_caption_font_colour = colour("content_image_caption_font_colour");
        content_image_caption_viewmore_fontstyle = fontStyle(theme, "content_image_caption_viewmore_fontstyle");
        content_image_copyright_background_colour = colour("content_image_copyright_background_colour");
        content_image_copyright_font_colour = colour("content_image_copyright_font_colour");

        navigator_background_colour = colour("navigator_background_colour");
        navigator_selected_tint_colour = colour("navigator_selected_tint_colour");
        navigator_title_text_colour = colour("navigator_title_text_colour");
        navigator_title_fontstyle = fontStyle(theme,"navigator_title_fontstyle");
        // An absent key means false.
        navigator_sections_visible = theme.optBoolean("navigator_sections_visible");
        navigator_section_fontstyle = fontStyle(theme, "navigator_section_fontstyle");
        navigator_section_line_colour = colour("navigator_section_line_colour");
        navigator_section_text_colour = colour("navigator_section_text_colour");

        navigator_sectionpicker_visible = theme.optBoolean("navigator_sectionpicker_visible");
        navigator_sectionpicker_fontstyle = fontStyle(theme, "navigator_sectionpicker_fontstyle");
        // An absent key gives a corner radius of 0.
        navigator_sectionpicker_corner_radius = optFloat("navigator_sectionpicker_corner_radius");
        navigator_sectionpicker_section_border_colour = colour("navigator_sectionpicker_section_border_colour");
        navigator_sectionpicker_selected_section_border_colour = colour("navigator_sectionpicker_selected_section_border_colour");
        navigator_sectionpicker_section_background_colour = colour("navigator_sectionpicker_section_background_colour");
        navigator_sectionpicker_selected_section_background_colour = colour("navigator_sectionpicker_selected_section_background_colour");
        navigator_sectionpicker_section_text_colour = colour("navigator_sectionpicker_section_text_colour");
        navigator_sectionpicker_selected_section_text_colour = colour("navigator_sectionpicker_selected_section_text_colour");

        loadImagePath("navigator_placeholder_image", false);
        // toolbar logos
        loadImagePath("content_toolbar_logo", true);
        // All toolbar logos are optional.
        loadImagePath("custom_web_toolbar_logo", true);
        loadImagePath("timeline_toolbar_logo", true);
        loadImagePath("saved_toolbar_logo", true);
        loadImagePath("settings_toolbar_logo", true);

        // Article toolbar button icons
        loadIconPath(theme, "content_unsave_iconImage");
        // Toolbar button icons are required and checked through loadIconPath.
        loadIconPath(theme, "content_save_iconImage");
        loadIconPath(theme, "content_share_iconImage");
        loadIconPath(theme, "content_navigate_iconImage");
        // The icon set must exist and every value must name an existing file; loadImageSetPaths
        // repeats the scan later to fill menu_iconImages.
        loadIconSetPaths("menu_iconImages");

        // interstitial_ad
        JSONObject interstitial_ad = theme.optJSONObject("interstitial_ad");
        if (interstitial_ad != null) {
            // Only the type lottie is acted on; any other type, or none, leaves
            // interstitial_ad_type at none.
            String type = interstitial_ad.optString("type", "");
            if (type.equals("lottie")) {
                interstitial_ad_type = InterstitialAdTypes.lottie;
                // The background colour is required once the type is lottie.
                interstitial_ad_background_colour = ColourUtils.colourFromString("interstitial_ad/backgroundColour", JSONUtils.string(interstitial_ad, "backgroundColour"));
                interstitial_ad_animation_url = JSONUtils.string(interstitial_ad, "animation_url");
                // An empty or missing animation file reverts the type to none, while the colour
                // and URL fields keep what was just read.
                if (TextUtils.isEmpty(interstitial_ad_animation_url) || !bundle.fileExists(interstitial_ad_animation_url))
                    interstitial_ad_type = InterstitialAdTypes.none;
            }
        }
        startup_interstitial_google_adunit = theme.optString("startup_interstitial_google_adunit");

        help_screen_page_indicator_selected_colour = colour("help_screen_page_indicator_selected_colour");
        help_screen_page_indicator_tint_colour     = colour("help_screen_page_indicator_tint_colour");

        search_backgroundColour = colour("search_backgroundColour");
        search_toolbar_tintColour = colour("search_toolbar_tintColour");
        search_toolbar_backgroundColour = colour("search_toolbar_backgroundColour");

        // Keyed maps load after the single keys. Only menu_iconImages was also validated above;
        // the other sets are optional.
        loadImageSetPaths("help_screenImages", help_screenImages);
        loadImageSetPaths("help_screenBackgroundImages", help_screenBackgroundImages);
        loadImageSetPaths("menu_iconImages", menu_iconImages);
        loadImageSetPaths("selected_menu_iconImages", selected_menu_iconImages);
        loadColourSet("menu_iconColours", menu_iconColours);
        loadColourSet("selected_menu_iconColours", selected_menu_iconColours);
        loadColourSet("menu_textColours", menu_textColours);
        loadColourSet("selected_menu_textColours", selected_menu_textColours);
        loadImageSetPaths("toolbar_buttonIcons", toolbar_buttonIcons);
        loadImageSetPaths("settings_menu_icons", settings_menu_icons);
        loadTabToolbarTitleModesSet(tab_toolbar_titleModes);
        loadSubscriptionFeatures();

        // These run after the scalar fields because collection parents read the picker alignments,
        // and the help screen check reads config.
        loadStorefront(forImmediateUse);
        loadCollectionParents(forImmediateUse);
        loadHelpScreenTheme(forImmediateUse);
        loadTooltipsTheme(forImmediateUse);
        loadToastTheme(forImmediateUse);

        JSONObject viafourajson = theme.optJSONObject("viafoura");
        if (viafourajson != null) {
            // Built only when the theme has a viafoura object; in immediate mode its comment
            // button font loads as required.
            viafoura = new ViafouraTheme(viafourajson, forImmediateUse);
        } else {
            viafoura = null;
        }

        // preload fonts if we need them immediately
        if (forImmediateUse) {
            // Each font below is loaded as required, so any failure aborts construction. The
            // results are cached by font name, so later getter calls with required false return
            // the real typeface. Keys with no getter here, such as notification_font, can still be
            // reached through fontByName.
            font("analytics_consent_body_font", true);
            font("analytics_consent_close_button_font", true);
            font("analytics_consent_switch_label_font", true);
            font("analytics_consent_title_font", true);
            font("audioplayer_actions_button_font", true);
            font("audioplayer_actions_header_duration_font", true);
            font("audioplayer_actions_header_subtitle_font", true);
            font("audioplayer_actions_header_title_font", true);
            font("audioplayer_control_playbackrate_font", true);
            font("audioplayer_control_timeelapsed_font", true);
            font("audioplayer_control_tracklength_font", true);
            font("audioplayer_headerview_controls_clearallbutton_font", true);
            font("audioplayer_headerview_nowplaying_title_font", true);
            font("audioplayer_headerview_nowplaying_track_subtitle_font", true);
            font("audioplayer_headerview_nowplaying_track_title_font", true);
            font("audioplayer_headerview_nowplaying_track_url_font", true);
            font("audioplayer_section_font", true);
            font("audioplayer_toolbar_titleFont", true);
            font("audioplayer_track_title_font", true);
            font("audioplayer_tracklist_cell_subtitle_font", true);
            font("audioplayer_tracklist_cell_title_font", true);
            font("audioplayer_tracklist_header_subtitle_font", true);
            font("audioplayer_tracklist_header_title_font", true);
            font("audioplayer_tracklist_notracks_title_font", true);
            font("content_image_caption_font", true);
            font("content_image_copyright_font", true);
            font("content_toolbar_titleFont", true);
            font("custom_web_toolbar_titleFont", true);
            font("miniplayer_track_title_font", true);
            font("navigator_title_font", true);
            font("navigator_section_font", true);
            font("navigator_sectionpicker_font", true);
            font("notification_font", true);
            font("paywall_already_subscribed_font", true);
            font("paywall_banner_cta_font", true);
            font("paywall_banner_description_font", true);
            font("paywall_cancel_button_font", true);
            // These two keys are optional, so they are preloaded only when present; their getters
            // fall back to the subscribe button font key.
            if (theme.has("paywall_extra_action_button_font")) {
                font("paywall_extra_action_button_font", true);
            }
            if (theme.has("paywall_el_button_font")) {
                font("paywall_el_button_font", true);
            }
            font("paywall_purchase_button_font", true);
            font("paywall_subscribe_button_font", true);
            font("paywall_text_font", true);
            font("saved_toolbar_titleFont", true);
            font("settings_auto_archive_font", true);
            font("settings_custom_banner_action_button_font", true);
            font("settings_custom_banner_body_font", true);
            font("settings_custom_banner_subtitle_font", true);
            font("settings_custom_banner_title_font", true);
            font("settings_list_row_font", true);
            font("settings_list_sectionHeader_font", true);
            font("settings_textresize_title_font", true);
            font("settings_toolbar_titleFont", true);
            font("sign_in_cancel_button_font", true);
            font("sign_in_field_font", true);
            font("sign_in_forgotten_password_button_font", true);
            font("sign_in_need_help_heading_font", true);
            font("sign_in_prompt_label_font", true);
            font("sign_in_server_message_label_font", true);
            font("sign_in_sign_in_button_font", true);
            font("subscribe_already_subscribed_font", true);
            font("subscribe_cancel_button_font", true);
            font("subscribe_levels_features_font", true);
            font("subscribe_levels_font", true);
            font("subscribe_levels_selected_font", true);
            font("subscribe_label_font", true);
            font("subscribe_subtitle_font", true);
            font("subscribe_subscribed_font", true);
            font("subscribe_title_font", true);
            font("subscribe_reload_products_button_font", true);
            font("timeline_error_description_font", true);
            font("timeline_error_intro_font", true);
            font("timeline_error_retry_button_font", true);
            font("timeline_set_body_font", true);
            font("timeline_set_confirm_button_font", true);
            font("timeline_set_option_button_font", true);
            font("timeline_set_title_font", true);
            font("timelinepicker_font", true);
            font("timelinepicker_selected_font", true);
            font("voucher_code_cancel_button_font", true);
            font("voucher_code_field_font", true);
            font("voucher_code_forgotten_password_button_font", true);
            font("voucher_code_need_help_button_font", true);
            font("voucher_code_need_help_heading_font", true);
            font("voucher_code_prompt_label_font", true);
            font("voucher_code_server_message_label_font", true);
            font("voucher_code_submit_button_font", true);
            font("voucher_code_subtitle_label_font", true);
            font("search_toolbar_titleFont", true);

            // Validates every per-product font as required, then discards the maps. fontSet does
            // not fill cachedFonts, so the lazy getters later build their own maps with required
            // false.
            fontSet("subscribe_subscribe_small_print_fonts", true);
            fontSet("subscribe_subscribe_button_fonts", true);
        }
    }

}
