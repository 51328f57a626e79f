/*
 * Helpers for the reading-screen tests. The app is started the way the launcher starts it,
 * optionally with a deep link, and then fragments, the timeline page and its bridge are reached by
 * waiting on the main looper until they exist. Bridge methods are called by reflection, as the
 * page's script would call them. ShadowPdfProcessor replaces the native PDF renderer so PDF
 * screens can load and count their renders.
 */
package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.tabs.TabsTesting;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The reading screens' tests: the app started as the launcher starts it, waits on the stand-in, the page bridge. */
public final class ReadingTesting {
    /** A returning reader's start (first-run onboarding and consent done), with an optional link to open. */
    public static TabContainerActivity tabs(Intent deepLink) {
        // Marks first-run onboarding and consent as done before the launcher decides where to go.
        TabsTesting.passFirstRun();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Only the link's action and data are copied onto the launcher's intent, so the tab host's
        // component and extras are kept.
        if (deepLink != null) next.setAction(deepLink.getAction()).setData(deepLink.getData());
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    /** Runs the main looper, its clock keeping pace, until probe gives a value other than null or false (the stand-in answers on other threads). */
    public static <T> T await(Supplier<T> probe) {
        // There is a 20 s deadline; each round advances the looper's clock by 50 ms, so delayed
        // posts fire as time passes.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T value = probe.get();
            // null and Boolean.FALSE both mean "not yet", so the probe can return either a value
            // or a boolean.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // An interrupt becomes an AssertionError, so callers don't need to declare
            // InterruptedException.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Only fragments whose view exists match, so a fragment that is created but not yet
            // laid out is passed over and the wait goes on.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    public static <T extends Fragment> T find(TabContainerActivity tabs, Class<T> type) {
        // Waits up to 20 s and fails if no fragment of the type gets a view.
        return await(() -> find(tabs.getSupportFragmentManager(), type));
    }

    /** The stories the timeline tab gives its page. */
    public static JSONArray stories(TabContainerActivity tabs) {
        return await(() -> {
            try {
                JSONArray stories = new JSONObject((String) call(timelinePage(tabs), "stories")).getJSONArray("stories");
                // An empty list returns null, so the wait continues until the timeline has loaded
                // at least one story.
                return stories.length() > 0 ? stories : null;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    public static WebView timelinePage(TabContainerActivity tabs) {
        // Waits for the timeline fragment and then reads its WebView; a layout without
        // R.id.webview would return null.
        return find(tabs, TimelineFragment.class).getView().findViewById(R.id.webview);
    }

    /** A tap on a story of the timeline page: the carousel, waited on until its first page has a fragment. */
    public static ContentGroupFragment openStory(TabContainerActivity tabs, String storyJson) {
        // Calls the same bridge method the page calls when a story is tapped, with the story's
        // JSON.
        call(timelinePage(tabs), "viewArticle", storyJson);
        ContentGroupFragment group = find(tabs, ContentGroupFragment.class);
        // Waits until page 0 of the carousel has a fragment with a view, so callers can use it at
        // once.
        await(() -> page(group, 0));
        return group;
    }

    public static ContentFragment page(ContentGroupFragment group, int position) {
        ViewPager2 pager = group.getView().findViewById(R.id.viewpager);
        // The adapter is missing until the group has set up its pager, and getFragment can be null
        // before the page exists; both cases give null.
        ContentFragment page = pager.getAdapter() == null ? null : ((ArticleContentPagerAdapter) pager.getAdapter()).getFragment(position);
        return page != null && page.getView() != null ? page : null;
    }

    /** Calls a @JavascriptInterface method of the page bridge of webView, as the page's script does. */
    public static Object call(WebView webView, String method, Object... args) {
        // Waits until the bridge has been added to the WebView, because the page adds it after
        // loading starts.
        Object bridge = await(() -> shadowOf(webView).getJavascriptInterface("pugpigBridgeService"));
        try {
            for (Method m : bridge.getClass().getMethods()) {
                // Matching is by name and argument count only, so for overloads with the same
                // count, whichever getMethods returns first is called.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // The cause is unwrapped, so the error the bridge method threw is reported instead of
            // the reflection wrapper.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** Stands in for pdfium, which Robolectric lacks: page count and page size from the PDF's own objects; rendering is counted. */
    @Implements(PdfProcessor.class)
    public static class ShadowPdfProcessor {
        /**
         * Static and never reset here, so tests compare it before and after an action instead of
         * reading a total.
         */
        public static int renders;
        private int pages;
        private int width;
        private int height;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // ISO-8859-1 maps each byte to one char, so binary content survives and the regular
            // expression can scan it.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!pdf.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
            // \b keeps /Pages from matching. Without DOTALL, . stops at line ends, so /Type /Page
            // and its MediaBox must be on the same line; "/Type /Page /MediaBox [0 0 612 792]"
            // gives 612 by 792.
            Matcher page = Pattern.compile("/Type\\s*/Page\\b.*?/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)").matcher(pdf);
            while (page.find()) {
                // Every match counts as a page, but only the first page's size is kept, and every
                // page reports that size.
                if (pages++ == 0) { width = Integer.parseInt(page.group(1)); height = Integer.parseInt(page.group(2)); }
            }
        }

        @Implementation protected int getNumPages() { return pages; }
        @Implementation protected int getPageWidth(int page) { return width; }
        @Implementation protected int getPageHeight(int page) { return height; }
        @Implementation protected void retainPage(int page) { }
        @Implementation protected void releasePage(int page) { }
        @Implementation protected void ensurePdfDestroyed() { }

        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
            renders++;
        }
    }
}
