/*
 * Shows a swipeable pager of images that come from a page in a WebView.
 * enableImageViewingForWebView injects a script into the page. When the user clicks or pinches a
 * figure, the script builds a JSON description of the figure's image group and hands it to
 * pugpigBridgeService.openImageGallery. start launches this activity with that JSON and an
 * optional story as intent extras. onCreate sets up the layout, then runs setupWhenAppIsReady at
 * once or when the AppIsReady broadcast arrives; that method parses the images, shows the starting
 * one and records an analytics screen view for each page selected. onDestroy unregisters the
 * broadcast receiver and the page callback.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.ui.actions.ImageGalleryActions;
import com.altero.pugpigbolt.ui.adapter.ImageGalleryAdapter;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGalleryActivity extends BaseActivity implements ImageGalleryActions {

    /**
     * Intent extra keys written by start and read back in setupWhenAppIsReady.
     */
    private static final String BUNDLE_PARAM_JSON = "IMAGE_GALLERY_JSON";
    private static final String BUNDLE_PARAM_STORY = "IMAGE_GALLERY_STORY_JSON";

    private ActivityImageGalleryBinding binding = null;
    /**
     * Kept so onDestroy can unregister it; it stays null when there were no images to show.
     */
    private ViewPager2.OnPageChangeCallback pageChangedListener;
    /**
     * Only set when the app was not ready during onCreate.
     */
    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Passed along with every analytics screen view; it is null when no story extra was given.
     */
    private Story story = null;

    public static void enableImageViewingForWebView(WebView webView) {
        String getImageGalleryInfo = "(function() {\n" +
                "  function openImage(figId) {\n" +
                "    var clickedFigure = document.getElementById(figId);\n" +
                "    if (clickedFigure) {\n" +
                "      var figInfo = '{ \"images\" : [ ';\n" +
                "      var figures = [clickedFigure];\n" +
                "      var groupId = clickedFigure.getAttribute('data-image-group');\n" +
                "      if (groupId != null && groupId.length != 0) {\n" +
                "        figures = document.querySelectorAll('figure[data-image-group=\\'' + groupId + '\\']');\n" +
                "      }\n" +
                "      var startingImage = 0;\n" +
                "      for (var i = 0; i < figures.length; i++) {\n" +
                "        var f = figures[i];\n" +
                "        if (i != 0) {\n" +
                "          figInfo += ',';\n" +
                "        }\n" +
                "        figInfo += '{ ';\n" +
                "        if (figId === f.id) {\n" +
                "          startingImage = i;\n" +
                "        }\n" +
                "        figInfo += '\"imageId\" : \"' + (f.id ? f.id : '').replace(/\\\"/gi, '\\\\\\\"') + '\", ';\n" +
                "        var ie = f.getElementsByTagName('img');\n" +
                "        figInfo += '\"src\" : \"' + (ie.length ? ie[0].src : '').replace(/\\\"/gi, '\\\\\\\"') + '\", '\n" +
                "        var ce = f.getElementsByTagName('figcaption');\n" +
                "        figInfo += '\"caption\" : \"' + (ce.length ? ce[0].textContent : '').replace(/\\\"/gi, '\\\\\\\"') + '\", '\n" +
                "        var re = f.getElementsByClassName('copyright');\n" +
                "        figInfo += '\"copyright\" : \"' + (re.length ? re[0].textContent : '').replace(/\\\"/gi, '\\\\\\\"') + '\"'\n" +
                "        figInfo += '} ';\n" +
                "      }\n" +
                "      figInfo += '],';\n" +
                "      figInfo += '\"initialImage\" : ' + startingImage.toString() + ' }';\n" +
                "      pugpigBridgeService.openImageGallery(figInfo);\n" +
                "    }\n" +
                "  }\n" +
                "  var figs = document.querySelectorAll('figure');\n" +
                "  for (var i = 0; i < figs.length; i++) {\n" +
                "    var fig = figs[i];\n" +
                "    var figImages = fig.getElementsByTagName('img');\n" +
                "    if (figImages.length) {\n" +
                "      var figId = fig.id;\n" +
                "      if (figId == '') {\n" +
                "        figId = 'pugpigFigure' + i;\n" +
                "        fig.setAttribute('id', figId);\n" +
                "      }\n" +
                "      if (fig.getAttribute('data-image-nozoom') == null) {\n" +
                "        fig.addEventListener('gesturechange', function(e) {\n" +
                "          e.preventDefault();\n" +
                "          if (e.scale > 1.2) openImage(this.id);\n" +
                "        }, true);\n" +
                "        fig.addEventListener('click', function(e) {\n" +
                "          e.preventDefault();\n" +
                "          openImage(this.id)\n" +
                "        }, true);\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}())";
        // There is no result callback, so the script's return value is ignored.
        webView.evaluateJavascript(getImageGalleryInfo, null);
    }

    private void setupWhenAppIsReady(Bundle savedInstanceState) {

        final List<ImageGalleryAdapter.GalleryImage> images = new ArrayList<>();
        // -1 means no usable starting image was given.
        int initialItem = -1;

        // Retrieve info from the intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String storyJson = extras.getString(BUNDLE_PARAM_STORY);
            story = null;
            if (storyJson != null) {
                story = new Story(storyJson);
            }
            String galleryJson = extras.getString(BUNDLE_PARAM_JSON);
            if (galleryJson != null) {
                JSONObject gallery = JSONUtils.parse(galleryJson);
                JSONArray imagesJson = gallery.optJSONArray("images");
                if (imagesJson != null) {
                    for (int i = 0; i < imagesJson.length(); i++) {
                        final JSONObject image = (JSONObject) imagesJson.opt(i);
                        String src =  image.optString("src");
                        // Image URLs served through the local web server are mapped back to their
                        // source URLs before use, when a URL writer exists.
                        if (App.getURLWriter() != null && WebServer.isProxyUrl(Uri.parse(src))) {
                            src = App.getURLWriter().sourceURL(src);
                        }
                        images.add(new ImageGalleryAdapter.GalleryImage(src, image.optString("caption"), image.optString("copyright")));
                    }
                }
                // Defaults to 0 when the JSON has no initialImage.
                initialItem = gallery.optInt("initialImage", 0);
            }
        }

        // With nothing to show, the activity closes straight away.
        if (images.isEmpty()) {
            finish();
        } else {
            // Start showing images
            if (initialItem >= images.size()) {
                initialItem = -1;
            }
            ImageGalleryAdapter adapter = new ImageGalleryAdapter(this, images);
            binding.imagepager.setAdapter(adapter);
            binding.imagepager.setCurrentItem(initialItem != -1 ? initialItem : 0, false);
            // The starting page's screen view is recorded here directly; later pages are recorded
            // by the callback below.
            trackScreenViewForPosition(images.get(initialItem != -1 ? initialItem : 0), initialItem != -1 ? initialItem : 0);
            pageChangedListener = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    trackScreenViewForPosition(images.get(position), position);
                }
            };
            binding.imagepager.registerOnPageChangeCallback(pageChangedListener);
        }
    }

    /**
     * Launches only when the JSON has a non-empty images array. The story travels as its toString
     * form and is rebuilt with new Story(String) in setupWhenAppIsReady.
     */
    static public void start(Activity parentActivity, String imageGalleryJson, Story story) {
        JSONObject gallery = JSONUtils.parse(imageGalleryJson);
        JSONArray imagesJson = gallery.optJSONArray("images");
        if (imagesJson != null && imagesJson.length() != 0) {
            Intent intent = new Intent(parentActivity, ImageGalleryActivity.class);
            intent.putExtra(BUNDLE_PARAM_JSON, imageGalleryJson);
            if (story != null) {
                intent.putExtra(BUNDLE_PARAM_STORY, story.toString());
            }
            parentActivity.startActivity(intent);
        }
    }

    private void trackScreenViewForPosition(ImageGalleryAdapter.GalleryImage image, int position) {
        // The analytics path uses the last path component of the image URL; for example, a URL
        // ending in photos/cat.jpg gives /ImageGallery/cat.jpg. When that is null, the page index
        // is used instead.
        String url = URLUtils.lastPathComponentFromURLString(image.getUrl());
        if (url == null) {
            url = String.valueOf(position);
        }
        App.getAnalytics().setScreen(this, "/ImageGallery/" + url, story, null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);
        binding.setTheme(App.getTheme());
        // The pager does not save its own state, so after recreation the position comes from
        // initialImage in the intent again.
        binding.imagepager.setSaveEnabled(false);
        clearFragments();
        // Setup needs App state such as the URL writer, so it waits for the AppIsReady broadcast
        // when the app is not ready yet.
        if (App.isReady()) {
            setupWhenAppIsReady(savedInstanceState);
        } else {
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> intentActions = new HashMap<>();
            intentActions.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle args) {
                    setupWhenAppIsReady(savedInstanceState);
                }
            });
            localBroadcastReceiver = AppBroadcastReceiver.register(this, intentActions);
        }
    }

    @Override
    protected void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        // binding is always set by onCreate, so only the callback needs a null check.
        if (pageChangedListener != null)
            binding.imagepager.unregisterOnPageChangeCallback(pageChangedListener);
        super.onDestroy();
    }

    @Override
    protected boolean shouldPortraitLock() {
        return false;
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        binding.imagepager.setUserInputEnabled(enabled);
    }
}
