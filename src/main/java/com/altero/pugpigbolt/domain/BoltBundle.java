/*
 * Locates and reads the files of one app bundle. Version 0 reads the copy packaged in the APK
 * assets, and any other version reads a downloaded copy under the app's files directory. Each
 * lookup tries the selected locale's folder first and then the bundle root, so a localized file
 * overrides a shared one. The constructor picks the locale before anything else, because every
 * path built here includes localeTag. validate checks that the strings, configuration and themes
 * load, and the other methods return text, fonts, images and rewritten URLs from the storage that
 * the version selects.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.io.TextStoreAssets;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BoltBundle {

    /**
     * Static holder shared across the app; nothing in this class assigns it.
     */
    public static BoltBundle activeBundle;

    /**
     * 0 selects the packaged assets; any other value selects bundles/<version>/bundle/ under the
     * files directory.
     */
    public int version;
    public String localeTag;
    public Locale preferredLocale;

    public BoltBundle(int version) {
        this.version = version;

        // Must run in the constructor because localeTag stays null until setLocale runs, and every
        // resolver puts it into its paths.
        revalidateLocales();
    }

    /**
     * Returns false at the first failed check and logs the reason. The configuration is built
     * before the themes because both BoltTheme constructions take it as an argument.
     */
    public boolean validate() {
        // validate:
        // string bundle
        // configuration file
        // theme file
        // dark theme file if dark mode is enabled

        Map<String, String> strings = null;
        try {
            strings = loadLocalizedStringBundle();
        } catch (Throwable e) {
            App.getLog().d("Bundle %d validation failed: malformed string bundle - %s", version, e);
            return false;
        }
        // A null map means the XML query found no resources/string nodes; a map without app_name
        // is rejected as well.
        if (strings == null || strings.isEmpty() || !strings.containsKey("app_name")) {
            App.getLog().d("Bundle %d validation failed: malformed string bundle", version);
            return false;
        }

        BoltConfig config = null;
        try {
            config = new BoltConfig(this);
        } catch (Throwable e) {
            App.getLog().d("Bundle %d validation failed: malformed configuration - %s", version, e);
            return false;
        }


        try {
            new BoltTheme(this, config, "theme.json", true);
        } catch (Throwable e) {
            App.getLog().d("Bundle %d validation failed: malformed theme - %s", version, e);
            return false;
        }

        // The dark theme is required only when the configuration has a "darkmode" settings item;
        // in that case the file must both exist and parse.
        if (config.hasSettingsItem("darkmode")) {
            if (fileExists("darkTheme.json")) {
                try {
                    new BoltTheme(this, config, "darkTheme.json", true);
                } catch (Throwable e) {
                    App.getLog().d("Bundle %d validation failed: malformed dark theme - %s", version, e);
                    return false;
                }
            } else {
                App.getLog().d("Bundle %d validation failed: missing dark theme and darkmode settings item is enabled", version);
                return false;
            }
        }

        return true;
    }

    public final Map<String, String> loadLocalizedStringBundle() {
        return BoltBundle.loadLocalizedStringsFromFile(getFileAsString("strings.xml"));
    }
    /**
     * For a downloaded version this falls back to the packaged asset copy when the file is in
     * neither the locale folder nor the bundle root.
     */
    public String getFileAsString(String relpath) {
        TextStore textStore = null;
        if (version != 0) {
            String localPath = resolveBundlePath(relpath);
            if (localPath != null) {
                textStore = new TextStore(new File(localPath));
            }
        }
        // Reached for version 0, or when a downloaded bundle lacks the file.
        if (textStore == null) {
            String assetPath = resolveAssetBundlePath(relpath);

            Context context = App.getContext();
            textStore = new TextStoreAssets(context, assetPath);
        }

        return textStore.read();
    }

    /**
     * Returns null when the font is in neither the locale nor the root folder. Unlike
     * getFileAsString, a downloaded bundle does not fall back to assets here.
     */
    public Typeface createTypeface(String rel) {
        if (version == 0) {
            String path = resolveAssetBundlePath(rel);
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            Context context = App.getContext();
            return Typeface.createFromAsset(context.getAssets(), path);
        } else {
            final String filePath = resolveBundlePath(rel);
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }
            return Typeface.createFromFile(filePath);
        }
    }


    /**
     * Version 0 checks only assets and other versions check only downloaded files, matching where
     * createTypeface and getImageDrawable read from.
     */
    public boolean fileExists(String rel) {
        String path;
        if (version == 0) {
            path = resolveAssetBundlePath(rel);
        } else {
            path = resolveBundlePath(rel);
        }

        return !TextUtils.isEmpty(path);
    }


    /**
     * Returns null for a null key, a file that is not found or any IOException. Downloaded files
     * are opened a second time so BitmapUtils can compute decode options before the decoding
     * stream is read.
     */
    public BitmapDrawable getImageDrawable(String key) {
        if (key == null) { return null; }
        try {
            /* decide from which path to use */
            InputStream bis = null;
            BitmapFactory.Options options = null;
            Context context = App.getContext();
            if (version == 0) {
                String assetName = resolveAssetBundlePath(key);
                // For a missing asset the resolver gives "", open throws IOException, and the
                // catch returns null.
                bis = context.getAssets().open(assetName);
            } else {
                String filePath = resolveBundlePath(key);
                if (!TextUtils.isEmpty(filePath)) {
                    bis = new BufferedInputStream(new FileInputStream(filePath));
                    options = BitmapUtils.loadBitmapOptions(new FileInputStream(filePath));
                }
            }

            if (bis != null) {
                // The screen's pixel width and height are the limits passed to loadScaledBitmap;
                // options stays null for assets.
                final int MAX_WIDTH_PX = context.getResources().getDisplayMetrics().widthPixels;
                final int MAX_HEIGHT_PX = context.getResources().getDisplayMetrics().heightPixels;
                return new BitmapDrawable(context.getResources(), BitmapUtils.loadScaledBitmap(bis, options, MAX_WIDTH_PX, MAX_HEIGHT_PX));
            }

        } catch (IOException e) {
            App.getLog().i("image load error: %s, %s", key, e.getLocalizedMessage());
            return null;
        }
        // Reached when a downloaded bundle has no file for the key.
        App.getLog().i("image load error: %s (not in package)", key);
        return null;
    }


    public void getBitmapDrawable(String imageKey, final IRunnableWith<BitmapDrawable> callback) {
        getBitmapDrawable(imageKey, null, callback);
    }

    /**
     * Keys that are not http(s) run the callback at once on the caller's thread. Remote keys are
     * downloaded, decoded at requiredSize, and delivered later. imageKey must not be null because
     * startsWith is called on it directly.
     */
    public void getBitmapDrawable(String imageKey, Size requiredSize, IRunnableWith<BitmapDrawable> callback) {
        //do we need to download?
        if (!imageKey.startsWith("http://") && !imageKey.startsWith("https://")) {
            callback.run(getImageDrawable(imageKey));
            return;
        }

        App.getDownloader().download(imageKey, (response, captureError) -> {
            DownloaderUtils.decodeBitmapFromResponse(response, requiredSize, bitmap -> {
                // Posting to the main looper makes the callback run on the UI thread, whatever
                // thread the download or decode finished on.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    callback.run(bitmap == null ?  null : new BitmapDrawable(App.getContext().getResources(), bitmap));
                });
            });
        });
    }

    public String getNamedLocalisableUrl(String key) {
        String localisableUrl = StringUtils.getNamedLocalisableString(key);

        String prefix = "file://";
        String rawPath;
        if (version == 0) {
            rawPath = resolveAssetBundlePath("strings.xml");
            prefix += "/android_asset/";
        } else {
            rawPath = resolveBundlePath("strings.xml");
        }

        if (rawPath == null) {
            return "";
        }

        try {
            URI basePath = URI.create(rawPath);
            URI resolvedPath = basePath.resolve(localisableUrl);

            String urlString = resolvedPath.toString();
            if (!urlString.startsWith("https://") && !urlString.startsWith("http://")) {
                urlString  = prefix + urlString;

            }
            return urlString;

        } catch (IllegalArgumentException e) {
            return "";
        }

    }

    // Rewrites relative srcset entries as paths relative to the bundle (and locale) folder
    public String getNamedLocalisableSrcSet(String key) {
        String localisableSrcSet = StringUtils.getNamedLocalisableString(key);

        if (TextUtils.isEmpty(localisableSrcSet)) {
            return "";
        }

        try {
            // This canonical bundle root, with a trailing slash, is the prefix cut from resolved
            // absolute paths of downloaded bundles.
            String rawPath = getLocalBundlePathForVersion(version);
            String bundlePath = new File(rawPath).getCanonicalPath() + "/";

            String base;
            if (version == 0) {
                base = resolveAssetBundlePath("strings.xml");
            } else {
                base = resolveBundlePath("strings.xml");
            }

            if (base == null) {
                return "";
            }

            // Cuts "strings.xml" off the end and keeps the trailing slash, leaving its folder,
            // e.g. "bundle/fr/".
            int strLength = base.length();
            base = base.substring(0, strLength-"strings.xml".length());

            StringBuilder sb = new StringBuilder();
            // Each entry must be "url" or "url descriptor" with a single space between them. Any
            // other split count throws, and the catch below returns "" for the whole set.
            String[] entries = localisableSrcSet.split(",");

            for (String entry : entries) {
                String[] parts = entry.trim().split(" ");

                if (parts.length != 1 && parts.length != 2) {
                    throw new IllegalArgumentException("Malformed SrcSet");
                }

                if (sb.length() > 0) {
                    sb.append(',');
                }

                String url = parts[0];
                boolean isFullUrl = url.startsWith("https://") || url.startsWith("http://");
                if (!isFullUrl) {
                    // Canonicalizing collapses ".." segments. Example: downloaded base
                    // ".../bundles/3/bundle/fr/" with "img/a.png" gives
                    // ".../bundles/3/bundle/fr/img/a.png", then "fr/img/a.png" after the root is
                    // cut, then "img/a.png".
                    File f =new File(base + url);
                    String cpu = f.getCanonicalPath();
                    // The relative asset base canonicalizes against the process working directory,
                    // which is why a "/bundle/" prefix is cut here.
                    if (cpu.startsWith("/bundle/")) {
                        cpu = cpu.substring(8);
                    } else if (cpu.startsWith(bundlePath)) {
                        cpu = cpu.substring(bundlePath.length());
                    }

                    // Entries inside the current locale folder come out relative to it; entries
                    // elsewhere keep their folder name.
                    if (cpu.startsWith(localeTag + "/")) {
                        cpu = cpu.substring(localeTag.length() + 1);
                    }

                    url = cpu;
                }

                sb.append(url);

                if (parts.length == 2) {
                    sb.append(' ');
                    sb.append(parts[1]);
                }
            }

            return sb.toString();

        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null when neither the locale nor the root copy exists.
     */
    private String resolveBundlePath(String file) {
        // look first in the localized folder
        String resolvedPath = BoltBundle.getLocalBundlePathForVersion(version) + localeTag + "/" + file;
        if (!FileUtils.fileExistsAtPath(resolvedPath)) {
            resolvedPath = BoltBundle.getLocalBundlePathForVersion(version) + file;
        }
        if (!FileUtils.fileExistsAtPath(resolvedPath)) {
            return null;
        }
        return resolvedPath;
    }


    /**
     * Existence is tested by opening the asset and closing it at once; any IOException counts as
     * absent.
     */
    private boolean assetExistsAtPath(String path) {
        try {
            Context context = App.getContext();
            AssetManager assets = context.getAssets();
            InputStream inputStream = assets.open(path);
            inputStream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns "" rather than null when the asset is not found, so callers test the result with
     * TextUtils.isEmpty.
     */
    private String resolveAssetBundlePath(String file) {
        String localePath = "bundle/" + localeTag + "/" + file;
        if (assetExistsAtPath(localePath)) {
            return localePath;
        }
        String nonLocalePath = "bundle/" + file;
        if (assetExistsAtPath(nonLocalePath)) {
            return nonLocalePath;
        }
        return "";
    }

    public void revalidateLocales() {
        setLocale(getSupportedLocaleTagsForBundle());
    }

    /**
     * Splits the semicolon-separated R.string.locales resource after lowercasing it, and keeps
     * each tag whose folder holds strings.xml. It never returns an empty array, because the en-gb
     * default keeps setLocale's index 0 valid.
     */
    private String[] getSupportedLocaleTagsForBundle() {
        List<String> validLocales = new ArrayList<>();

        Context context = App.getContext();
        String localesStr = context.getString(R.string.locales);
        for (String localeTag : localesStr.toLowerCase().split(";")) {
            boolean exists;
            if (this.version == 0) {
                exists = assetExistsAtPath("bundle/" + localeTag + "/strings.xml");
            } else {
                String path = getLocalBundlePathForVersion(version) + localeTag + "/strings.xml";
                exists = FileUtils.fileExistsAtPath(path);
            }
            if (exists) {
                validLocales.add(localeTag);
            }
        }

        if (validLocales.isEmpty()) {
            App.getLog().d("Bundle detected NO available locales: defaulting to en-gb");
            return new String[] { "en-gb" };
        }

        App.getLog().d("Bundle detected available locales: %s", TextUtils.join(", ", validLocales));
        return validLocales.toArray(new String[] {});
    }

    // paths
    public static String getLocalBundleContainerPathForVersion(int version) {
        // For version 3 this names bundles/3/ under the app's files directory; the bundle content
        // itself sits one level deeper in bundle/.
        return FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "bundles/" + version + "/");
    }

    private static String getLocalBundlePathForVersion(int version) {
        return BoltBundle.getLocalBundleContainerPathForVersion(version) + "bundle/";
    }

    // strings
    private static Map<String, String> loadLocalizedStringsFromFile(String fileContent) {
        XMLDOMParser parser = new XMLDOMParser(fileContent.getBytes());
        Node[] nodes = parser.nodesFromQuery("resources/string");
        if (nodes == null) {
            return null;
        } else {
            Map<String, String> results = new HashMap<>();
            for (Node node: nodes) {
                NamedNodeMap attributes = node.getAttributes();
                String key = attributes.getNamedItem("name").getTextContent();
                String value = node.getTextContent();
                results.put(key, value);
            }
            return results;
        }
    }

    /**
     * Uses R.string.bundle_locale when it is among the supported tags, otherwise the first
     * supported tag. The match is exact and the supported tags are lowercase, so a bundle_locale
     * with capitals never matches. Example: locales "en-GB;fr" with only a fr folder gives ["fr"],
     * so localeTag becomes "fr".
     */
    private void setLocale(String[] supportedLocaleTagsForBundle) {
        Locale preferredLocale = null;
        String bundleTag = App.getContext().getString(R.string.bundle_locale);
        if (Arrays.asList(supportedLocaleTagsForBundle).contains(bundleTag)) {
            preferredLocale = Locale.forLanguageTag(bundleTag);
        } else {
            bundleTag = null;
        }
        if (bundleTag == null) {
            // bundles fall back to their first locale
            bundleTag = supportedLocaleTagsForBundle[0];
            preferredLocale = Locale.forLanguageTag(bundleTag);
        }

        App.getLog().d("Bundle selected locale %s and device locale %s", bundleTag, preferredLocale.toLanguageTag().toLowerCase());

        this.localeTag = bundleTag;
        this.preferredLocale = preferredLocale;
    }

}
