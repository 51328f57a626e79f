/*
 * Loads a property-list theme once per process and answers typed lookups by key: colors, fonts,
 * sizes, numbers, booleans, strings and drawable ids. Every lookup tries a phone- or
 * tablet-suffixed key, then the plain key, then a static table of fallback keys, recursively, so
 * screen-specific keys inherit general ones such as PrimaryColor or FontName. Colors and fonts are
 * cached per loaded theme URL, and a color the theme lacks comes back as the sentinel 65793, which
 * callers test before choosing a contrast color from PPColorUtils. The styling methods build on
 * these lookups to set fonts, colors, tints and backgrounds on Android widgets and the package's
 * own views, and to inject a themed style block into HTML. Sizes become pixels through display
 * density and a phone/tablet scale, and the context comes from the top activity, the application,
 * or a view seen in layout edit mode.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsListItem;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one loaded theme dictionary and its color and font caches; the constructor is private, so
 * the only instance is the one currentTheme creates.
 */
public class PPTheme {
    /**
     * Fallback size for fontForKey and for views styled from XML attributes; it is a theme-unit
     * size that still passes through fontScale and display scaling before it reaches a view.
     */
    private static final float DEFAULT_FONT_SIZE = 16.0f;
    /**
     * Created lazily by currentTheme and kept for the life of the class; reloadTheme reloads into
     * this same object rather than replacing it, so references held by callers stay valid.
     */
    private static PPTheme sharedInstance;
    /**
     * Global multiplier read from the theme's FontScale entry each time a new theme dictionary
     * loads; fontSizeForKey applies it to every font size, and styleHtmlString divides it back out
     * when writing CSS pixel sizes.
     */
    private float fontScale = 1.0f;

    /**
     * Returns the singleton, loading the default "Theme" list on first use; there is no locking,
     * so the first call is expected to happen on one thread before others use the theme.
     */
    public static PPTheme currentTheme() {
        if (sharedInstance == null) {
            // init returns this after loading, so the instance is assigned only once the theme
            // dictionary and caches have been filled.
            sharedInstance = new PPTheme().init();
        }

        return sharedInstance;
    }

    //--------------------------------------------------------------------------------
    // Property List Reading

    private PPTheme() {
    }

    /**
     * Loads the list named "Theme"; reloadTheme also calls this, so the lookup order in
     * initWithListNamed applies to both first load and reload.
     */
    private PPTheme init() {
        return initWithListNamed("Theme");
    }

    /**
     * Prefers a theme file resolved by the dynamic bundle manager and falls back to the list
     * shipped in the APK assets; a failure on the first path is logged and does not stop the
     * fallback.
     */
    private PPTheme initWithListNamed(String listName) {
        // For "Theme" this asks for "assets/Theme.plist"; an empty or null answer means no
        // downloaded theme exists and the bundled asset is used.
        String phoneListPath = PPDynamicBundleManager.pathForResource("assets/" + listName + ".plist");

        // TextUtils.isEmpty treats both null and "" as empty, so neither value reaches URL
        // construction.
        if (!TextUtils.isEmpty(phoneListPath)) {
            try {
                setThemeDict(URLUtils.URLWithString("file://" + phoneListPath));
            } catch (Exception e) {
                // Logs the path and the exception message, then continues to the asset check
                // below.
                PPLog.Log("PPTheme: initWithListNamed: ERROR: %s %s, falling back", phoneListPath, e.getLocalizedMessage());
            }
        }
        // The asset is tried only if no dictionary has ever been installed; on reload themeDict is
        // already set, so a failed dynamic load keeps the previous theme instead of reverting to
        // the asset.
        if (themeDict == null) {
            setThemeDict(URLUtils.URLWithString("file:///android_asset/" + listName + ".plist"));
        }

        // Returning this lets currentTheme chain creation and loading in one expression.
        return this;
    }

    /**
     * The active theme entries; set only by setThemeDict and read by every lookup through
     * themeDict().
     */
    private Dictionary themeDict;
    /**
     * URL of the list that produced themeDict; setThemeDict compares against it to skip reparsing
     * the same source.
     */
    private URL themeURL;

    private Dictionary themeDict() {
        return themeDict;
    }

    /**
     * Installs the list at a URL unless it is the URL already loaded, so calling it again with the
     * same URL keeps the current dictionary, caches and fontScale untouched.
     */
    private void setThemeDict(URL _themeURL) {
        if (!_themeURL.equals(themeURL)) {
            // The result is cast to Dictionary, so the list's root element must be a dictionary; a
            // null result is handled below.
            Dictionary dict = (Dictionary) PropertyList.withContentsOfURL(_themeURL);

            // Both caches are replaced before any lookup of the new theme runs, so no color or
            // font from the previous theme can be returned; they must be in place before
            // floatForKey runs below.
            setColorCache(new Dictionary());
            setFontCache(new Dictionary());

            // When the list cannot be read, a minimal built-in theme with four base colors is
            // used, so lookups still resolve through the fallback table; this also means the asset
            // fallback in initWithListNamed is not tried.
            if (dict == null) {
                dict = new Dictionary();
                dict.setObject("#2222FF", "PrimaryColor");
                dict.setObject("#7744AA", "SecondaryColor");
                dict.setObject("#FFFFFF", "PrimaryBackgroundColor");
                dict.setObject("#777777", "SecondaryBackgroundColor");
            }
            // The URL is recorded only after the dictionary is installed, so a failure while
            // reading leaves the old URL and a retry with that URL will parse again.
            themeDict = dict;
            themeURL = _themeURL;

            // Must run after themeDict is set, because floatForKey reads from it; a missing or
            // non-numeric FontScale yields 1.0.
            fontScale = floatForKey("FontScale", 1.0f);
            // Logs the URL so the source of the active theme can be checked in logs.
            PPLog.Log("PPTheme: setThemeDict LOADED: %s", _themeURL);
        }
    }

    /**
     * Re-runs the load on the existing instance; because setThemeDict skips an unchanged URL, a
     * reload only takes effect when the resolved theme path differs from the loaded one.
     */
    public static void reloadTheme() {
        PPTheme theme = PPTheme.currentTheme();
        theme.init();
    }

    //--------------------------------------------------------------------------------
    // Key map

    private static final Dictionary keysMap = DictionaryFromKeysAndObjects(new Object[]{
            "FontScale",                            new String[]{},

            // Buttons
            "PrimaryButton.BackgroundColor",        new String[]{"ButtonColor", "PrimaryColor"},
            "PrimaryButton.Font",                   new String[]{"BoldFontName"},
            "PrimaryButton.OutlineColor",           new String[]{"ButtonColor", "PrimaryColor"},
            "PrimaryButton.AllCaps",                new String[]{},

            "SecondaryButton.OutlineColor",         new String[]{"ButtonColor", "PrimaryColor"},
            "SecondaryButton.Font",                 new String[]{"BoldFontName"},
            "SecondaryButton.AllCaps",              new String[]{"PrimaryButton.AllCaps"},

            // Screen
            "LockOrientation",                      new String[]{},

            //
            // Toolbar
            //
            "Toolbar.NavigationIcon",               new String[]{},
            "Toolbar.Icons",                        new String[]{},
            "Toolbar.BackgroundColor",              new String[]{"ToolbarColor"},
            "Toolbar.TintColor",                    new String[]{"SecondaryColor"},
            "Toolbar.TextColor",                    new String[]{},
            "Toolbar.Font",                         new String[]{"BoldFontName"},

            "Toolbar.ActionSheet.TintColor",        new String[]{"Toolbar.TintColor"},

            "ScrapbookOverlay.TextColor",           new String[]{},
            "ScrapbookOverlay.Font",                new String[]{"FontName"},
            "ScrapbookOverlay.FontSize",            new String[]{},

            //
            // Latest
            //
            "Feeds.BackgroundImage.Landscape",      new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
            "Feeds.BackgroundImage.Portrait",       new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
            "Feeds.BackgroundColor",                new String[]{"PrimaryBackgroundColor"},

            "Feeds.Title.TextColor",                new String[]{"Feeds.TextColor"},
            "Feeds.Title.Font",                     new String[]{"FontName"},
            "Feeds.Title.FontSize",                 new String[]{},

            "Feeds.List.TextColor",                 new String[]{"SecondaryColor"},
            "Feeds.List.BackgroundColor",           new String[]{},
            "Feeds.List.SelectionTextColor",        new String[]{"PrimaryColor"},
            "Feeds.List.SelectionBackgroundColor",  new String[]{},
            "Feeds.List.Font",                      new String[]{"BoldFontName"},
            "Feeds.List.FontSize",                  new String[]{},
            "Feeds.List.NumberOfLines",             new String[]{},

            //
            // Splash and Loading Screen
            //
            "Splash.LockOrientation",               new String[]{"LockOrientation"},

            "Loading.ProgressMessage.TextColor",    new String[]{"PrimaryColor"},
            "Loading.ProgressMessage.Font",         new String[]{"FontName"},
            "Loading.ProgressMessage.FontSize",     new String[]{},
            "Loading.ProgressBarColor",             new String[]{"PrimaryButton.BackgroundColor"},

            "Splash.ProgressMessage.TextColor",     new String[]{"Loading.ProgressMessage.TextColor"},
            "Splash.ProgressMessage.Font",          new String[]{"Loading.ProgressMessage.Font"},
            "Splash.ProgressMessage.FontSize",      new String[]{"Loading.ProgressMessage.FontSize"},
            "Splash.ProgressBarColor",              new String[]{"Loading.ProgressBarColor"},

            //
            // Picker
            //
            "Picker.LockOrientation",                               new String[]{"LockOrientation"},
            "Picker.VerticalLayout",                                new String[]{},
            "Picker.BackgroundImage",                               new String[]{"BackgroundImage"},
            "Picker.BackgroundColor",                               new String[]{"PrimaryBackgroundColor"},
            "Picker.IconColor",                                     new String[]{"SecondaryColor"},
            "Picker.Description.TextColor",                         new String[]{"Picker.TextColor"},
            "Picker.Description.Font",                              new String[]{"FontName"},
            "Picker.Description.FontSize",                          new String[]{},

            "Picker.EditionLabel.TextColor",                        new String[]{"Picker.TextColor"},
            "Picker.EditionLabel.Font",                             new String[]{"FontName"},
            "Picker.EditionLabel.FontSize",                         new String[]{},

            // Status Labels
            "Picker.HeroStatusLabel.BackgroundColor",               new String[]{"Picker.EditionStatusLabel.BackgroundColor"},
            "Picker.HeroStatusLabel.TextColor",                     new String[]{"Picker.EditionStatusLabel.TextColor"},

            "Picker.EditionStatusLabel.BackgroundColor",            new String[]{"PrimaryColor"},
            "Picker.EditionStatusLabel.TextColor",                  new String[]{},
            "Picker.EditionStatusLabel.Font",                       new String[]{"BoldFontName"},
            "Picker.EditionStatusLabel.FontSize",                   new String[]{},

            // Actions
            "Picker.ActionButton.BackgroundColor",                  new String[]{"PrimaryButton.BackgroundColor"},
            "Picker.ActionButton.OutlineColor",                     new String[]{"PrimaryButton.OutlineColor"},
            "Picker.ActionButton.TextColor",                        new String[]{"PrimaryButton.TextColor"},
            "Picker.ActionButton.Font",                             new String[]{"PrimaryButton.Font"},

            "Picker.SubscribeButton.BackgroundColor",               new String[]{"SecondaryButton.BackgroundColor"},
            "Picker.SubscribeButton.OutlineColor",                  new String[]{"SecondaryButton.OutlineColor"},
            "Picker.SubscribeButton.TextColor",                     new String[]{"SecondaryButton.TextColor"},
            "Picker.SubscribeButton.Font",                          new String[]{"SecondaryButton.Font"},

            // Search field
            "Picker.GlobalSearch.BackgroundColor",                  new String[]{"Picker.BackgroundColor"},
            "Picker.GlobalSearch.TextColor",                        new String[]{"Picker.TextColor"},
            "Picker.GlobalSearch.Font",                             new String[]{"FontName"},
            "Picker.GlobalSearch.FontSize",                         new String[]{},

            // Signposting Label
            "Picker.NoDocumentsLabel.Font",                         new String[]{"FontName"},
            "Picker.NoDocumentsLabel.FontSize",                     new String[]{},

            // Layout Options
            "Picker.Toolbar.NavigationIcon",                        new String[]{},
            "Picker.Toolbar.Icons",                                 new String[]{},
            "Picker.Toolbar.BackgroundColor",                       new String[]{"Toolbar.BackgroundColor"},
            "Picker.Toolbar.TintColor",                             new String[]{"Toolbar.TintColor"},
            "Picker.Toolbar.TextColor",                             new String[]{"Toolbar.IconColor"},
            "Picker.Toolbar.Font",                                  new String[]{"Toolbar.Font"},
            "Picker.Toolbar.FontSize",                              new String[]{"Toolbar.FontSize"},

            "Picker.Toolbar.ActionSheet.TintColor",                 new String[]{"Toolbar.ActionSheet.TintColor"},

            // Filters
            "Picker.Filters.Toolbar.NavigationIcon",                new String[]{},
            "Picker.Filters.Toolbar.Icons",                         new String[]{},
            "Picker.Filters.Toolbar.BackgroundColor",               new String[]{"Settings.Toolbar.BackgroundColor"},
            "Picker.Filters.Toolbar.TintColor",                     new String[]{"Settings.Toolbar.TintColor"},
            "Picker.Filters.Toolbar.TextColor",                     new String[]{"Settings.Toolbar.TextColor"},
            "Picker.Filters.Toolbar.Font",                          new String[]{"Settings.Toolbar.Font"},
            "Picker.Filters.Toolbar.FontSize",                      new String[]{"Settings.Toolbar.FontSize"},

            "Picker.Filters.Toolbar.ActionSheet.TintColor",         new String[]{"Toolbar.ActionSheet.TintColor"},

            "Picker.Filters.TextColor",                             new String[]{"Settings.Menu.TextColor"},
            "Picker.Filters.BackgroundColor",                       new String[]{"Settings.BackgroundColor"},
            "Picker.Filters.SelectionTextColor",                    new String[]{"Settings.SelectionTextColor"},
            "Picker.Filters.SelectionBackgroundColor",              new String[]{"Settings.SelectionBackgroundColor"},
            "Picker.Filters.Font",                                  new String[]{"BoldFontName"},
            "Picker.Filters.FontSize",                              new String[]{},

            //
            // Document
            //


            "Document.LockOrientation",                             new String[]{"LockOrientation"},
            "Document.BackgroundImage",                             new String[]{"BackgroundImage"},
            "Document.BackgroundColor",                             new String[]{"PrimaryBackgroundColor"},
            "Document.TextColor",                                   new String[]{},
            "Document.Page.BackgroundColor",                        new String[]{},
            "Document.Page.DarkBackgroundColor",                    new String[]{},

            "Document.Toolbar.NavigationIcon",                      new String[]{},
            "Document.Toolbar.Icons",                               new String[]{},
            "Document.Toolbar.BackgroundColor",                     new String[]{"Toolbar.BackgroundColor"},
            "Document.Toolbar.TintColor",                           new String[]{"Toolbar.TintColor"},
            "Document.Toolbar.TextColor",                           new String[]{"Toolbar.TextColor"},
            "Document.Toolbar.Font",                                new String[]{"Toolbar.Font"},
            "Document.Toolbar.FontSize",                            new String[]{"Toolbar.FontSize"},
            "Document.Toolbar.FontSize",                            new String[]{"Toolbar.FontSize"},

            "Document.Toolbar.ActionSheet.TintColor",               new String[]{"Toolbar.ActionSheet.TintColor"},

            // Metadata Labels
            "Document.TitleLabel.TextColor",                        new String[]{"Document.TextColor"},
            "Document.TitleLabel.Font",                             new String[]{"BoldFontName"},
            "Document.TitleLabel.FontSize",                         new String[]{},

            "Document.DateLabel.TextColor",                         new String[]{"Document.TextColor"},
            "Document.DateLabel.Font",                              new String[]{"BoldFontName"},
            "Document.DateLabel.FontSize",                          new String[]{},

            "Document.PageTitleLabel.TextColor",                    new String[]{"Document.TextColor"},
            "Document.PageTitleLabel.Font",                         new String[]{"BoldFontName"},
            "Document.PageTitleLabel.FontSize",                     new String[]{},

            "Document.DescriptionLabel.TextColor",                  new String[]{"Document.TextColor"},
            "Document.DescriptionLabel.Font",                       new String[]{"FontName"},
            "Document.DescriptionLabel.FontSize",                   new String[]{},

            "Document.DownloadSizeLabel.TextColor",                 new String[]{"Document.TextColor", "PrimaryColor"},
            "Document.DownloadSizeLabel.Font",                      new String[]{"FontName"},
            "Document.DownloadSizeLabel.FontSize",                  new String[]{},

            "Document.ScrapbookOverlay.TextColor",                  new String[]{"ScrapbookOverlay.TextColor"},
            "Document.ScrapbookOverlay.Font",                       new String[]{"ScrapbookOverlay.Font"},
            "Document.ScrapbookOverlay.FontSize",                   new String[]{"ScrapbookOverlay.FontSize"},

            //
            // Document -> Action Bar
            //            
            "Document.IconColor",                                   new String[]{"SecondaryColor"},

            //
            // Document -> Search
            //            
            "Document.SearchControl.HighlightColor",                new String[]{"Document.SearchControl.SelectionBackgroundColor"},
            "Document.SearchControl.BackgroundColor",               new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
            "Document.SearchControl.SelectionBackgroundColor",      new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},

            "Document.SearchControl.ShowTitle",                     new String[]{"SearchControl.ShowTitle"},
            "Document.SearchControl.Title.NumberOfLines",           new String[]{"SearchControl.Title.NumberOfLines"},
            "Document.SearchControl.Title.TextColor",               new String[]{"Document.SearchControl.TextColor"},
            "Document.SearchControl.Title.SelectionTextColor",      new String[]{"Document.SearchControl.SelectionTextColor"},

            "Document.SearchControl.NumberOfLines",                 new String[]{"SearchControl.NumberOfLines"},
            "Document.SearchControl.TextColor",                     new String[]{"Document.Popovers.TextColor"},
            "Document.SearchControl.SelectionTextColor",            new String[]{"Document.Popovers.SelectionTextColor"},

            //
            // Document -> Settings
            //            

            //
            // Document -> Settings -> Text Resize
            //
            "Document.TextResize.BackgroundColor",                  new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
            "Document.TextResize.TextColor",                        new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Document.TextResize.SegmentedControl.NormalColor",     new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Document.TextResize.SegmentedControl.SelectionColor",  new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
            "Document.TextResize.Slider.TintColor",                 new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Document.TextResize.Slider.ThumbTintColor",            new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Document.TextResize.Slider.ImageTintColor",            new String[]{"Document.Popovers.TextColor", "PrimaryColor"},

            //
            // Document -> Settings -> Sound Player
            //
            "Document.SoundPlayer.BackgroundColor",                 new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
            "Document.SoundPlayer.ActivePageBackgroundColor",       new String[]{"SecondaryBackgroundColor"},
            "Document.SoundPlayer.SelectionBackgroundColor",        new String[]{"SelectionBackgroundColor"},
            "Document.SoundPlayer.TextColor",                       new String[]{"Document.Popovers.TextColor"},
            "Document.SoundPlayer.ActivePageTextColor",             new String[]{},
            "Document.SoundPlayer.TitleLabel.Font",                 new String[]{"FontName"},
            "Document.SoundPlayer.TitleLabel.TextColor",            new String[]{"Document.SoundPlayer.TextColor"},
            "Document.SoundPlayer.TitleLabel.SelectionTextColor",   new String[]{"Document.Popovers.SelectionTextColor"},
            "Document.SoundPlayer.ArtistLabel.Font",                new String[]{"FontName"},
            "Document.SoundPlayer.ArtistLabel.TextColor",           new String[]{"Document.SoundPlayer.TextColor"},
            "Document.SoundPlayer.ArtistLabel.SelectionTextColor",  new String[]{"Document.Popovers.SelectionTextColor"},
            "Document.SoundPlayer.PlayingAnimationColor",           new String[]{},

            // Buttons
            "Document.ActionButton.BackgroundColor",                new String[]{"PrimaryButton.BackgroundColor"},
            "Document.ActionButton.OutlineColor",                   new String[]{"PrimaryButton.OutlineColor"},
            "Document.ActionButton.TextColor",                      new String[]{"PrimaryButton.TextColor"},
            "Document.ActionButton.Font",                           new String[]{"PrimaryButton.Font"},
            "Document.ActionButton.FontSize",                       new String[]{"PrimaryButton.FontSize"},
            "Document.ActionButton.AllCaps",                        new String[]{"PrimaryButton.AllCaps"},

            "Document.PreviewButton.BackgroundColor",               new String[]{"SecondaryButton.BackgroundColor"},
            "Document.PreviewButton.OutlineColor",                  new String[]{"SecondaryButton.OutlineColor"},
            "Document.PreviewButton.TextColor",                     new String[]{"SecondaryButton.TextColor"},
            "Document.PreviewButton.Font",                          new String[]{"SecondaryButton.Font"},
            "Document.PreviewButton.FontSize",                      new String[]{"SecondaryButton.FontSize"},
            "Document.PreviewButton.AllCaps",                      new String[]{"SecondaryButton.AllCaps"},

            "Document.SubscribeButton.BackgroundColor",             new String[]{"SecondaryButton.BackgroundColor"},
            "Document.SubscribeButton.OutlineColor",                new String[]{"SecondaryButton.OutlineColor"},
            "Document.SubscribeButton.TextColor",                   new String[]{"SecondaryButton.TextColor"},
            "Document.SubscribeButton.Font",                        new String[]{"SecondaryButton.Font"},
            "Document.SubscribeButton.FontSize",                    new String[]{"SecondaryButton.FontSize"},
            "Document.SubscribeButton.AllCaps",                    new String[]{"SecondaryButton.AllCaps"},

            "Document.ArchiveButton.BackgroundColor",               new String[]{"SecondaryButton.BackgroundColor"},
            "Document.ArchiveButton.OutlineColor",                  new String[]{"SecondaryButton.OutlineColor"},
            "Document.ArchiveButton.TextColor",                     new String[]{"SecondaryButton.TextColor"},
            "Document.ArchiveButton.Font",                          new String[]{"SecondaryButton.Font"},
            "Document.ArchiveButton.FontSize",                      new String[]{"SecondaryButton.FontSize"},
            "Document.ArchiveButton.AllCaps",                      new String[]{"SecondaryButton.AllCaps"},

            "Document.CancelButton.BackgroundColor",                new String[]{"SecondaryButton.BackgroundColor"},
            "Document.CancelButton.OutlineColor",                   new String[]{"SecondaryButton.OutlineColor"},
            "Document.CancelButton.TextColor",                      new String[]{"SecondaryButton.TextColor"},
            "Document.CancelButton.Font",                           new String[]{"SecondaryButton.Font"},
            "Document.CancelButton.FontSize",                       new String[]{"SecondaryButton.FontSize"},
            "Document.CancelButton.AllCaps",                       new String[]{"SecondaryButton.AllCaps"},

            "Document.LoginButton.BackgroundColor",                 new String[]{"SecondaryButton.BackgroundColor"},
            "Document.LoginButton.OutlineColor",                    new String[]{"SecondaryButton.OutlineColor"},
            "Document.LoginButton.TextColor",                       new String[]{"SecondaryButton.TextColor"},
            "Document.LoginButton.Font",                            new String[]{"SecondaryButton.Font"},
            "Document.LoginButton.FontSize",                        new String[]{"SecondaryButton.FontSize"},
            "Document.LoginButton.AllCaps",                        new String[]{"SecondaryButton.AllCaps"},

            //
            // Scrapbook 
            //
            "Scrapbook.LockOrientation",                            new String[]{"LockOrientation"},
            "Scrapbook.BackgroundImage",                            new String[]{"Document.BackgroundImage"},
            "Scrapbook.BackgroundColor",                            new String[]{"Document.BackgroundColor"},
            "Scrapbook.Page.BackgroundColor",                       new String[]{"Document.Page.BackgroundColor"},
            "Scrapbook.Page.DarkBackgroundColor",                   new String[]{"Document.Page.DarkBackgroundColor"},
            "Scrapbook.TextColor",                                  new String[]{},

            // Nav Bar
            "Scrapbook.Toolbar.NavigationIcon",                     new String[]{"Document.Toolbar.NavigationIcon"},
            "Scrapbook.Toolbar.Icons",                              new String[]{"Document.Toolbar.Icons"},

            "Scrapbook.Toolbar.BackgroundColor",                    new String[]{"Toolbar.BackgroundColor"},
            "Scrapbook.Toolbar.TintColor",                          new String[]{"Toolbar.TintColor"},
            "Scrapbook.Toolbar.TextColor",                          new String[]{"Toolbar.TextColor"},
            "Scrapbook.Toolbar.Font",                               new String[]{"Toolbar.Font"},
            "Scrapbook.Toolbar.FontSize",                           new String[]{"Toolbar.FontSize"},
            "Scrapbook.Toolbar.ActionSheet.TintColor",              new String[]{"Toolbar.ActionSheet.TintColor"},

            // Metadata Labels
            "Scrapbook.TitleLabel.TextColor",                       new String[]{"Scrapbook.TextColor", "Document.TitleLabel.TextColor"},
            "Scrapbook.TitleLabel.Font",                            new String[]{"BoldFontName"},
            "Scrapbook.TitleLabel.FontSize",                        new String[]{},

            "Scrapbook.DateLabel.TextColor",                        new String[]{"Scrapbook.TextColor", "Document.DateLabel.TextColor"},
            "Scrapbook.DateLabel.Font",                             new String[]{"Document.DateLabel.Font"},
            "Scrapbook.DateLabel.FontSize",                         new String[]{"Document.DateLabel.FontSize"},

            "Scrapbook.PageTitleLabel.TextColor",                   new String[]{"Scrapbook.TextColor", "Document.PageTitleLabel.TextColor"},
            "Scrapbook.PageTitleLabel.Font",                        new String[]{"Document.PageTitleLabel.Font"},
            "Scrapbook.PageTitleLabel.FontSize",                    new String[]{"Document.PageTitleLabel.FontSize"},

            "Scrapbook.DescriptionLabel.TextColor",                 new String[]{"Scrapbook.TextColor", "Document.DescriptionLabel.TextColor"},
            "Scrapbook.DescriptionLabel.Font",                      new String[]{"Document.DescriptionLabel.Font"},
            "Scrapbook.DescriptionLabel.FontSize",                  new String[]{"Document.DescriptionLabel.FontSize"},

            //
            // Scrapbook -> Action Bar
            //
            "Scrapbook.IconColor",                                  new String[]{"Document.IconColor"},

            //
            // Scrapbook -> Settings -> Text Resize
            //
            "Scrapbook.TextResize.BackgroundColor",                 new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
            "Scrapbook.TextResize.TextColor",                       new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Scrapbook.TextResize.SegmentedControl.NormalColor",    new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Scrapbook.TextResize.SegmentedControl.SelectionColor", new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
            "Scrapbook.TextResize.Slider.TintColor",                new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Scrapbook.TextResize.Slider.ThumbTintColor",           new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
            "Scrapbook.TextResize.Slider.ImageTintColor",           new String[]{"Document.Popovers.TextColor", "PrimaryColor"},

            //
            // Scrapbook -> Search
            //            
            "Scrapbook.SearchControl.HighlightColor",               new String[]{"Scrapbook.SearchControl.SelectionBackgroundColor"},
            "Scrapbook.SearchControl.BackgroundColor",              new String[]{"Scrapbook.Popovers.BackgroundColor", "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
            "Scrapbook.SearchControl.SelectionBackgroundColor",     new String[]{"Scrapbook.Popovers.SelectionBackgroundColor", "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
            "Scrapbook.SearchControl.ShowTitle",                    new String[]{"SearchControl.ShowTitle"},

            "Scrapbook.SearchControl.Title.NumberOfLines",          new String[]{"SearchControl.Title.NumberOfLines"},
            "Scrapbook.SearchControl.Title.TextColor",              new String[]{"Scrapbook.SearchControl.TextColor"},
            "Scrapbook.SearchControl.Title.SelectionTextColor",     new String[]{"Scrapbook.SearchControl.SelectionTextColor"},

            "Scrapbook.SearchControl.NumberOfLines",                new String[]{"SearchControl.NumberOfLines"},
            "Scrapbook.SearchControl.TextColor",                    new String[]{"Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor"},
            "Scrapbook.SearchControl.SelectionTextColor",           new String[]{"Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor"},

            "Scrapbook.SearchControl.ShowTitle",                    new String[]{},

            //
            //  TableOfContents
            //

            "TableOfContents.BackgroundColor",                      new String[]{"SecondaryBackgroundColor"},
            "TableOfContents.BorderColor",                          new String[]{"SecondaryBackgroundColor"},
            "TableOfContents.BorderWidth",                          new String[]{},
            "TableOfContents.ShowSectionHeaders",                   new String[]{},
            "TableOfContents.ShowHero",                             new String[]{},
            "TableOfContents.Article.BackgroundColor",              new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Section.BackgroundColor",              new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Banner.Text.BackgroundColor",          new String[]{"TableOfContents.Banner.BackgroundColor", "TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Banner.Text.TextColor",                new String[]{"TableOfContents.Banner.TextColor", "TableOfContents.Section.TextColor"},
            "TableOfContents.Banner.Text.Font",                     new String[]{"TableOfContents.Banner.Font", "TableOfContents.Section.Font"},
            "TableOfContents.Banner.Text.FontSize",                 new String[]{"TableOfContents.Banner.FontSize", "TableOfContents.Section.FontSize"},

            "TableOfContents.Article.TextColor",                    new String[]{"TableOfContents.TextColor"},
            "TableOfContents.Section.TextColor",                    new String[]{"TableOfContents.TextColor"},
            "TableOfContents.ArticleRow.BackgroundColor",           new String[]{"TableOfContents.BackgroundColor"},
            "TableOfContents.Article.Font",                         new String[]{"FontName"},
            "TableOfContents.Article.FontSize",                     new String[]{},
            "TableOfContents.Article.NumberOfLines",                new String[]{},

            "TableOfContents.Article.DisplayProperty.TextColor",    new String[]{"TableOfContents.Article.TextColor"},
            "TableOfContents.Article.DisplayProperty.Font",         new String[]{"TableOfContents.Article.Font"},
            "TableOfContents.Article.DisplayProperty.FontSize",     new String[]{"TableOfContents.Article.FontSize"},

            "TableOfContents.Section.Font",                         new String[]{"BoldFontName"},
            "TableOfContents.Section.FontSize",                     new String[]{},
            "TableOfContents.SelectionBackgroundColor",             new String[]{"SelectionBackgroundColor"},
            "TableOfContents.SelectionTextColor",                   new String[]{"SelectionTextColor"},

            "TableOfContents.Header.BackgroundColor",               new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Header.TextColor",                     new String[]{"TableOfContents.TextColor"},
            "TableOfContents.Header.Font",                          new String[]{"BoldFontName"},
            "TableOfContents.Header.FontSize",                      new String[]{},


            //  Timeline
            "TableOfContents.Timeline.ShowHero",                    new String[]{"TableOfContents.ShowHero"},
            "TableOfContents.Timeline.ShowSectionHeaders",          new String[]{"TableOfContents.ShowSectionHeaders"},
            "TableOfContents.Timeline.BackgroundColor",             new String[]{"TableOfContents.BackgroundColor"},
            "TableOfContents.Timeline.BorderWidth",                 new String[]{"TableOfContents.BorderWidth"},
            "TableOfContents.Timeline.BorderColor",                 new String[]{"TableOfContents.BorderColor"},
            "TableOfContents.Timeline.Spacing",                     new String[]{"TableOfContents.Spacing"},

            "TableOfContents.Timeline.Section.Font",                new String[]{"TableOfContents.Section.Font"},
            "TableOfContents.Timeline.Section.FontSize",            new String[]{"TableOfContents.Section.FontSize"},
            "TableOfContents.Timeline.Section.TextColor",           new String[]{"TableOfContents.Section.TextColor"},
            "TableOfContents.Timeline.Section.BackgroundColor",     new String[]{"TableOfContents.Section.BackgroundColor"},

            "TableOfContents.Timeline.Article.Font",                new String[]{"TableOfContents.Article.Font"},
            "TableOfContents.Timeline.Article.FontSize",            new String[]{"TableOfContents.Article.FontSize"},
            "TableOfContents.Timeline.Article.TextColor",           new String[]{"TableOfContents.Article.TextColor"},
            "TableOfContents.Timeline.Article.BackgroundColor",     new String[]{"TableOfContents.Article.BackgroundColor"},

            "TableOfContents.Timeline.Timestamp.Font",              new String[]{"TableOfContents.Section.Font"},
            "TableOfContents.Timeline.Timestamp.FontSize",          new String[]{"TableOfContents.Section.FontSize"},
            "TableOfContents.Timeline.Timestamp.TextColor",         new String[]{"TableOfContents.Section.TextColor"},
            "TableOfContents.Timeline.Timestamp.BackgroundColor",   new String[]{"TableOfContents.Section.BackgroundColor"},

            "TableOfContents.Timeline.Selection.BackgroundColor",   new String[]{"TableOfContents.Selection.BackgroundColor"},
            "TableOfContents.Timeline.Selection.TextColor",         new String[]{"TableOfContents.Selection.TextColor"},
            "TableOfContents.Timeline.Selection.BorderColor",       new String[]{"TableOfContents.Selection.BorderColor"},

            //
            //  PullToRefresh
            //
            "TableOfContents.PullToRefresh.Label.TextColor",                        new String[]{"PrimaryBackgroundColor"},
            "TableOfContents.PullToRefresh.Label.Font",                             new String[]{"TableOfContents.Header.Font"},

            "TableOfContents.PullToRefresh.BackgroundColor",                        new String[]{"PrimaryColor"},
            "TableOfContents.PullToRefresh.Arrow",                                  new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},

            "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor",          new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
            "TableOfContents.PullToRefresh.Label.PullToRefresh.Font",               new String[]{"TableOfContents.PullToRefresh.Label.Font"},

            "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh",          new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
            "TableOfContents.PullToRefresh.Arrow.PullToRefresh",                    new String[]{"TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow"},

            "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor",       new String[]{"PrimaryColor"},
            "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.Font",            new String[]{"TableOfContents.PullToRefresh.Label.Font"},

            "TableOfContents.PullToRefresh.BackgroundColor.ReleaseToRefresh",       new String[]{"PrimaryBackgroundColor"},
            "TableOfContents.PullToRefresh.ReleaseToRefresh.Arrow",                 new String[]{"TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow"},

            "TableOfContents.PullToRefresh.Label.Refreshing.TextColor",             new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
            "TableOfContents.PullToRefresh.Label.Refreshing.Font",                  new String[]{"TableOfContents.PullToRefresh.Label.Font"},

            "TableOfContents.PullToRefresh.BackgroundColor.Refreshing",             new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
            "TableOfContents.PullToRefresh.Refreshing.Arrow",                       new String[]{"TableOfContents.PullToRefresh.Label.Refreshing.TextColor", "TableOfContents.PullToRefresh.Arrow"},

            //
            // Latest News
            //
            "TableOfContents.LatestNews.Heading.Font",              new String[]{"BoldFontName"},
            "TableOfContents.LatestNews.Article.Font",              new String[]{"FontName"},
            "TableOfContents.LatestNews.Heading.TextColor",         new String[]{"TableOfContents.LatestNews.TextColor"},
            "TableOfContents.LatestNews.Article.TextColor",         new String[]{"TableOfContents.LatestNews.TextColor"},

            //
            // NavBar
            //
            "TableOfContents.Toolbar.NavigationIcon",               new String[]{},
            "TableOfContents.Toolbar.Icons",                        new String[]{},
            "TableOfContents.Toolbar.BackgroundColor",              new String[]{"Document.Toolbar.BackgroundColor"},
            "TableOfContents.Toolbar.TextColor",                    new String[]{"Document.Toolbar.TextColor"},
            "TableOfContents.Toolbar.TintColor",                    new String[]{"Document.Toolbar.TintColor"},
            "TableOfContents.Toolbar.Font",                         new String[]{"Document.Toolbar.Font"},
            "TableOfContents.Toolbar.FontSize",                     new String[]{"Document.Toolbar.FontSize"},

            "TableOfContents.Toolbar.ActionSheet.TintColor",        new String[]{"Toolbar.ActionSheet.TintColor"},

            //
            // Account list
            //
            "Account.Menu.Subtitle.TextColor",                      new String[]{"Settings.Menu.Subtitle.TextColor"},
            "Account.Menu.Subtitle.Font",                           new String[]{"Settings.Menu.Subtitle.Font"},
            "Account.Menu.Subtitle.FontSize",                       new String[]{"Settings.Menu.Subtitle.FontSize"},

            //
            // Settings
            //
            "Settings.LockOrientation",                             new String[]{"LockOrientation"},
            "Settings.BackgroundColor",                             new String[]{"SecondaryBackgroundColor"},
            "Settings.TextColor",                                   new String[]{},

            //
            // Settings -> Menu
            //
            "Settings.Font",                                        new String[]{"FontName"},
            "Settings.FontSize",                                    new String[]{},

            "Settings.Menu.TextColor",                              new String[]{},
            "Settings.Menu.Font",                                   new String[]{"BoldFontName"},
            "Settings.Menu.FontSize",                               new String[]{},

            "Settings.Menu.Subtitle.TextColor",                     new String[]{"Settings.Menu.TextColor"},
            "Settings.Menu.Subtitle.Font",                          new String[]{"Settings.Menu.Font"},
            "Settings.Menu.Subtitle.FontSize",                      new String[]{"Settings.Menu.FontSize"},

            "Settings.SelectionBackgroundColor",                    new String[]{"SelectionBackgroundColor"},
            "Settings.SelectionTextColor",                          new String[]{"SelectionTextColor"},

            "Settings.Title.TextColor",                             new String[]{"Settings.TextColor"},
            "Settings.Title.Font",                                  new String[]{"BoldFontName"},
            "Settings.Title.FontSize",                              new String[]{},

            "Settings.Header.TextColor",                            new String[]{"Settings.TextColor"},
            "Settings.Header.Font",                                 new String[]{"FontName"},
            "Settings.Header.FontSize",                             new String[]{},

            "Settings.LinkTextColor",                               new String[]{"Settings.Title.TextColor"},


            "Settings.SegmentedControl.NormalColor",                new String[]{"Settings.TextColor"},
            "Settings.SegmentedControl.SelectionColor",             new String[]{"PrimaryColor"},

            "Settings.TextField.Font",                              new String[]{"FontName"},
            "Settings.TextField.FontSize",                          new String[]{},

            "Settings.IconColor",                                   new String[]{"SecondaryColor"},

            "Settings.Switch.TintColor",                            new String[]{"PrimaryColor"},
            "Settings.Switch.OnTintColor",                          new String[]{"PrimaryColor"},
            "Settings.Switch.ThumbTintColor",                       new String[]{},

            "Settings.Slider.ImageTintColor",                       new String[]{"Settings.TextColor"},
            "Settings.Slider.TintColor",                            new String[]{},
            "Settings.Slider.ThumbTintColor",                       new String[]{},

            "Settings.Toolbar.NavigationIcon",                      new String[]{},
            "Settings.Toolbar.Icons",                               new String[]{},
            "Settings.Toolbar.BackgroundColor",                     new String[]{"Settings.BackgroundColor"},
            "Settings.Toolbar.TintColor",                           new String[]{"Settings.IconColor"},
            "Settings.Toolbar.TextColor",                           new String[]{"Settings.Title.TextColor"},
            "Settings.Toolbar.Font",                                new String[]{"Settings.Font"},
            "Settings.Toolbar.FontSize",                            new String[]{"Settings.FontSize"},

            "Settings.Toolbar.ActionSheet.TintColor",               new String[]{"Toolbar.ActionSheet.TintColor"},

            "Settings.Details.Toolbar.NavigationIcon",              new String[]{"Settings.Toolbar.NavigationIcon"},
            "Settings.Details.Toolbar.Icons",                       new String[]{"Settings.Toolbar.Icons"},
            "Settings.Details.Toolbar.BackgroundColor",             new String[]{"Settings.Toolbar.BackgroundColor"},
            "Settings.Details.Toolbar.TintColor",                   new String[]{"Settings.Toolbar.TintColor"},
            "Settings.Details.Toolbar.TextColor",                   new String[]{"Settings.Toolbar.TextColor"},
            "Settings.Details.Toolbar.Font",                        new String[]{"Settings.Toolbar.Font"},
            "Settings.Details.Toolbar.FontSize",                    new String[]{"Settings.Toolbar.FontSize"},

            "Settings.Details.Toolbar.ActionSheet.TintColor",       new String[]{"Toolbar.ActionSheet.TintColor"},

            //
            // Settings -> Detail
            //

            // Buttons
            "Settings.RestoreButton.BackgroundColor",               new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.RestoreButton.OutlineColor",                  new String[]{"PrimaryButton.OutlineColor"},
            "Settings.RestoreButton.TextColor",                     new String[]{"PrimaryButton.TextColor"},
            "Settings.RestoreButton.Font",                          new String[]{"PrimaryButton.Font"},
            "Settings.RestoreButton.FontSize",                      new String[]{"PrimaryButton.FontSize"},

            "Settings.SubscribeButton.BackgroundColor",             new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.SubscribeButton.OutlineColor",                new String[]{"PrimaryButton.OutlineColor"},
            "Settings.SubscribeButton.TextColor",                   new String[]{"PrimaryButton.TextColor"},
            "Settings.SubscribeButton.Font",                        new String[]{"PrimaryButton.Font"},
            "Settings.SubscribeButton.FontSize",                    new String[]{"PrimaryButton.FontSize"},
            "Settings.SubscribeButton.AllCaps",                     new String[]{"PrimaryButton.AllCaps"},

            "Settings.LoginButton.BackgroundColor",                 new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.LoginButton.OutlineColor",                    new String[]{"PrimaryButton.OutlineColor"},
            "Settings.LoginButton.TextColor",                       new String[]{"PrimaryButton.TextColor"},
            "Settings.LoginButton.Font",                            new String[]{"PrimaryButton.Font"},
            "Settings.LoginButton.FontSize",                        new String[]{"PrimaryButton.FontSize"},
            "Settings.LoginButton.AllCaps",                         new String[]{"PrimaryButton.AllCaps"},

            "Settings.ResetButton.BackgroundColor",                 new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.ResetButton.OutlineColor",                    new String[]{"PrimaryButton.OutlineColor"},
            "Settings.ResetButton.TextColor",                       new String[]{"PrimaryButton.TextColor"},
            "Settings.ResetButton.Font",                            new String[]{"PrimaryButton.Font"},
            "Settings.ResetButton.FontSize",                        new String[]{"PrimaryButton.FontSize"},
            "Settings.ResetButton.AllCaps",                         new String[]{"PrimaryButton.AllCaps"},

            "Settings.AutoArchiveButton.BackgroundColor",           new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.AutoArchiveButton.OutlineColor",              new String[]{"PrimaryButton.OutlineColor"},
            "Settings.AutoArchiveButton.TextColor",                 new String[]{"PrimaryButton.TextColor"},
            "Settings.AutoArchiveButton.Font",                      new String[]{"PrimaryButton.Font"},
            "Settings.AutoArchiveButton.FontSize",                  new String[]{"PrimaryButton.FontSize"},
            "Settings.AutoArchiveButton.AllCaps",                   new String[]{"PrimaryButton.AllCaps"},

            "Settings.RateButton.BackgroundColor",                  new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.RateButton.OutlineColor",                     new String[]{"PrimaryButton.OutlineColor"},
            "Settings.RateButton.TextColor",                        new String[]{"PrimaryButton.TextColor"},
            "Settings.RateButton.Font",                             new String[]{"PrimaryButton.Font"},
            "Settings.RateButton.FontSize",                         new String[]{"PrimaryButton.FontSize"},
            "Settings.RateButton.AllCaps",                          new String[]{"PrimaryButton.AllCaps"},

            "Settings.FeedbackButton.BackgroundColor",              new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.FeedbackButton.OutlineColor",                 new String[]{"PrimaryButton.OutlineColor"},
            "Settings.FeedbackButton.TextColor",                    new String[]{"PrimaryButton.TextColor"},
            "Settings.FeedbackButton.Font",                         new String[]{"PrimaryButton.Font"},
            "Settings.FeedbackButton.FontSize",                     new String[]{"PrimaryButton.FontSize"},
            "Settings.FeedbackButton.AllCaps",                      new String[]{"PrimaryButton.AllCaps"},

            "Settings.SlideshowButton.BackgroundColor",             new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.SlideshowButton.OutlineColor",                new String[]{"PrimaryButton.OutlineColor"},
            "Settings.SlideshowButton.TextColor",                   new String[]{"PrimaryButton.TextColor"},
            "Settings.SlideshowButton.Font",                        new String[]{"PrimaryButton.Font"},
            "Settings.SlideshowButton.FontSize",                    new String[]{"PrimaryButton.FontSize"},
            "Settings.SlideshowButton.AllCaps",                     new String[]{"PrimaryButton.AllCaps"},

            //
            // Paywall
            //
            "Paywall.BackgroundColor",                              new String[]{"PrimaryBackgroundColor"},

            "Paywall.Header.BackgroundColor",                       new String[]{"TableOfContents.Header.BackgroundColor"},
            "Paywall.Header.TextColor",                             new String[]{"TableOfContents.Header.TextColor"},
            "Paywall.Header.Font",                                  new String[]{"TableOfContents.Header.Font"},
            "Paywall.Message.TextColor",                            new String[]{"TableOfContents.Header.TextColor"},
            "Paywall.Message.Font",                                 new String[]{"TableOfContents.Header.Font"},

            "Paywall.Description.BackgroundColor",                  new String[]{},

            "Paywall.ArticleTitle.TextColor",                       new String[]{"TableOfContents.ArticleTitle.TextColor"},
            "Paywall.ArticleTitle.Font",                            new String[]{"TableOfContents.ArticleTitle.Font"},

            "Paywall.Authors.TextColor",                            new String[]{"TableOfContents.ArticleTitle.TextColor"},
            "Paywall.Authors.Font",                                 new String[]{"TableOfContents.ArticleTitle.Font"},

            "Paywall.Summary.TextColor",                            new String[]{"TableOfContents.ArticleTitle.TextColor"},
            "Paywall.Summary.Font",                                 new String[]{"TableOfContents.ArticleTitle.Font"},

            "Paywall.ActionButton.BackgroundColor",                 new String[]{"Document.ActionButton.BackgroundColor"},
            "Paywall.ActionButton.OutlineColor",                    new String[]{"Document.ActionButton.OutlineColor"},
            "Paywall.ActionButton.TextColor",                       new String[]{"Document.ActionButton.TextColor"},
            "Paywall.ActionButton.Font",                            new String[]{"Document.ActionButton.Font"},
            "Paywall.ActionButton.FontSize",                        new String[]{"Document.ActionButton.FontSize"},
            "Paywall.ActionButton.AllCaps",                        new String[]{"Document.ActionButton.AllCaps"},

            //
            //  Product details
            //
            "Document.Products.Title.TextColor",                    new String[]{},
            "Document.Products.Title.Font",                         new String[]{"FontName"},
            "Document.Products.Title.FontSize",                     new String[]{},

            "Document.Products.Subtitle.TextColor",                 new String[]{},
            "Document.Products.Subtitle.Font",                      new String[]{"FontName"},
            "Document.Products.Subtitle.FontSize",                  new String[]{},

            "Document.Products.Price.TextColor",                    new String[]{},
            "Document.Products.Price.Font",                         new String[]{"BoldFontName"},
            "Document.Products.Price.FontSize",                     new String[]{},

            "Document.Products.Description.TextColor",              new String[]{},
            "Document.Products.Description.Font",                   new String[]{"FontName"},
            "Document.Products.Description.FontSize",               new String[]{},

            "Document.Products.BackgroundColor",                    new String[]{},
            "Document.Products.InformationBackgroundColor",         new String[]{},

            "Document.Products.Toolbar.BackgroundColor",            new String[]{"Toolbar.BackgroundColor"},
            "Document.Products.Toolbar.TintColor",                  new String[]{"Toolbar.TintColor"},
            "Document.Products.NavigationTintColor",                new String[]{},
            "Document.Products.NavigationBackgroundColor",          new String[]{},

            "Document.Products.IconColor",                          new String[]{},
            "Document.Products.IconBackgroundColor",                new String[]{},

            "Document.Products.Gallery.BackgroundColor",            new String[]{},
            "Document.Products.Gallery.SelectedColor",              new String[]{},

            "Document.Products.BorderColor",                        new String[]{},
            "Document.Products.BorderWidth",                        new String[]{},

            "Document.Products.Overlay.TextColor",                  new String[]{"ScrapbookOverlay.TextColor"},
            "Document.Products.Overlay.Font",                       new String[]{"ScrapbookOverlay.Font"},
            "Document.Products.Overlay.FontSize",                   new String[]{"ScrapbookOverlay.FontSize"},

            //
            //  Full screen image view
            //
            "ImageViewer.BackgroundColor",                          new String[]{},

            "ImageViewer.Caption.ShouldOverlayImage",               new String[]{},
            "ImageViewer.Caption.Show",                             new String[]{},
            "ImageViewer.Caption.NumberOfLines",                    new String[]{},
            "ImageViewer.Caption.BackgroundColor",                  new String[]{},
            "ImageViewer.Caption.TextColor",                        new String[]{},
            "ImageViewer.Caption.Font",                             new String[]{},
            "ImageViewer.Caption.FontSize",                         new String[]{},

            "ImageViewer.Copyright.Show",                           new String[]{},
            "ImageViewer.Copyright.BackgroundColor",                new String[]{},
            "ImageViewer.Copyright.TextColor",                      new String[]{},
            "ImageViewer.Copyright.Font",                           new String[]{},
            "ImageViewer.Copyright.FontSize",                       new String[]{},


            "ImageViewer.Position.Show",                            new String[]{},

            //
            //  Wishlist
            //

            "Wishlist.Toolbar.BackgroundColor",                     new String[]{"Document.Toolbar.BackgroundColor"},
            "Wishlist.Toolbar.TextColor",                           new String[]{"Document.Toolbar.TextColor"},
            "Wishlist.Toolbar.TintColor",                           new String[]{"Document.Toolbar.TintColor"},
            "Wishlist.Toolbar.Font",                                new String[]{"Document.Toolbar.Font"},
            "Wishlist.Toolbar.FontSize",                            new String[]{"Document.Toolbar.FontSize"},

            "Wishlist.Toolbar.ActionSheet.TintColor",               new String[]{"Toolbar.ActionSheet.TintColor"},

            "Wishlist.Products.Title.TextColor",                    new String[]{"Document.Products.Title.TextColor"},
            "Wishlist.Products.Title.Font",                         new String[]{"Document.Products.Title.Font"},
            "Wishlist.Products.Title.FontSize",                     new String[]{"Document.Products.Title.FontSize"},

            "Wishlist.Products.Subtitle.TextColor",                 new String[]{"Document.Products.Subtitle.TextColor"},
            "Wishlist.Products.Subtitle.Font",                      new String[]{"Document.Products.Subtitle.Font"},
            "Wishlist.Products.Subtitle.FontSize",                  new String[]{"Document.Products.Subtitle.FontSize"},

            "Wishlist.Products.Price.TextColor",                    new String[]{"Document.Products.Price.TextColor"},
            "Wishlist.Products.Price.Font",                         new String[]{"Document.Products.Price.Font"},
            "Wishlist.Products.Price.FontSize",                     new String[]{"Document.Products.Price.FontSize"},

            "Wishlist.Products.Description.TextColor",              new String[]{"Document.Products.Description.TextColor"},
            "Wishlist.Products.Description.Font",                   new String[]{"Document.Products.Description.Font"},
            "Wishlist.Products.Description.FontSize",               new String[]{"Document.Products.Description.FontSize"},

            "Wishlist.Products.BackgroundColor",                    new String[]{"Document.Products.BackgroundColor"},
            "Wishlist.Products.InformationBackgroundColor",         new String[]{"Document.Products.InformationBackgroundColor"},

            "Wishlist.Products.Toolbar.BackgroundColor",            new String[]{"Document.Products.Toolbar.BackgroundColor"},
            "Wishlist.Products.Toolbar.TintColor",                  new String[]{"Document.Products.Toolbar.TintColor"},
            "Wishlist.Products.NavigationTintColor",                new String[]{"Document.Products.NavigationTintColor"},
            "Wishlist.Products.NavigationBackgroundColor",          new String[]{"Document.Products.NavigationBackgroundColor"},

            "Wishlist.Products.IconColor",                          new String[]{"Document.Products.IconColor"},
            "Wishlist.Products.IconBackgroundColor",                new String[]{"Document.Products.IconBackgroundColor"},

            "Wishlist.Products.Gallery.BackgroundColor",            new String[]{},
            "Wishlist.Products.Gallery.SelectedColor",              new String[]{},

            "Wishlist.Products.BorderColor",                        new String[]{},
            "Wishlist.Products.BorderWidth",                        new String[]{},

            "Wishlist.Products.Overlay.TextColor",                  new String[]{"Document.Products.Overlay.TextColor"},
            "Wishlist.Products.Overlay.Font",                       new String[]{"Document.Products.Overlay.Font"},
            "Wishlist.Products.Overlay.FontSize",                   new String[]{"Document.Products.Overlay.FontSize"},

            //
            // List View Specific Settings for Wishlist
            //
            "Wishlist.Products.List.Title.TextColor",               new String[]{"Wishlist.Products.Title.TextColor"},
            "Wishlist.Products.List.Title.Font",                    new String[]{"Wishlist.Products.Title.Font"},
            "Wishlist.Products.List.Title.FontSize",                new String[]{"Wishlist.Products.Title.FontSize"},

            "Wishlist.Products.List.Subtitle.TextColor",            new String[]{"Wishlist.Products.Subtitle.TextColor"},
            "Wishlist.Products.List.Subtitle.Font",                 new String[]{"Wishlist.Products.Subtitle.Font"},
            "Wishlist.Products.List.Subtitle.FontSize",             new String[]{"Wishlist.Products.Subtitle.FontSize"},

            "Wishlist.Products.List.Price.TextColor",               new String[]{"Wishlist.Products.Price.TextColor"},
            "Wishlist.Products.List.Price.Font",                    new String[]{"Wishlist.Products.Price.Font"},
            "Wishlist.Products.List.Price.FontSize",                new String[]{"Wishlist.Products.Price.FontSize"},

            "Wishlist.Products.List.Description.TextColor",         new String[]{"Wishlist.Products.Description.TextColor"},
            "Wishlist.Products.List.Description.Font",              new String[]{"Wishlist.Products.Description.Font"},
            "Wishlist.Products.List.Description.FontSize",          new String[]{"Wishlist.Products.Description.FontSize"},

            "Wishlist.Products.List.IconColor",                     new String[]{"Wishlist.Products.IconColor"},
            "Wishlist.Products.List.BackgroundColor",               new String[]{"Wishlist.Products.InformationBackgroundColor"},


            "Wishlist.Products.List.Overlay.TextColor",             new String[]{"Wishlist.Products.Overlay.TextColor"},
            "Wishlist.Products.List.Overlay.Font",                  new String[]{"Wishlist.Products.Overlay.Font"},
            "Wishlist.Products.List.Overlay.FontSize",              new String[]{"Wishlist.Products.Overlay.FontSize"},

            // Toolbar in list mode uses the Products Information background, and products Navigation Tint
            "Wishlist.Products.List.Toolbar.BackgroundColor",       new String[]{"Wishlist.Products.InformationBackgroundColor"},
            "Wishlist.Products.List.Toolbar.TintColor",             new String[]{"Document.Products.NavigationColor"},
            "Wishlist.Products.List.Toolbar.ShowShareListButton",   new String[]{},

            //
            // User Details
            //
            "UserDetails.BackgroundColor",                          new String[]{"SecondaryBackgroundColor"},

            "UserDetails.TextColor",                                new String[]{},
            "UserDetails.HintTextColor",                            new String[]{},
            "UserDetails.Font",                                     new String[]{"FontName"},
            "UserDetails.FontSize",                                 new String[]{},

            "UserDetails.Header.TextColor",                         new String[]{"UserDetails.TextColor"},
            "UserDetails.Header.BackgroundColor",                   new String[]{"Toolbar.BackgroundColor"},
            "UserDetails.Header.Font",                              new String[]{"BoldFontName"},
            "UserDetails.Header.FontSize",                          new String[]{"UserDetails.FontSize"},

            "UserDetails.Copy.TextColor",                           new String[]{"UserDetails.TextColor"},
            "UserDetails.Copy.Font",                                new String[]{"UserDetails.Font"},
            "UserDetails.Copy.FontSize",                            new String[]{"UserDetails.FontSize"},

            "UserDetails.Fields.BackgroundColor",                   new String[]{},
            "UserDetails.Fields.TextColor",                         new String[]{"UserDetails.TextColor"},
            "UserDetails.Fields.HintTextColor",                     new String[]{"UserDetails.HintTextColor"},
            "UserDetails.Fields.TextErrorColor",                    new String[]{"PrimaryColor"},
            "UserDetails.Fields.Font",                              new String[]{"UserDetails.Font"},
            "UserDetails.Fields.FontSize",                          new String[]{"UserDetails.FontSize"},

            "UserDetails.HelpTitle.TextColor",                      new String[]{"UserDetails.TextColor"},
            "UserDetails.HelpTitle.Font",                           new String[]{"UserDetails.Font"},
            "UserDetails.HelpTitle.FontSize",                       new String[]{"UserDetails.FontSize"},

            "UserDetails.Help.TextColor",                           new String[]{"UserDetails.TextColor"},
            "UserDetails.Help.Font",                                new String[]{"UserDetails.Font"},
            "UserDetails.Help.FontSize",                            new String[]{"UserDetails.FontSize"},

            "UserDetails.SubmitButton.BackgroundColor",             new String[]{"PrimaryButton.BackgroundColor"},
            "UserDetails.SubmitButton.OutlineColor",                new String[]{"PrimaryButton.OutlineColor"},
            "UserDetails.SubmitButton.TextColor",                   new String[]{"PrimaryButton.TextColor"},
            "UserDetails.SubmitButton.Font",                        new String[]{"PrimaryButton.Font"},
            "UserDetails.SubmitButton.FontSize",                    new String[]{"PrimaryButton.FontSize"},
            "UserDetails.SubmitButton.AllCaps",                     new String[]{"PrimaryButton.AllCaps"},

            "UserDetails.SkipButton.BackgroundColor",               new String[]{"SecondaryButton.BackgroundColor"},
            "UserDetails.SkipButton.OutlineColor",                  new String[]{"SecondaryButton.OutlineColor"},
            "UserDetails.SkipButton.TextColor",                     new String[]{"SecondaryButton.TextColor"},
            "UserDetails.SkipButton.Font",                          new String[]{"SecondaryButton.Font"},
            "UserDetails.SkipButton.FontSize",                      new String[]{"SecondaryButton.FontSize"},
            "UserDetails.SkipButton.AllCaps",                       new String[]{"SecondaryButton.AllCaps"},

            //
            // Onboarding help messages
            //
            "Help.BackgroundColor",                                 new String[]{},
            "Help.IconColor",                                       new String[]{},
            "Help.Indicator.Icon.Color",                            new String[]{},
            "Help.Indicator.Icon.BorderColor",                      new String[]{},
            "Help.Indicator.SelectedIcon.Color",                    new String[]{},
            "Help.Indicator.SelectedIcon.BorderColor",              new String[]{},

    });

    /**
     * Turns the flat key/fallback array into a dictionary of key to ArrayList of fallback keys;
     * the array must alternate String keys and String[] values and have even length, or the loop
     * reads past the end.
     */
    private static Dictionary DictionaryFromKeysAndObjects(Object[] keyValues) {
        Dictionary dict = new Dictionary();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Wraps the fallback array in a new ArrayList, which is the type entryForKey casts to;
            // an empty array gives an empty list, meaning the key has no fallbacks.
            dict.setObject(new ArrayList(Arrays.asList((String[]) keyValues[i + 1])), (String) keyValues[i]);
        }

        return dict;
    }

    /**
     * Instance accessor for the static fallback table; fallback chains must end without looping
     * back to a key already on the path, since entryForKey keeps no record of visited keys and
     * would recurse without end.
     */
    private Dictionary keysMap() {
        return keysMap;
    }

    //--------------------------------------------------------------------------------
    // Utility methods

    public static GradientDrawable setMaterialBackgroundColor(View view, int bgColor) {
        // Convenience overload with no border; a width of 0 skips the stroke step.
        return setMaterialBackgroundColor(view, bgColor, 0, 0);
    }

    /**
     * Recolors the view's existing shape drawable so its corners, insets and ripple are kept,
     * returning that GradientDrawable for further styling, or null after falling back to a flat
     * background color.
     */
    public static GradientDrawable setMaterialBackgroundColor(View view, int bgColor, int borderWidth, int borderColor) {
        // On API 21 and later a RippleDrawable background is searched for the layer tagged
        // R.id.background; recoloring that layer keeps the ripple effect.
        if (Build.VERSION.SDK_INT >= 21 && view.getBackground() instanceof RippleDrawable) {
            // findDrawableByLayerId returns null when no layer has that id, which fails both
            // instanceof tests and ends in the flat-color fallback.
            Drawable d = ((RippleDrawable)view.getBackground())
                    .findDrawableByLayerId(R.id.background);
            // The layer may be wrapped in an InsetDrawable for padding; unwrapping reaches the
            // shape inside.
            if (d instanceof InsetDrawable)
                d = ((InsetDrawable)d).getDrawable();

            // Only a GradientDrawable can take a fill color and stroke here; any other layer type
            // falls through to setBackgroundColor.
            if (d instanceof GradientDrawable) {
                GradientDrawable shape = (GradientDrawable) d;
                shape.setColor(bgColor);
                // A stroke is added only for a positive width, so the no-border overload leaves
                // any stroke from the layout as it was.
                if (borderWidth > 0) {
                    shape.setStroke(borderWidth, borderColor);
                }
                return shape;
            }
        } else if (view.getBackground() instanceof GradientDrawable) {
            // Plain shape backgrounds, on any API level, are recolored in place the same way.
            GradientDrawable shape = (GradientDrawable)view.getBackground();
            shape.setColor(bgColor);
            if (borderWidth > 0) {
                shape.setStroke(borderWidth, borderColor);
            }
            return shape;
        }

        // Replaces the whole background with a color; any ripple or shape on the view is lost, and
        // callers get null so they skip stroke and corner changes.
        view.setBackgroundColor(bgColor);
        return null;
    }

    /**
     * Returns a new ARGB_8888 bitmap larger by the padding and filled with bgColor, with the
     * source drawn at (left, top); e.g. a 24x24 icon padded 10, 20, 30, 20 becomes 64x64.
     */
    private static Bitmap padBitmap(Bitmap bitmap, int left, int top, int right, int bottom, int bgColor) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + left + right,
                bitmap.getHeight() + top + bottom,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(bgColor);
        canvas.drawBitmap(bitmap, left, top, null);

        return result;
    }

    /**
     * Pads an image resource into a new BitmapDrawable; the resource must decode to a
     * BitmapDrawable, since a vector or other drawable type fails the cast.
     */
    private static Drawable padDrawableImageResource(Resources res, int resource, int left, int top, int right, int bottom, int bgColor) {
        Drawable drawable = DeprecatedUtils.getDrawable(res, resource, null);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = padBitmap(bitmapDrawable.getBitmap(), left, top, right, bottom, bgColor);

        return new BitmapDrawable(res, bitmap);
    }

    /**
     * Looks up a resource id by name and type in the app package; getIdentifier returns 0 when
     * nothing matches, and a null context throws here.
     */
    public static int getResourceID(String resourceName, String resourceType) {
        return getContext().getResources().getIdentifier(resourceName, resourceType, getContext().getPackageName());
    }

    /**
     * Resolves a foreground color in steps: the given color if defined, else a contrast color for
     * the background, else a fixed grey if the contrast helper also yields the sentinel.
     */
    public static int colorForBackgroundColor(int foreground, int background) {
        int result = foreground;

        if (result == 65793) {
            result = PPColorUtils.textColorForBackgroundColor(background);
        }
        if (result == 65793) {
            result = PPColorUtils.colorFromString("#CCCCCC");
        }
        return result;
    }

    //--------------------------------------------------------------------------------
    //region Entries
    //--------------------------------------------------------------------------------
    // Plist and Key lookups

    public Object entryForKey(String key) {
        // Lookup order for one key: the device-suffixed key, then the plain key, then each
        // fallback from the key map in order, each fallback resolved by this same method.
        Object result = null;

        if (key != null) {
            String actualKey = null;
            // The suffix lets one theme file hold per-device overrides, e.g. "Toolbar.Font~phone"
            // beats "Toolbar.Font" on a phone.
            if (isPhone()) {
                actualKey = StringUtils.machineFormat("%s~phone", key);
            } else {
                actualKey = StringUtils.machineFormat("%s~tablet", key);
            }
            // themeDict must have been installed by setThemeDict before this runs; currentTheme
            // ensures that for the singleton.
            result = themeDict().objectForKey(actualKey);
            // The plain key is tried only when there is no device override.
            if (result == null) {
                result = themeDict().objectForKey(key);
            }

            // Fallbacks are used only when neither form of the key is in the theme, so an explicit
            // entry always overrides inherited values.
            if (result == null) {
                // Keys absent from the map return null and end the search with no result; keys
                // mapped to an empty list also end with null.
                ArrayList backupKeys = (ArrayList<String>) keysMap().objectForKey(key);
                if (backupKeys != null) {
                    for (int ii = 0; ii < backupKeys.size(); ++ii) {
                        // Recursion applies the device suffix and further fallbacks to each backup
                        // key; e.g. "Scrapbook.DateLabel.Font" tries "Document.DateLabel.Font",
                        // which tries "BoldFontName".
                        result = entryForKey((String) backupKeys.get(ii));
                        if (result != null) {
                            // The first fallback that resolves wins; later entries in the list are
                            // only consulted when earlier chains give nothing.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    // 65793 marks a color that the theme does not define
    public int colorForKey(String key) {
        // Starts from the sentinel so that a null key, missing entry or non-string entry all
        // report an undefined color.
        int color = 65793;
        // A null key returns the sentinel without touching the cache, which is why callers may
        // pass keys built from possibly null attributes.
        if (key == null) {
            return color;
        }

        // Hits return straight away, including cached sentinels, so a key the theme lacks is
        // resolved through the fallback table only once per loaded theme.
        Object cacheValue = colorCache().objectForKey(key);
        if (cacheValue != null) {
            return ((Integer) cacheValue).intValue();
        }

        // Uses the full device-suffix and fallback search, so the cache is keyed by the requested
        // key, not by the key that supplied the value.
        Object result = entryForKey(key);

        // Only string entries are parsed as colors; numbers, booleans or nested dictionaries leave
        // the sentinel in place.
        if (result != null && String.class.isAssignableFrom(result.getClass())) {
            String colorString = (String) result;
            // Strips a trailing "Color" word before parsing, e.g. "blackColor" is passed on as
            // "black"; the last five characters are exactly that suffix.
            if (colorString.endsWith("Color")) {
                colorString = colorString.substring(0, colorString.length() - 5);
            }
            // Parsing is delegated to PPColorUtils.colorFromString with the trimmed string.
            color = PPColorUtils.colorFromString(colorString);
        }
        // Stores the result, sentinel or not, under the requested key for the rest of this theme's
        // lifetime.
        colorCache().setObject(color, key);

        return color;
    }

    /**
     * Same lookup, but substitutes defaultColor for the sentinel; a theme value that happens to
     * equal the sentinel also yields the default.
     */
    public int colorForKey(String key, int defaultColor) {
        int result = colorForKey(key);
        if (result == 65793) {
            result = defaultColor;
        }
        return result;
    }

    /**
     * Uses DEFAULT_FONT_SIZE as the size when the key's "Size" entry is missing or below 1.
     */
    public Font fontForKey(String key) {
        return fontForKey(key, DEFAULT_FONT_SIZE);
    }

    /**
     * Returns null when the font key resolves to nothing, including through fallbacks, so callers
     * can keep the view's existing font instead of forcing the default typeface.
     */
    public Font fontForKeyIfItExists(String fontName, float defaultSize) {
        if (entryForKey(fontName) == null) {
            return null;
        }

        return fontForKey(fontName, defaultSize);
    }

    /**
     * Accepts a Float, an Integer or a numeric String from the theme; any other type, a missing
     * entry or an unparsable string returns the default.
     */
    public float floatForKey(String key, float defaultSize) {
        Object result = entryForKey(key);

        // Strings such as "1.25" are parsed; parse failures are caught and treated as absent
        // rather than thrown.
        if (result instanceof String) {
            try {
                // Float.parseFloat autoboxes to a Float, which passes the type check below.
                result = Float.parseFloat((String) result);
            } catch (Exception e) {
                result = null;
            }
        } else if (result instanceof Integer) {
            // Integer entries are converted so that whole-number values in the list work as
            // floats, e.g. 18 becomes 18.0.
            result = (float) ((Integer) result).intValue();
        }

        // Anything that is still not a Float, such as a Boolean or null, falls back to the
        // caller's default.
        if (!(result instanceof Float)) {
            return defaultSize;
        }

        return ((Float) result).floatValue();
    }

    /**
     * Turns a theme size into pixels: reads the value, replaces any size below 1 (including 0 and
     * negatives) with the default, multiplies by fontScale, then applies density and the
     * phone/tablet scale.
     */
    public float fontSizeForKey(String key, float defaultSize) {
        float size = floatForKey(key, defaultSize);
        // Values such as 0 are treated as unset; e.g. a FontSize of 0.5 becomes the default before
        // scaling.
        if (size < 1.0f) {
            size = defaultSize;
        }

        // With FontScale 1.2, a size of 20 becomes 24 before display scaling.
        size *= fontScale;

        // Continuing the example on a phone with density 2: 24 × 2 × 0.75 = 36 pixels.
        return scaleToDisplaySize(size);
    }

    /**
     * Resolves a typeface and pixel size for a font key; the size comes from the key with "Size"
     * appended, e.g. "Toolbar.Font" reads "Toolbar.FontSize", and the pair is cached per key and
     * size.
     */
    public Font fontForKey(String key, float defaultSize) {
        // The default size goes through the same scaling, so callers pass unscaled theme units,
        // not pixels.
        float fontSize = fontSizeForKey(key + "Size", defaultSize);
        // A null Locale applies no localization, so the cache key is formatted the same on every
        // device, e.g. "Toolbar.Font:36.000000".
        String fontCacheKey = String.format((Locale) null, "%s:%f", key, fontSize);
        Font fontResult = (Font) fontCache().objectForKey(fontCacheKey);
        // Cached fonts are shared between callers; the same Font object is returned for every
        // request with this key and size.
        if (fontResult != null) {
            return fontResult;
        }

        // Without a theme entry the result is the system default typeface at the computed size.
        fontResult = new Font(Typeface.DEFAULT, fontSize);
        Object result = entryForKey(key);

        // The entry is taken as an asset file name; a non-string entry would fail the cast below.
        if (result != null) {
            // This name is also tested for the word "Bold" when no asset can be loaded.
            String fontName = (String) result;
            Typeface tf = null;
            // Tries the name as given, then with ".ttf", then ".otf", so themes may list fonts
            // with or without extensions.
            try {
                tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
            } catch (Exception e) {
                try {
                    tf = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
                } catch (Exception e1) {
                    try {
                        tf = Typeface.createFromAsset(getContext().getAssets(), fontName + ".otf");
                    } catch (Exception e2) {
                        // Reached only after all three asset names fail; the fallback font is then
                        // chosen below.
                        PPLog.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontName);
                    }
                }
            }
            // With no asset typeface, a sans-serif family is used, bold when the name contains
            // "Bold", e.g. "Brand-Bold" gives bold sans-serif.
            if (tf == null) {
                fontResult = new Font("Sans-Serif", fontName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL, fontSize);
            } else {
                fontResult = new Font(tf, fontSize);
            }
        }

        // The result is cached even when it is a fallback, so failed asset loads are not retried
        // for this key and size until the theme changes.
        fontCache().setObject(fontResult, fontCacheKey);

        return fontResult;
    }

    /**
     * Returns a drawable resource id named by the theme entry, or 0 when the key resolves to
     * nothing.
     */
    public int imageForKey(String key) {
        Object result = entryForKey(key);
        if (result == null) {
            return 0;
        }

        // The entry must be a String naming a drawable in the app package.
        return imageForResourceName((String) result);
    }

    /**
     * Resolves a drawable name to its id in this package; 0 means no such drawable.
     */
    public int imageForResourceName(String resourceName) {
        int result = 0;

        try {
            // getIdentifier itself returns 0 for unknown names; the catch covers failures such as
            // a missing context.
            result = getContext().getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    /**
     * Returns the theme's Boolean for the key, or the default when the key and its fallbacks are
     * absent.
     */
    public boolean booleanForKey(String key, boolean defaultValue) {
        // The entry must be a Boolean; a string such as "YES" makes the cast throw
        // ClassCastException.
        Boolean result = (Boolean) entryForKey(key);
        if (result == null) {
            return defaultValue;
        }

        return result.booleanValue();
    }

    /**
     * Accepts an Integer, a Float or a numeric String; anything else returns the default.
     */
    public int intForKey(String key, int defaultValue) {
        Object result = entryForKey(key);

        if (result instanceof String) {
            try {
                // Only whole-number strings parse; "12.7" fails and returns the default.
                result = Integer.parseInt((String) result);
            } catch (Exception e) {
                result = null;
            }
        } else if (result instanceof Float) {
            // Float entries are truncated toward zero, e.g. 2.9 becomes 2.
            result = ((Float) result).intValue();
        }

        if (!(result instanceof Integer)) {
            return defaultValue;
        }

        return ((Integer) result).intValue();
    }

    /**
     * Returns the string entry or the default; non-string entries make the cast throw.
     */
    public String stringForKey(String key, String defaultValue) {
        String result = (String) entryForKey(key);
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Maps requested color keys to boxed ints, sentinel included; replaced with an empty
     * dictionary each time a new theme loads.
     */
    @SuppressWarnings("rawtypes")
    private Dictionary colorCache;

    @SuppressWarnings("rawtypes")
    private Dictionary colorCache() {
        return colorCache;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setColorCache(Dictionary colorCache) {
        this.colorCache = colorCache;
    }

    /**
     * Maps "key:size" strings to Font objects; replaced with an empty dictionary each time a new
     * theme loads.
     */
    @SuppressWarnings("rawtypes")
    private Dictionary fontCache;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Dictionary fontCache() {
        return fontCache;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setFontCache(Dictionary fontCache) {
        this.fontCache = fontCache;
    }

    //endregion Entries

    public float scaleToDisplayDensity(float v) {
        // Converts density-independent units to pixels with the possibly adjusted density, e.g. 4
        // at density 2 gives 8.
        return v * displayDensity();
    }

    /**
     * Cached density; stays null until a context is available.
     */
    private Float displayDensity;

    /**
     * Reads the display density once and caches it; the cached value is used for every later call.
     */
    public float displayDensity() {
        if (displayDensity == null) {
            // With no context it returns 1.0 without caching, so a later call with a context still
            // computes the real density.
            if (getContext() == null) {
                return 1.0f;
            } else {
                // DisplayMetrics.density is the scale from dp to pixels, e.g. 2.0 on an xhdpi
                // screen.
                displayDensity = getContext()
                        .getResources()
                        .getDisplayMetrics()
                        .density;

                // For the listed device model codes the density is reduced by a fixed factor
                // before caching.
                if (isAmazonDevice() && (Build.MODEL.equals("KFSOWI") || Build.MODEL.equals("KFTT")) || Build.MODEL.equals("KFARWI")) {
                    // patch for Kindle Fire HD/HDX
                    PPLog.Log("Kindle Fire HD detected");
                    // Scales the cached density, e.g. 2.0 becomes about 1.78; every size from
                    // scaleToDisplayDensity uses the reduced value.
                    displayDensity = displayDensity * 0.8888f;
                }
            }
        }

        return displayDensity.floatValue();
    }

    /**
     * Compares Build.MANUFACTURER exactly; the check is case-sensitive.
     */
    private boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Combines density and device scale, e.g. 16 on a phone at density 2 gives 16 × 2 × 0.75 = 24
     * pixels.
     */
    public float scaleToDisplaySize(float v) {
        return scaleToDisplayDensity(v) * displayScale();
    }

    /**
     * Cached phone/tablet multiplier; null until displayScale first runs.
     */
    private Float displayScale;

    /**
     * Computed once and cached; because isTablet treats a missing context as a tablet, a first
     * call made before any context exists caches 1.0.
     */
    public float displayScale() {
        if (displayScale == null) {
            // Tablets use sizes as given, while phones shrink them to three quarters.
            displayScale = isTablet() ? 1.0f : 0.75f;
        }

        return displayScale.floatValue();
    }

    /**
     * Reads the R.bool.is_tablet resource, which can differ by resource qualifier; with no context
     * it reports tablet.
     */
    public static boolean isTablet() {
        Context ctx = getContext();
        return ctx == null || ctx.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * The inverse of isTablet, so a missing context counts as not a phone.
     */
    public static boolean isPhone() {
        return !isTablet();
    }

    //--------------------------------------------------------------------------------
    // Generic commands

    public void setOrientation(Activity ctx, String key) {
        // Reads the key through the singleton rather than this instance; the default "" matches
        // neither value and leaves orientation alone.
        PPTheme theme = PPTheme.currentTheme();
        String orientation = theme.stringForKey(key, "");

        try {
            // Comparison is case-insensitive, so "portrait" and "PORTRAIT" both lock to portrait;
            // any other value requests nothing.
            if (orientation.toUpperCase(Locale.getDefault()).equals("PORTRAIT")) {
                ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.toUpperCase(Locale.getDefault()).equals("LANDSCAPE")) {
                ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (IllegalStateException e) {
        }
    }

    //--------------------------------------------------------------------------------
    // Layout constraints

    float outerGutter()
    { return scaleToDisplaySize(30.f); }
    /**
     * Fixed layout metrics in theme units; each passes through scaleToDisplaySize, so 16 becomes
     * 24 pixels on a phone at density 2.
     */
    float upperGutter()
    { return scaleToDisplaySize(16.f); }
    /**
     * Spacing between grid items in the same scaled units as the other gutters.
     */
    float gridGutter()
    { return scaleToDisplaySize(36.f); }
    /**
     * Also used as the table-of-contents icon margin below.
     */
    float tocGutter()
    { return scaleToDisplaySize(20.f); }

    /**
     * Size comes from TableOfContents.IconSize, defaulting to 30 before scaling; the theme value
     * bypasses the fallback table since the key has no map entry.
     */
    float tocIconSize()
    { return scaleToDisplaySize(floatForKey("TableOfContents.IconSize", 30.0f));}
    /**
     * Kept equal to the contents gutter so icon margins follow it.
     */
    float tocIconMargin() {
        return tocGutter();
    }

    /**
     * Fixed label height, scaled like the other metrics.
     */
    float documentNameLabelHeight()
    { return scaleToDisplaySize(32.f); }

    /**
     * Button height in pixels; documentButtonsSpace derives half of this.
     */
    float buttonHeight()
    { return scaleToDisplaySize(36.f); }
    /**
     * Corner radius comes from Button.CornerRadius; the default 0 tells styleButtonWithName to
     * leave the drawable's radius as it is.
     */
    float buttonCornerRadius()
    { return scaleToDisplaySize(floatForKey("Button.CornerRadius", 0.0f));}
    /**
     * Public so callers outside the package can size buttons to the same scaled width.
     */
    public float buttonWidth()
    { return scaleToDisplaySize(130.f); }
    /**
     * Gap between adjacent buttons, scaled like the other metrics.
     */
    float buttonSpacing()
    { return scaleToDisplaySize(16.f); }
    /**
     * Gap used inside the document actions view, scaled like the other metrics.
     */
    float actionsViewSpacing()
    { return scaleToDisplaySize(4.f); }

    /**
     * getDimension already returns pixels from the toolbar_height resource, so no extra scaling is
     * applied.
     */
    public float toolbarHeight()
    { return getContext().getResources().getDimension(R.dimen.toolbar_height);}

    /**
     * Fixed link color used when the theme defines no link text color, built from float components
     * through PPColorUtils.colorWith.
     */
    private int defaultLinkColor() {
        return PPColorUtils.colorWith(0, 0.47843137f, 1.0f, 1.0f);
    }

    /**
     * Inflates a layout without a parent and optionally returns a child by id; the context must be
     * an Activity for the cast to work.
     */
    private View inflateView(int layoutId, int viewId) {
        View view = ((Activity) getContext()).getLayoutInflater().inflate(layoutId, null);
        if (viewId != 0) {
            view = view.findViewById(viewId);
        }
        return view;
    }

    //--------------------------------------------------------------------------------
    // Styled Widgets

    public Button buttonWithName(String name, Rect frame, int backgroundColor) {
        // The layout root is taken as the Button; viewId 0 returns the inflated root itself.
        Button button = (Button) inflateView(R.layout.document_actions_button, 0);

        // Applies the caller's frame to the new button before styling.
        ViewUtils.setViewFrame(button, frame);
        button.setGravity(Gravity.CENTER);

        // Styles with the name's theme keys, falling back to the given background color.
        styleButtonWithName(button, name, backgroundColor);
        return button;
    }

    //--------------------------------------------------------------------------------
    // Styled Views

    public void styleButtonWithName(Button button, String name, int defaultBackground) {
        // Default overload that also applies elevation on API 21 and later.
        styleButtonWithName(button, name, defaultBackground, true);
    }

        /**
         * Styles a button from the keys "<name>.Font", ".BackgroundColor", ".OutlineColor",
         * ".TextColor" and ".AllCaps", each resolved through the fallback table, e.g.
         * "Document.ActionButton.BackgroundColor" inherits "PrimaryButton.BackgroundColor".
         */
        public void styleButtonWithName(Button button, String name, int defaultBackground, boolean applyMaterialDesign)  {
        // The size comes from "<name>.FontSize", defaulting to 16 theme units.
        Font font = fontForKey(StringUtils.machineFormat("%s.Font", name));
        button.setTypeface(font.typeface);
        // font.size is already in pixels, so COMPLEX_UNIT_PX stops the TextView from scaling it
        // again by density.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        // A caller default equal to the sentinel is replaced by light grey, so the button always
        // ends with a real color.
        int color = defaultBackground == 65793 ? Color.LTGRAY : defaultBackground;
        // A themed background wins over the caller's default.
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.BackgroundColor", name));
        if (backgroundColor == 65793) {
            backgroundColor = color;
        }

        // May remain the sentinel; the stroke handling below treats that as no outline.
        int outlineColor = colorForKey(StringUtils.machineFormat("%s.OutlineColor", name));

        // Without a themed text color, a contrast color for the final background is used.
        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", name));
        if (textColor == 65793) {
            textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        button.setTextColor(textColor);

        // Elevation needs API 21; it is set only when the button has none, so an elevation from
        // the layout is kept.
        if (applyMaterialDesign && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (button.getElevation() == 0.0f) {
                button.setElevation(scaleToDisplayDensity(4.0f));
            }
        }

        // Buttons are upper-cased unless the theme sets the AllCaps key to false.
        boolean allCaps = booleanForKey(StringUtils.machineFormat("%s.AllCaps", name),true);
        button.setAllCaps(allCaps);

        // Recolors the existing shape when possible; d is null if the background was replaced by a
        // flat color.
        GradientDrawable d = setMaterialBackgroundColor(button, backgroundColor);

        // MaterialButton takes its outline color through its own stroke API; the drawable-based
        // path below is skipped for it only when an outline is defined.
        if (button instanceof MaterialButton && outlineColor != 65793) {
            ((MaterialButton) button).setStrokeColor(ColorStateList.valueOf(outlineColor));
        }
        else if (d != null) {
            // A 1-pixel stroke shows the outline on shape backgrounds.
            if (outlineColor != 65793) {
                d.setStroke(1, outlineColor);
            } else {
                // Clears any stroke left by a previous styling of the same drawable, since
                // drawables are reused across restyles.
                d.setStroke(0, 0);
            }

            // A zero radius keeps whatever corner radius the layout's shape defined.
            float buttonCornerRadius = buttonCornerRadius();
            if (buttonCornerRadius != 0)
                d.setCornerRadius(buttonCornerRadius);
        }
        // The highlight color is derived from the background, so it follows themed and fallback
        // backgrounds alike.
        button.setHighlightColor(PPColorUtils.highlightColorForColor(backgroundColor));
        // Removes the extra font padding so text centers vertically within the fixed button
        // height.
        button.setIncludeFontPadding(false);
    }

    /**
     * Creates a Label on the current context and styles it with the name's text color and font
     * keys.
     */
    public Label labelWithName(String name, float fontSize, int defaultBackground) {
        Label label = new Label(getContext());
        styleLabelWithName(label, name, fontSize, defaultBackground);
        return label;
    }

    /**
     * Text color comes from "<name>.TextColor", else a contrast color for the caller's background;
     * the font comes from "<name>.Font" with fontSize as the default size.
     */
    public void styleLabelWithName(Label label, String name, float fontSize, int defaultBackground) {
        // Computed first so it can replace an undefined themed color below.
        int textColor = PPColorUtils.textColorForBackgroundColor(defaultBackground);
        int labelTextColor = colorForKey(StringUtils.machineFormat("%s.TextColor", name));
        if (labelTextColor == 65793) {
            labelTextColor = textColor;
        }
        label.setTextColor(labelTextColor);
        // Color 0 is fully transparent, so the label shows whatever is behind it rather than a
        // themed background.
        label.setBackgroundColor(0);
        label.setFont(fontForKey(StringUtils.machineFormat("%s.Font", name), fontSize));
        // Sets the label's gravity to the fixed value 4.
        label.setGravity(4);
        // Labels styled here are single-line, and longer text ends with an ellipsis.
        label.setMaxLines(1);
        label.setEllipsize(TruncateAt.END);
    }

    /**
     * Like styleLabelWithName but for any TextView, with no line limit; the caller's background is
     * used only to pick a contrast text color.
     */
    public void styleTextViewWithName(TextView view, String name, float defaultFontSize, int defaultBackground) {
        int textColor = PPColorUtils.textColorForBackgroundColor(defaultBackground);
        int labelTextColor = colorForKey(StringUtils.machineFormat("%s.TextColor", name));
        if (labelTextColor == 65793) {
            labelTextColor = textColor;
        }
        view.setTextColor(labelTextColor);

        // Clears any background so the text sits on the parent's color.
        view.setBackgroundColor(0);

        // The size comes from "<name>.FontSize" or defaultFontSize, then is set in pixels.
        Font font = fontForKey(StringUtils.machineFormat("%s.Font", name), defaultFontSize);
        view.setTypeface(font.typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Same as the overload above, but the contrast text color is derived from the theme's
     * "<name>.BackgroundColor" and the default font size is DEFAULT_FONT_SIZE.
     */
    public void styleTextViewWithName(TextView view, String name) {
        // The background key is only used to choose a text color; the view's background is still
        // cleared below.
        int textColor = PPColorUtils.textColorForBackgroundColor(colorForKey(StringUtils.machineFormat("%s.BackgroundColor", name)));
        int labelTextColor = colorForKey(StringUtils.machineFormat("%s.TextColor", name));
        if (labelTextColor == 65793) {
            labelTextColor = textColor;
        }
        view.setTextColor(labelTextColor);

        view.setBackgroundColor(0);

        Font font = fontForKey(StringUtils.machineFormat("%s.Font", name));
        view.setTypeface(font.typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Tints a Switch from "<name>.Switch.TintColor", ".OnTintColor" and ".ThumbTintColor", e.g.
     * "Settings.Switch.OnTintColor" inherits PrimaryColor, then styles its text with the name's
     * TextColor and Font keys.
     */
    public void styleSwitch(Switch switchView, String name) {
        // The thumb and track tint setters used here are applied only on API 23 and later; older
        // devices keep the default switch colors but still get text styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int tintColor = colorForKey(StringUtils.machineFormat("%s.Switch.TintColor", name));
            int tintOnColor = colorForKey(StringUtils.machineFormat("%s.Switch.OnTintColor", name));
            int tintThumbColor = colorForKey(StringUtils.machineFormat("%s.Switch.ThumbTintColor", name));

            // If only one of the on or thumb colors is defined, both states use it; if both are
            // undefined, the thumb is left untinted.
            if (tintOnColor == 65793) {
                tintOnColor = tintThumbColor;
            } else if (tintThumbColor == 65793) {
                tintThumbColor = tintOnColor;
            }

            // Checked state uses the on color, and the empty state set matches every other state
            // with the thumb color.
            if (tintOnColor != 65793) {
                switchView.setThumbTintList(new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{}
                        },
                        new int[]{
                                tintOnColor,
                                tintThumbColor
                        }
                ));
            }

            // The track is tinted with one color for all states.
            if (tintColor != 65793) {
                switchView.setTrackTintList(ColorStateList.valueOf(tintColor));
                // DST_ATOP tinting mode is applied to the track drawable.
                switchView.setTrackTintMode(PorterDuff.Mode.DST_ATOP);
            }
        }
        // Runs on every API level, so text color and font follow the theme even where tinting is
        // skipped.
        styleTextViewWithName(switchView, name);
    }

    /**
     * Tints a SeekBar's progress and thumb from "<name>.Slider.TintColor" and
     * ".Slider.ThumbTintColor"; undefined colors leave that part untouched.
     */
    public void styleSeekBarWithName(SeekBar seekBar, String name) {
        int tintColor = colorForKey(StringUtils.machineFormat("%s.Slider.TintColor", name));
        if (tintColor != 65793) {
            // On API 21 and later both the filled and unfilled parts of the track get the same
            // tint; older versions color-filter the whole progress drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setProgressTintList(ColorStateList.valueOf(tintColor));
                seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(tintColor));
            } else {
            seekBar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // The thumb is color-filtered directly, which works on every API level.
        int thumbColor = colorForKey(StringUtils.machineFormat("%s.Slider.ThumbTintColor", name));
        if (thumbColor != 65793) {
            seekBar.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Styles a SearchControl from "<name>.SearchControl.*" keys, e.g.
     * "Document.SearchControl.BackgroundColor" falls back to "Document.Popovers.BackgroundColor"
     * then "PrimaryBackgroundColor".
     */
    public void styleSearchControl(SearchControl searchControl, String name) {
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.BackgroundColor", name));
        int selectedBackgroundColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.SelectionBackgroundColor", name));
        int highlightColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.HighlightColor", name));

        // Styling

        searchControl.setBackgroundColor(backgroundColor);

        // Reads the search bar's current background color, so that background must be a
        // ColorDrawable or the cast throws.
        int queryTextColor = PPColorUtils.textColorForBackgroundColor(((ColorDrawable) searchControl.searchBar().getBackground()).getColor());
        searchControl.searchBar().setTextColor(queryTextColor);
        int vScaleFactor = 8;
        // 8 dp of top padding in pixels, e.g. 16 at density 2; this uses density only, not the
        // phone scale.
        int topPadding = (int) currentTheme().scaleToDisplayDensity(vScaleFactor);
        searchControl.searchBar().setPadding(0,topPadding,0,0);
        searchControl.setResultBackgroundColor(backgroundColor);
        searchControl.setSelectedResultBackgroundColor(selectedBackgroundColor);

        // Highlights are set only when defined, leaving the control's own defaults otherwise.
        if (highlightColor != 65793) {
            searchControl.setHighlightColor(highlightColor);
            searchControl.setActiveHighlightColor(highlightColor);
        }

        // Page titles are shown unless the theme sets the key to false; a non-Boolean entry would
        // fail the cast.
        Boolean showTitle = (Boolean) entryForKey(StringUtils.machineFormat("%s.SearchControl.ShowTitle", name));
        searchControl.setShowPageTitles(showTitle == null || showTitle.booleanValue());

        // Pads the search icon bitmap by 10, 20, 30 and 20 pixels, filled with the given color,
        // before use.
        Drawable lensDrawable = padDrawableImageResource(getContext().getResources(), R.drawable.search, 10, 20, 30, 20, Color.parseColor("#0000FFFF"));
        searchControl.setSearchIconImage(lensDrawable);

        // Title color falls back to a contrast color for the control's background.
        int titleTextColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.Title.TextColor", name));
        if (titleTextColor == 65793) {
            titleTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        // Title lines default to 1, and a count of 1 also turns on single-line mode.
        int linesCount = intForKey(StringUtils.machineFormat("%s.SearchControl.Title.NumberOfLines", name), 1);
        searchControl.titleLabel().setTextColor(titleTextColor);
        // setSingleLine is applied before setMaxLines so the explicit line count set next is the
        // one in effect.
        searchControl.titleLabel().setSingleLine(linesCount==1);
        searchControl.titleLabel().setMaxLines(linesCount);
        searchControl.titleLabel().setEllipsize(TruncateAt.END);


        // Result text falls back to a contrast color for the same background.
        int resultTextColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.TextColor", name));
        if (resultTextColor == 65793) {
            resultTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }

        // Results default to 2 lines, e.g. a theme value of 3 allows three lines before the
        // ellipsis.
        linesCount = intForKey(StringUtils.machineFormat("%s.SearchControl.NumberOfLines", name), 2);
        searchControl.resultLabel().setTextColor(resultTextColor);
        searchControl.resultLabel().setSingleLine(linesCount==1);
        searchControl.resultLabel().setMaxLines(linesCount);
        searchControl.resultLabel().setEllipsize(TruncateAt.END);
    }

    /**
     * Styles a SoundPlayerControl from "<name>.SoundPlayer.*" keys and loads its playing animation
     * frames.
     */
    public void styleSoundPlayer(SoundPlayerControl soundPlayerControl, String name) {
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.BackgroundColor", name));
        int highlightedBackgroundColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.SelectionBackgroundColor", name));

        // Undefined background and selection colors leave the control's own values in place.
        if (backgroundColor != 65793) {
            soundPlayerControl.setBackgroundColor(backgroundColor);
        }
        if (highlightedBackgroundColor != 65793) {
            soundPlayerControl.setSelectedBackgroundColor(highlightedBackgroundColor);
        }
        // The active page background is read separately and set only when defined.
        int activeBackgroundColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.ActivePageBackgroundColor", name));
        if (activeBackgroundColor != 65793) {
            soundPlayerControl.setActivePageBackgroundColor(activeBackgroundColor);
        }

        // Icon Colour and label title/artist

        int textColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.TextColor", name));
        // Text and icon color fall back to a contrast color for the themed background.
        if (textColor == 65793) {
            textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }

        soundPlayerControl.setIconColor(textColor);

        int activePageTextColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.ActivePageTextColor", name));
        if (activePageTextColor == 65793) {
            // Active-page text contrasts with the active page background.
            activePageTextColor = PPColorUtils.textColorForBackgroundColor(activeBackgroundColor);
        }
        soundPlayerControl.setActivePageTextColor(activePageTextColor);

        // Title Position

        Font titleFont = fontForKey(StringUtils.machineFormat("%s.SoundPlayer.TitleLabel.Font", name), 18.f);
        // The title font default is 18 theme units before scaling.
        soundPlayerControl.titleLabel().setFont(titleFont);

        // Title color follows its key, else a contrast color for the background.
        int titleTextColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.TitleLabel.TextColor", name));
        if (titleTextColor == 65793) {
            titleTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        soundPlayerControl.titleLabel().setTextColor(titleTextColor);

        // Artist Position

        Font artistFont = fontForKey(StringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.Font", name), 15.f);
        // The artist font default is 15 theme units before scaling.
        soundPlayerControl.artistLabel().setFont(artistFont);

        // Artist color follows its key, else a contrast color for the background.
        int artistTextColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.TextColor", name));
        if (artistTextColor == 65793) {
            artistTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }

        soundPlayerControl.artistLabel().setTextColor(artistTextColor);

        // The animation color falls back to a contrast color for the selection background, where
        // the animation is drawn.
        int animationColor = colorForKey(StringUtils.machineFormat("%s.SoundPlayer.PlayingAnimationColor", name));
        if (animationColor == 65793) {
            animationColor = PPColorUtils.textColorForBackgroundColor(highlightedBackgroundColor);
        }
        soundPlayerControl.setPlayingAnimationColor(animationColor);

        // Frames named "playing-animation1", "playing-animation2" and so on; if none exist the
        // control keeps its current images.
        Bitmap[] frames = animationImages("playing-animation");
        if (frames != null) {
            soundPlayerControl.setPlaybackImages(frames);
        }
    }

    /**
     * Styles the full-screen image viewer from fixed "ImageViewer.*" keys; none of them have
     * fallbacks, so unset keys use the defaults written here.
     */
    public void styleFullscreenImageView(ImageViewController fullScreenImageViewController) {
        // ImageView
        fullScreenImageViewController.setBackgroundColor(colorForKey("ImageViewer.BackgroundColor", Color.BLACK));
        // Overlaying the caption on the image and showing the position indicator both default to
        // true.
        fullScreenImageViewController.setCaptionOverlaysImage(booleanForKey("ImageViewer.Caption.ShouldOverlayImage", true));
        fullScreenImageViewController.setShowsPositionIndicator(booleanForKey("ImageViewer.Position.Show", true));

        // Caption Label
        boolean showCaption = booleanForKey("ImageViewer.Caption.Show", true);
        // A hidden caption is made transparent rather than removed, so its view stays in the
        // layout.
        if (!showCaption) {
            fullScreenImageViewController.captionLabel().setBackgroundColor(Color.TRANSPARENT);
            fullScreenImageViewController.captionLabel().setTextColor(Color.TRANSPARENT);
        }
        else {
            // A background color is applied only when themed, keeping the label's own background
            // otherwise.
            int labelColor = colorForKey("ImageViewer.Caption.BackgroundColor");
            if (labelColor != 65793) {
                fullScreenImageViewController.captionLabel().setBackgroundColor(labelColor);
            }

            int fontColor = colorForKey("ImageViewer.Caption.TextColor", Color.WHITE);
            fullScreenImageViewController.captionLabel().setTextColor(fontColor);

            // The font is changed only when the theme names one, with 16 as the default size.
            Font font = fontForKeyIfItExists("ImageViewer.Caption.Font", 16.0f);
            if (font != null) {
                fullScreenImageViewController.captionLabel().setFont(font);
            }

            // Caption lines default to 2 on phones and 5 on tablets.
            int linesCount = intForKey("ImageViewer.Caption.NumberOfLines", isPhone() ? 2 : 5);
            fullScreenImageViewController.captionLabel().setMaxLines(linesCount);
        }

        // Copyright Label
        boolean showCopyright = booleanForKey("ImageViewer.Copyright.Show", true);
        if (!showCopyright) {
            fullScreenImageViewController.copyrightLabel().setBackgroundColor(Color.TRANSPARENT);
            fullScreenImageViewController.copyrightLabel().setTextColor(Color.TRANSPARENT);
        }
        else {
            int copyrightBackgroundColor = colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT);
            fullScreenImageViewController.copyrightLabel().setBackgroundColor(copyrightBackgroundColor);

            int copyrightFontColor = colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE);
            fullScreenImageViewController.copyrightLabel().setTextColor(copyrightFontColor);

            Font copyrightFont = fontForKeyIfItExists("ImageViewer.Copyright.Font", 12.0f);
            if (copyrightFont != null) {
                fullScreenImageViewController.copyrightLabel().setFont(copyrightFont);
            }
        }
    }

    /**
     * Collects numbered drawable frames starting at prefix + "1", stopping at the first missing id
     * or undecodable image, e.g. frames 1 to 3 present gives three bitmaps and stops at 4.
     */
    private Bitmap[] animationImages(String prefix) {
        ArrayList<Bitmap> frames = new ArrayList<Bitmap>();

        int resource = 1;
        boolean loadingFinished = false;
        while (!loadingFinished) {
            // Names are built without separators, so "playing-animation" and 1 give
            // "playing-animation1".
            int id = getContext().getResources().getIdentifier(prefix + resource, "drawable", getContext().getPackageName());
            // A 0 id means the next numbered frame does not exist, which ends the sequence.
            if (id == 0) {
                loadingFinished = true;
                break;
            }

            // decodeResource returns null for drawables that are not bitmaps, which also ends
            // loading.
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), id);
            if (bitmap != null) {
                frames.add(bitmap);
                ++resource;
            } else {
                loadingFinished = true;
            }
        }

        // Returns null rather than an empty array when no frames were found, which callers test.
        return frames.size() == 0 ? null : frames.toArray(new Bitmap[0]);
    }

    //--------------------------------------------------------------------------------
    // Other Views

    public int settingsBackgroundColor() {
        // Settings.BackgroundColor falls back to SecondaryBackgroundColor; may still be the
        // sentinel.
        return colorForKey("Settings.BackgroundColor");
    }

    /**
     * Themed settings text color, else a contrast color for the settings background.
     */
    public int settingsTextColor() {
        int result = colorForKey("Settings.TextColor");
        if (result == 65793) {
            result = PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor());
        }
        return result;
    }

    /**
     * Resolves through Settings.LinkTextColor, then Settings.Title.TextColor, then
     * Settings.TextColor, and finally the built-in link color.
     */
    public int settingsLinkTextColor() {
        int result = colorForKey("Settings.LinkTextColor");

        if (result == 65793) {
            result = defaultLinkColor();
        }
        return result;
    }

    /**
     * Styles one settings list row from "<key>.*" entries plus the shared settings colors,
     * choosing dividers by row position and colors by selection state.
     */
    public void styleSettingsMenuItems(SettingsListItem cell, boolean selectable, boolean isSelected, String key, int rowNumber) {
        PPTheme theme = PPTheme.currentTheme();

        // Uses the singleton rather than this; in practice both are the same instance.
        cell.setLabelFont(theme.fontForKey(StringUtils.machineFormat("%s.Font", key)));
        // VerticalPadding is in dp, converted to pixels, truncated, then halved with integer
        // division; e.g. 12 at density 2 gives 24 / 2 = 12, and 5 at density 1.5 gives 7 / 2 = 3.
        cell.setVerticalSpacing((int) dpToPixels(theme.intForKey(StringUtils.machineFormat("%s.VerticalPadding", key), 0)) / 2);

        int backgroundColor = theme.colorForKey("Settings.BackgroundColor");
        int selectedBackgroundColor = theme.colorForKey("Settings.SelectionBackgroundColor");
        int defaultTextColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", key));
        int borderColor = theme.colorForKey(StringUtils.machineFormat("%s.BorderColor", key));

        // With a border color, every row shows a bottom divider and only row 0 a top one, so each
        // boundary between rows is drawn once.
        if (borderColor != 65793) {
            cell.setTopDividerColor(borderColor);
            // Row 0 needs a top divider because no row above it supplies a bottom one.
            cell.showTopDivider(rowNumber == 0);

            cell.setBottomDividerColor(borderColor);
            cell.showBottomDivider(true);
        } else {
            cell.showTopDivider(false);
            cell.showBottomDivider(false);
        }

        // Unselectable rows are always drawn in the normal style, whatever isSelected says.
        if (!selectable || !isSelected) {
            int textColor = defaultTextColor;
            if (textColor == 65793) {
                textColor = theme.settingsTextColor();
            }
            cell.setLabelTextColor(textColor);
            // In the normal state only the text label gets the background color.
            setMaterialBackgroundColor(cell.textLabel(), backgroundColor);
        } else {
            cell.setLabelTextColor(PPColorUtils.textColorForBackgroundColor(selectedBackgroundColor));
            // The selected state colors the whole cell and picks a contrasting text color.
            setMaterialBackgroundColor(cell, selectedBackgroundColor);
        }
    }

    //--------------------------------------------------------------------------------
    // Content fonts

    public void registerContentFonts() {
        // Reads "Content Fonts" straight from the dictionary, with no device suffix or fallbacks;
        // the value must be a dictionary of font name to asset path.
        Object contentFonts = themeDict().objectForKey("Content Fonts");
        if (contentFonts == null) {
            return;
        }

        @SuppressWarnings("rawtypes")
        Dictionary dict = (Dictionary) contentFonts;
        // allKeys returns the dictionary's keys to iterate over.
        ArrayList<String> fontNames = dict.allKeys();

        Iterator<String> iterator = fontNames.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String filePath = (String) dict.objectForKey(key);
            filePath = assetURLIfExists(filePath);
            if (filePath != null) {
                PPLog.Log("Rewriting font %s to %s", key, filePath);
                PPFileURLCache.addRewrite(".*\\.css", "local\\s*\\(\\s*(['\"])" + key + "\\1\\s*\\)", "url('" + filePath + "')");
            }
        }
    }

    private String assetURLIfExists(String assetPath) {
        AssetManager assets = getContext().getResources().getAssets();
        String outputURL = null;

        InputStream stream = null;
        try {
            // AssetManager.open throws IOException for a missing path, which lands in the catch
            // and leaves the result null.
            stream = assets.open(assetPath);
            outputURL = "file:///android_asset/" + assetPath;

            // The stream is only opened to test existence, so it is closed straight away.
            stream.close();
        } catch (IOException e) {
            // A missing asset is logged, and the null result tells callers to skip or try another
            // name.
            PPLog.Log("Asset not found: %s", assetPath);
        }

        return outputURL;
    }

    /**
     * Half of the scaled button height, e.g. 27 × 0.5 = 13.5 pixels on a phone at density 1.
     */
    float documentButtonsSpace() {
        return buttonHeight() * 0.5f;
    }

    /**
     * Styles the pull-to-refresh label for the "pull" state; a null label is ignored.
     */
    public void styleTableOfContentsRefresh(Label refreshLabel) {
        if (refreshLabel == null) {
            return;
        }

        // The font key falls back to "TableOfContents.PullToRefresh.Label.Font" and then
        // "TableOfContents.Header.Font".
        refreshLabel.setFont(fontForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.Font", 16.0f));

        // The background defaults to black when neither the key nor its fallback to
        // PullToRefresh.BackgroundColor and PrimaryColor is set.
        int backgroundColor = colorForKey("TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", Color.BLACK);
        int textColor = colorForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor");
        // An undefined text color becomes a contrast color for the background, or grey if that is
        // undefined too.
        textColor = colorForBackgroundColor(textColor, backgroundColor);

        refreshLabel.setBackgroundColor(backgroundColor);
        refreshLabel.setTextColor(textColor);
    }

    /**
     * Reads an integer resource through the current context, which must not be null.
     */
    public static int integerResourceValue(int idResource) {
        return getContext().getResources().getInteger(idResource);
    }

    /**
     * Returns a dimension resource rounded to whole pixels.
     */
    public static int dimenResourceValueInPixels(int idResource) {
        return getContext().getResources().getDimensionPixelSize(idResource);
    }

    /**
     * Converts a dp value to pixels with the raw display metrics, e.g. 12 at density 2 gives 24;
     * unlike scaleToDisplayDensity it ignores the adjusted density and the phone scale.
     */
    public static float dpToPixels(float pixels) {
        float dip = pixels;
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,displayMetrics);
        return px;
    }

    //--------------------------------------------------------------------------------
    // View AttributeSet hooks

    private static WeakReference<Context> viewContext = new WeakReference(null);

    /**
     * Applies theme keys named in a view's XML attributes: explicit keys for background, text
     * color, font and size, or a theme_prefix that supplies any of them missing; text settings
     * reach only PPTextView, the background reaches any view.
     */
    public static void styleViewFromAttributeSet(View view, Context context, AttributeSet attrs) {
        if (attrs != null) {
            // In the layout editor no activity or application context exists, so the view's
            // context is kept weakly as the last context source for getContext.
            if (view.isInEditMode()) {
                viewContext = new WeakReference(view.getContext());
            }

            PPTheme theme = PPTheme.currentTheme();

            // Reads the custom View attributes declared in R.styleable.View.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
            String theme_prefix = typedArray.getString(R.styleable.View_theme_prefix);

            String background_color = typedArray.getString(R.styleable.View_background_color);
            String text_color = typedArray.getString(R.styleable.View_text_color);
            String font = typedArray.getString(R.styleable.View_font_typeface);
            String fontSize = typedArray.getString(R.styleable.View_font_size);
            boolean auto_fit_max_lines = typedArray.getBoolean(R.styleable.View_auto_fit_max_lines, false);

            // The strings and boolean are already copied out, so the TypedArray can be recycled
            // before they are used.
            typedArray.recycle();

            // The prefix fills only missing keys; e.g. prefix "Settings.Header" with an explicit
            // text_color keeps that color key and gets "Settings.Header.Font" for the font.
            if (theme_prefix != null) {
                if (background_color == null) background_color = theme_prefix + ".BackgroundColor";
                if (text_color == null) text_color = theme_prefix + ".TextColor";
                if (font == null) font = theme_prefix + ".Font";
                if (fontSize == null) fontSize = theme_prefix + ".FontSize";
            }

            // Text color, auto-fit and font apply only to PPTextView; other views only receive the
            // background below.
            if (view instanceof PPTextView) {
                PPTextView ppTextView = (PPTextView) view;
                // colorForKey returns the sentinel for a null key, so views with no color key keep
                // their XML color.
                int textColor = theme.colorForKey(text_color);
                if (textColor != 65793) {
                    ppTextView.setTextColor(textColor);
                }
                ppTextView.autoFit(auto_fit_max_lines);

                // Stays 0 when no size key is given, which means the view keeps its own size
                // unless a font is set.
                float size = 0;
                if (fontSize != null) {
                    // A default of 0 yields 0 for a missing or sub-1 size, since 0 × any scale is
                    // still 0.
                    size = theme.fontSizeForKey(fontSize, 0);
                }

                Font f = null;
                if (font != null) {
                    // The resolved size is only the default; fontForKey still looks up the font
                    // key plus "Size" itself.
                    f = theme.fontForKey(font, size > 0 ? size : DEFAULT_FONT_SIZE);
                }
                // A font sets typeface and size together; a size alone is applied only when no
                // font key exists.
                if (f != null) {
                    ppTextView.setFont(f);
                } else if (size > 0) {
                    ppTextView.setFontSize(size);
                }
            }
            // Runs for every view type; an undefined or absent key leaves the view's background
            // unchanged.
            int bkgColor = theme.colorForKey(background_color);
            if (bkgColor != 65793) {
                setMaterialBackgroundColor(view, bkgColor);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Context

    private static Context getContext() {
        // Context sources in priority order: the top activity, then the application context once
        // the app delegate exists, then the weakly held editor view context, which may be null.
        if (Application.topActivity() != null) {
            return Application.topActivity();
        } else if (Application.delegate() != null && Application.context() != null) {
            return Application.context();
        } else {
            return viewContext.get();
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Static Methods for views

    public static PPTextView styleTextView(PPTextView textView, String theme_prefix, int style, float fontSize) {
        // Styles a PPTextView from keys formed by plain concatenation, so theme_prefix must end
        // with a dot, e.g. "UserDetails.Copy." gives "UserDetails.Copy.Font".
        PPTheme theme = PPTheme.currentTheme();

        textView.setFont(theme.fontForKey(theme_prefix + "Font", fontSize));
        // Applies the requested typeface style, such as bold, on top of the themed typeface.
        textView.setTypeface(textView.getTypeface(), style);

        // Unlike the other text helpers this sets a background, defaulting to white.
        int bkgColor = theme.colorForKey(theme_prefix + "BackgroundColor", Color.WHITE);
        textView.setBackgroundColor(bkgColor);

        // Text color defaults to a contrast color for the background just chosen.
        int textColor = theme.colorForKey(theme_prefix + "TextColor", PPColorUtils.textColorForBackgroundColor(bkgColor));
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Colors an ImageView's background and icon from "<prefix>BackgroundColor" and
     * "<prefix>Color"; the prefix needs its trailing dot.
     */
    public static ImageView styleImageView(ImageView view, String theme_prefix) {
        PPTheme theme = PPTheme.currentTheme();

        int bkgColor = theme.colorForKey(theme_prefix + "BackgroundColor", Color.WHITE);
        setMaterialBackgroundColor(view, bkgColor);

        // The icon color defaults to a contrast color for the background, so it is never the
        // sentinel here.
        int iconColor = theme.colorForKey(theme_prefix + "Color", PPColorUtils.textColorForBackgroundColor(bkgColor));
        setIconForegroundColor(view, iconColor);

        return view;
    }

    /**
     * Styles an EditText's font, hint, background and text from "<prefix>..." keys, using
     * defaultBk to choose text contrast when the theme sets no background.
     */
    public static EditText styleEditText(EditText textView, String theme_prefix, int style, float fontSize, int defaultBk) {
        PPTheme theme = PPTheme.currentTheme();

        Font font = theme.fontForKey(theme_prefix + "Font", fontSize);
        textView.setTypeface(font.typeface, style);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        int hintTextColor = theme.colorForKey(theme_prefix + "HintTextColor", Color.GRAY);
        textView.setHintTextColor(hintTextColor);

        // A themed background replaces the field's drawable with a flat color.
        int bkgColor = theme.colorForKey(theme_prefix + "BackgroundColor");
        if (bkgColor != 65793) {
            textView.setBackgroundColor(bkgColor);
        } else {
            // Without a themed background the existing drawable is kept; it must not be null,
            // since it is tinted next.
            Drawable background = textView.getBackground();

            // SRC_IN recolors the drawable's opaque pixels, such as an underline, to the hint
            // color.
            background.setColorFilter(hintTextColor, PorterDuff.Mode.SRC_IN);
            // The caller's background stands in for choosing a contrasting text color.
            bkgColor = defaultBk;
        }
        // Themed text color, else a contrast color for whichever background was chosen.
        int textColor = theme.colorForKey(theme_prefix + "TextColor", PPColorUtils.textColorForBackgroundColor(bkgColor));
        textView.setTextColor(textColor);

        return textView;
    }


    /**
     * Does nothing for the sentinel color; otherwise replaces the image with a PPStateDrawable
     * built from the current drawable and normal, disabled and highlight colors derived by
     * PPColorUtils.
     */
    public static void setIconForegroundColor(ImageView imageView, int iconColor) {
        if (iconColor != 65793) {
            imageView.setImageDrawable(new PPStateDrawable(imageView.getDrawable(),iconColor, PPColorUtils.disabledColorForColor(iconColor), PPColorUtils.highlightColorForColor(iconColor)));
            // On API 16 and below a color filter is also set on the ImageView itself.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // HTML helpers

    private static final Pattern endHeadPattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
    /**
     * Matching is case-insensitive, so "<BODY" is found as well; it is used only when there is no
     * closing head tag.
     */
    private static final Pattern startBodyPattern = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

    /**
     * Finds a font asset under the name as given, then with ".ttf", then ".otf", returning its
     * asset URL or null after logging.
     */
    private static String assetFontURL(String fontName) {
        String assetURL;

        assetURL = currentTheme().assetURLIfExists(fontName);
        if (!TextUtils.isEmpty(assetURL)) {
            return assetURL;
        }

        assetURL = currentTheme().assetURLIfExists(fontName + ".ttf");
        if (!TextUtils.isEmpty(assetURL)) {
            return assetURL;
        }

        assetURL = currentTheme().assetURLIfExists(fontName + ".otf");
        if (!TextUtils.isEmpty(assetURL)) {
            return assetURL;
        }

        PPLog.Log("PPTheme: assetFontURL: ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontName);

        return assetURL;
    }

    /**
     * Inserts a themed style block into an HTML document, in place, before "</head>", or before
     * "<body" wrapped in its own head; with neither tag the builder comes back unchanged.
     */
    public static StringBuilder styleHtmlString(StringBuilder html, String theme_prefix) {
        PPTheme theme = PPTheme.currentTheme();

        boolean hasHead = false;
        int insertPoint = -1;

        // Find "</head>" in string
        Matcher endHeadMatcher = endHeadPattern.matcher(html);
        // Only the first "</head>" is used; hasHead also decides whether head tags are added
        // around the block.
        hasHead = endHeadMatcher.find();
        if (hasHead) {
            insertPoint = endHeadMatcher.start();
        }

        // The body tag is searched for only when no closing head tag was found.
        if (insertPoint == -1) {
            // Find <body
            Matcher startBodyMatcher = startBodyPattern.matcher(html);
            if (startBodyMatcher.find()) {
                insertPoint = startBodyMatcher.start();
            }
        }

        // Nothing is inserted when neither tag exists.
        if (insertPoint != -1) {
            // Undoes the pixel scaling that fontForKey applied so CSS gets theme-unit sizes;
            // fontScale is divided out as well.
            float densityScale = currentTheme().displayScale() * currentTheme().displayDensity() * currentTheme().fontScale;

            String titleFontStyle = "font-size:initial;";
            String titleFontDef = "";

            String key = StringUtils.machineFormat("%s.Title.Font", theme_prefix);
            String fontName = (String) theme.entryForKey(key);
            if (fontName != null) {
                Font font = theme.fontForKey(key);
                titleFontDef = StringUtils.machineFormat("@font-face { font-weight: bold; font-style: bold; font-family: \"%s\"; src: url(\"%s\"); }",
                        fontName, assetFontURL(fontName)
                );
                // Example: FontSize 20, fontScale 1.2, density 2 on a phone gives font.size 36,
                // and 36 / (0.75 × 2 × 1.2) = 20px.
                int pxSize = (int) (font.size / densityScale);    // Write this in standard pixel size, not density version
                titleFontStyle = StringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;", fontName, pxSize);
            }

            String bodyFontStyle = "";
            String bodyFontDef = "";
            key = StringUtils.machineFormat("%s.Font", theme_prefix);
            fontName = (String) theme.entryForKey(key);
            if (fontName != null) {
                Font font = theme.fontForKey(key);
                bodyFontDef = StringUtils.machineFormat("@font-face { font-weight: normal; font-style: normal; font-family: \"%s\"; src: url(\"%s\"); }",
                        fontName, assetFontURL(fontName)
                );
                int pxSize = (int) (font.size / densityScale);    // Write this in standard pixel size, not density version
                bodyFontStyle = StringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;", fontName, pxSize);
            }

            key = StringUtils.machineFormat("%s.BackgroundColor", theme_prefix);
            // The mask drops alpha so the value prints as six hex digits, e.g. 0xFF336699 gives
            // "#336699".
            int backgroundColor = theme.colorForKey(key) & 0x00ffffff;
            key = StringUtils.machineFormat("%s.TextColor", theme_prefix);
            int textColor = theme.colorForKey(key);
            if (textColor == 65793) {
                textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
            }
            textColor = textColor & 0x00ffffff;
            key = StringUtils.machineFormat("%s.Title.TextColor", theme_prefix);
            int titleColor = theme.colorForKey(key);
            if (titleColor == 65793) {
                titleColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
            }
            titleColor = titleColor & 0x00ffffff;
            key = StringUtils.machineFormat("%s.LinkTextColor", theme_prefix);
            int linkColor = theme.colorForKey(key);
            if (linkColor == 65793) {
                linkColor = theme.defaultLinkColor();
            }
            linkColor = linkColor & 0x00ffffff;

            // All padding values are zero, so body padding is 0px on every side.
            EdgeInsets insets = new EdgeInsets(0, 0, 0, 0);

            // The literal %% produces a percent sign; when there was no head, the block is wrapped
            // in <head>...</head> so it sits before the body tag.
            html.insert(insertPoint, StringUtils.machineFormat(
                    "%s<style>" +
                            "  * { -webkit-text-size-adjust: 100%%; -webkit-touch-callout: none; -webkit-user-select: none; }" +
                            "%s %s" +
                            "  body { margin:0; padding:%dpx %dpx %dpx %dpx; word-wrap: break-word; background-color:#%06X; color:#%06X; %s }" +

                            "  p  { margin-top:%dpx; }" +

                            "  h1,h2,h3,h4,h5,h6 { %s font-weight:bold; color:#%06X; }" +

                            "  a { text-decoration:none; color:#%06X; }" +
                            "</style>%s",
                    hasHead ? "" : "<head>",
                    titleFontDef,
                    bodyFontDef,
                    insets.top, insets.right, insets.bottom, insets.left,
                    backgroundColor, textColor, bodyFontStyle,
                    10,

                    titleFontStyle, titleColor,
                    linkColor,
                    hasHead ? "" : "</head>"));
        }

        return html;
    }
}
