/*
 * Drives the article's image gallery the way the page's figure script does, by calling the
 * bridge's openImageGallery with a JSON list of figures. article opens the first timeline story
 * and returns its WebView. figures then builds the payload from that WebView's last loaded URL, so
 * it must run after article. The tests check the dialog fragment, its pager and the shown image
 * page, and also check which input opens nothing at all.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.ReadingTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GalleryTest {
    /** What the page's figure script sends for news-1's two images, starting at the given one. */
    static String figures(WebView article, int initialImage) {
        // The shadow WebView records the URL it last loaded, which is the article page, so image
        // sources share its host and path root.
        String page = shadowOf(article).getLastLoadedUrl();
        // Keeps everything before "/news/" and appends "/media/", so base + "/news/…" becomes base
        // + "/media/"; a URL without "/news/" makes indexOf return -1 and substring throw.
        String media = page.substring(0, page.indexOf("/news/")) + "/media/";
        return "{\"images\": [{\"imageId\": \"pugpigFigure0\", \"src\": \"" + media + "cover-2024-01.png\", \"caption\": \"\", \"copyright\": \"\"},"
                + "{\"imageId\": \"pugpigFigure1\", \"src\": \"" + media + "cover-2024-02.png\", \"caption\": \"The February cover\", \"copyright\": \"Stand-in press\"}],"
                + "\"initialImage\": " + initialImage + "}";
    }

    static WebView article(TabContainerActivity tabs) throws Exception {
        // Takes the first story id the timeline lists, opens it, and returns the WebView on pager
        // page 0 of the opened story.
        return page(openStory(tabs, stories(tabs).getString(0)), 0).getView().findViewById(R.id.webview);
    }

    @Test
    public void aFigureOpensTheGalleryOnTheStoryImages() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView article = article(tabs);
        // initialImage 1 asks the gallery to open on the second of the two figures.
        call(article, "openImageGallery", figures(article, 1));
        ImageGalleryFragment gallery = find(tabs, ImageGalleryFragment.class);
        assertTrue(gallery.getDialog().isShowing());
        ViewPager2 images = gallery.getView().findViewById(R.id.imagepager);
        assertEquals(2, images.getAdapter().getItemCount());
        // The pager starts on the requested index rather than on 0.
        assertEquals(1, images.getCurrentItem());
        GalleryImageFragment shown = find(tabs, GalleryImageFragment.class);
        ImageView image = shown.getView().findViewById(R.id.gallery_image);
        // The drawable is set asynchronously, so this polls until the image view has one.
        await(() -> image.getDrawable());
        assertEquals(60, image.getDrawable().getIntrinsicWidth());
        // The counter is one-based: index 1 of 2 figures shows "2 / 2".
        assertEquals("2 / 2", ((TextView) shown.getView().findViewById(R.id.gallery_count)).getText().toString());
        assertEquals("The February cover", ((TextView) shown.getView().findViewById(R.id.gallery_caption)).getText().toString());
    }

    @Test
    public void noImagesOpenNothingAndAStartPastTheEndShowsTheFirst() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView article = article(tabs);
        // An empty image list and a payload that isn't JSON are both sent before anything is
        // checked.
        call(article, "openImageGallery", "{\"images\": [], \"initialImage\": 0}");
        call(article, "openImageGallery", "not json");
        // A condition that is already true still lets queued main-thread work run once, so a
        // gallery opened by either call would be found below.
        await(() -> true);
        assertNull(find(tabs.getSupportFragmentManager(), ImageGalleryFragment.class));

        // Start index 5 is past the end of a two-figure list, and the pager falls back to index 0.
        call(article, "openImageGallery", figures(article, 5));
        ViewPager2 images = find(tabs, ImageGalleryFragment.class).getView().findViewById(R.id.imagepager);
        assertEquals(0, images.getCurrentItem());
    }
}
