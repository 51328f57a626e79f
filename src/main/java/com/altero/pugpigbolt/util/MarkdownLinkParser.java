/*
 * Scans markdown for link syntax and rebuilds it in a SpannableStringBuilder. Plain text between
 * matches is copied as it is, and each link is replaced by its label with a ClickableSpan over it.
 * A tap first goes to the optional callback, then either out through UriUtils.launchUri or into
 * App.handleDeepLink with the given source and stack flag. The shorter overloads pass null for the
 * source, font style and tap callback.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltTheme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the [text](url) links of a short markdown string into coloured clickable spans; the rest
 * of the string is kept as it is.
 */
public class MarkdownLinkParser {
    public enum LinkBehaviour {
        /** opens the URL outside the app */
        system,
        /** routes the URL through App.handleDeepLink */
        app,
        /** like app, but starts the tabs activity as a fresh task stack */
        app_reset_stack
    }

    /**
     * Group 1 is the label and cannot contain ']'; group 2 is the target and cannot contain ')',
     * so a target with ')' is cut there. For example, "[Help](/help)" gives label Help and target
     * /help.
     */
    private static final Pattern linkPattern = Pattern.compile("\\[([^\\]]*)\\]\\(([^)]*)\\)");

    public static Spanned spannedStringFromMarkdownString(Context context, String markdown, LinkBehaviour behaviour, int linkColour) {
        return spannedStringFromMarkdownString(context, null, markdown, behaviour, linkColour, null);
    }

    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String markdown, LinkBehaviour behaviour, int linkColour) {
        return spannedStringFromMarkdownString(context, source, markdown, behaviour, linkColour, null);
    }

    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String markdown, LinkBehaviour behaviour, int linkColour, BoltTheme.FontStyle linkFontStyle) {
        return spannedStringFromMarkdownString(context, source, markdown, behaviour, linkColour, linkFontStyle, null);
    }

    /**
     * onLinkTapped, when given, receives a tapped link's URL before the link is followed.
     */
    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String markdown, LinkBehaviour behaviour, int linkColour, BoltTheme.FontStyle linkFontStyle, IRunnableWith<Uri> onLinkTapped) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        Matcher matcher = linkPattern.matcher(markdown);
        // end is the first markdown index not yet copied; each pass copies from end to the start
        // of the match.
        int end = 0;
        while (matcher.find()) {
            result.append(markdown, end, matcher.start());
            // start is an index in the output, not in markdown, because earlier links have already
            // shrunk to their labels: "See [a](/x) and [b](/y)" puts b at output index 10.
            int start = result.length();
            result.append(matcher.group(1));
            // The target is trimmed, so "[a]( /x )" links to /x.
            final Uri uri = Uri.parse(matcher.group(2).trim());
            // Each span captures its own uri. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing
            // over text appended after the label later in the loop. Taps reach onClick only when
            // the TextView has a link movement method.
            result.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (onLinkTapped != null) {
                        onLinkTapped.run(uri);
                    }
                    // The callback has already run by this point, so it hears of every tap before
                    // any navigation starts.
                    if (behaviour == LinkBehaviour.system) {
                        UriUtils.launchUri(context, uri, false);
                    } else {
                        App.handleDeepLink(context, uri, source, behaviour == LinkBehaviour.app_reset_stack);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint paint) {
                    paint.setColor(linkColour);
                }
            }, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The font style covers the same label range as the click span.
            if (linkFontStyle != null) {
                linkFontStyle.applyToSpan(result, start, result.length());
            }
            end = matcher.end();
        }
        // Copies the tail after the last link; with no links at all, the whole string comes back
        // unchanged as spanned text.
        result.append(markdown, end, markdown.length());
        return result;
    }
}
