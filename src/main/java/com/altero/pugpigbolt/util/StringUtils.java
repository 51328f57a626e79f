/*
 * Public getters resolve a name through lookup. They then format it with arguments, pick a plural
 * variant by locale, or fill {{key}} placeholders from a callback. Resource-id callers are
 * converted to entry names first, so an override with that name applies to them as well. The class
 * also compares dotted version strings numerically and colours a whole string with one span.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.icu.text.PluralRules;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.altero.pugpigbolt.App;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localised strings: a name is looked up first in the active bundle's strings (localizedOverrides)
 * and then in the app's string resources.
 */
public class StringUtils {
    /**
     * Keyed by resource entry name; when null, only resources are used. A key mapped to null hides
     * the resource and reads as unknown.
     */
    public static Map<String, String> localizedOverrides;

    /**
     * Non-greedy, so "{{a}} and {{b}}" yields the keys a and b rather than one key spanning both.
     * Keys are not trimmed.
     */
    private static final Pattern substitutionPattern = Pattern.compile("\\{\\{(.*?)\\}\\}");

    public static String getLocalisableString(int resId, Object... formatArgs) {
        // The id is turned into its entry name so that an override with that name wins over the
        // resource.
        return getNamedLocalisableString(App.getContext().getResources().getResourceEntryName(resId), formatArgs);
    }

    /**
     * An unknown name gives "", never null.
     */
    public static String getNamedLocalisableString(String name, Object... formatArgs) {
        String value = lookup(name);
        if (value == null) {
            return "";
        }
        // Formatting runs only when arguments are given, so a lone "%" in a string used without
        // arguments is not parsed as a format.
        return formatArgs.length > 0 ? String.format(value, formatArgs) : value;
    }

    public static boolean hasLocalisableString(String name) {
        return lookup(name) != null;
    }

    /**
     * The first argument is the quantity. It picks the string "<name>_<plural category>" (for
     * example "_one", "_other") when present, else "<name>"; all arguments fill the string.
     */
    public static String getLocalisableQuantityString(String name, Object... args) {
        // args must not be empty, and args[0] must read as a number such as 2 or "2.5"; otherwise
        // this throws.
        double quantity = Double.parseDouble(String.valueOf(args[0]));
        // Rules follow the first configured locale. In English, 1 selects "one" and 2 selects
        // "other", so "items" with quantity 1 looks for "items_one".
        String category = PluralRules.forLocale(App.getContext().getResources().getConfiguration().getLocales().get(0)).select(quantity);
        String pluralName = name + "_" + category;
        // The quantity stays in args, so the chosen string can place it with a format such as
        // %1$s.
        return getNamedLocalisableString(hasLocalisableString(pluralName) ? pluralName : name, args);
    }

    public static String getLocalisableQuantityString(int resId, Object... args) {
        return getLocalisableQuantityString(App.getContext().getResources().getResourceEntryName(resId), args);
    }

    public static String getNamedLocalisableStringWithSubstitutions(String name, ICallableWith<String, String> substitutions) {
        return stringWithSubstitutions(getNamedLocalisableString(name), substitutions);
    }

    /**
     * Replaces each "{{key}}" with the callback's value for key; a null value becomes "".
     */
    public static String stringWithSubstitutions(String template, ICallableWith<String, String> substitutions) {
        Matcher matcher = substitutionPattern.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = substitutions.call(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in a value literal; without it, "$5" would be
            // read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing or non-numeric
     * part counts as 0. Returns <0, 0 or >0.
     */
    public static int versionCompare(String version1, String version2) {
        // split drops trailing empty parts, so "1.2." reads as "1.2".
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int result = Integer.compare(versionPart(parts1, i), versionPart(parts2, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public static CharSequence colouredString(String text, int colour) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(colour), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    private static String lookup(String name) {
        if (localizedOverrides != null && localizedOverrides.containsKey(name)) {
            return localizedOverrides.get(name);
        }
        Context context = App.getContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which becomes null here.
        return resId != 0 ? context.getString(resId) : null;
    }

    private static int versionPart(String[] parts, int index) {
        // Only the leading digits count, so "3rc1" gives 3 and "beta" gives 0. A digit run beyond
        // int range throws NumberFormatException.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
