/*
 * Shows a full-screen, swipeable gallery of images in a dialog, built from a JSON string that
 * holds an "images" array and an optional "initialImage" index. Script injected into a WebView
 * builds that JSON when a figure is tapped or pinched and hands it to a JavaScript bridge, and
 * start() navigates here with it. onCreateView reads the arguments, merged with any saved state,
 * turns each entry into a GalleryImage, then fills the pager and selects the starting page. Each
 * page shown is reported to analytics, and onDestroyView unregisters the page callback and drops
 * the binding. While the dialog is resumed the activity may rotate freely, and on pause the
 * activity checks its orientation again.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentImageGalleryBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.ui.actions.ImageGalleryActions;
import com.altero.pugpigbolt.ui.adapter.ImageGalleryAdapter;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGalleryFragment extends BaseDialogFragment
	implements ImageGalleryActions
{
	private FragmentImageGalleryBinding binding = null;

	private Story story = null;

	private ViewPager2.OnPageChangeCallback pageChangedListener;

	/**
	 * Launch the ImageGalleryFragment from an Activity, passing in the json that encodes which images to display and where to start.
	 */
	public static void start (Activity activity, String imageJson, Story story) {
		// Only a TabContainerActivity can navigate here, so any other activity ignores the call.
		// The JSON is parsed just to check that the array is non-empty, and the unchanged string
		// is passed on to be parsed again in onCreateView.
		if (activity instanceof TabContainerActivity) {
			JSONObject imagesDetails = JSONUtils.parse(imageJson);
			JSONArray  images        = imagesDetails.optJSONArray("images");

			if (images != null && images.length() != 0) {
				((TabContainerActivity) activity).navigate(NavGraphDirections.actionGlobalImageGalleryFragment()
					.setImageJson(imageJson) // json encoding images (in an array "images") and the initial image index if any (tag "initialImage")
					.setStoryJson(story != null ? story.toString() : null) // json encoding the whole Story object or null
				);
			}
		}
	}

	public static void enableImageViewingForWebView (WebView webView) {
		String info = "(function() {\n" +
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
		// The script only wires up figures that are in the page at the moment it runs.
		webView.evaluateJavascript(info, null);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run in onCreate so the style is applied before the dialog is created.
		setStyle(STYLE_NORMAL, R.style.DialogTheme);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.binding = DataBindingUtil.inflate(
			inflater,
			R.layout.fragment_image_gallery,
			container,
			false
		);
		this.binding.setTheme(App.getTheme());

		this.binding.imagepager.setSaveEnabled(false); // prevent the ViewPager from saving its own state

		// The status bar is tinted to the image background colour, and the system bars are hidden.
		// A swipe brings them back only for a moment.
		Window window = requireDialog().getWindow();
		if (window != null) {
			ThemeUtils.themeStatusBar(
				window,
				App.getTheme().getContent_image_backgroundColour()
			);

			WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(
				window,
				window.getDecorView()
			);

			// Configure the behavior of the hidden system bars
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

			// Hide both the status bar and the navigation bar
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		}

		final List<ImageGalleryAdapter.GalleryImage> images = new ArrayList<>();
		// The value -1 means no usable start index, and it is turned into 0 before the pager is
		// used.
		int initialImage = -1;

		// Saved state is copied over the argument bundle itself, so any key in the saved state
		// replaces the argument of the same name.
		Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
		if (savedInstanceState != null) {
			bundle.putAll(savedInstanceState);
		}
		ImageGalleryFragmentArgs args = ImageGalleryFragmentArgs.fromBundle(bundle);
		String storyJson = args.getStoryJson();
		// The story is optional and is only passed on to analytics.
		this.story = (storyJson != null) ? new Story(storyJson) : null;
		String imagesJson = args.getImageJson();
		if (imagesJson != null) {
			JSONObject imagesDetails = JSONUtils.parse(imagesJson);
			JSONArray  imageArray    = imagesDetails.optJSONArray("images");

			if (imageArray != null) {
				for (int i = 0; i < imageArray.length(); i++) {
					JSONObject imageObj = (JSONObject) imageArray.opt(i);
					String     src      = imageObj.optString("src");
					// A proxy URL is rewritten to its source URL when a URL writer exists. The
					// gallery then loads that address, and the analytics name is taken from it.
					if (App.getURLWriter() != null && WebServer.isProxyUrl(src))
						src = App.getURLWriter().sourceURL(src);

					ImageGalleryAdapter.GalleryImage image = new ImageGalleryAdapter.GalleryImage(
						src,
						imageObj.optString("caption"),
						imageObj.optString("copyright")
					);
					images.add(image);
				}
			}
			// If initialImage is missing, the start index defaults to 0.
			initialImage = imagesDetails.optInt("initialImage", 0);
		}

		// With nothing to show, the gallery pops itself off the back stack. It still returns the
		// inflated root because onCreateView must return a view.
		if (images.isEmpty()) {
			NavController navController = FragmentKt.findNavController(this);
			navController.popBackStack();
			return this.binding.getRoot();
		}

		// An index past the end, for example 5 with 3 images, becomes -1 here and then 0 below.
		if (initialImage >= images.size()) {
			initialImage = -1;
		}

		// The adapter and the page callback are only set up while the fragment is attached.
		if (isAdded()) {
			binding.imagepager.setAdapter(new ImageGalleryAdapter(
				this,
				images
			));
			if (initialImage == -1) {
				initialImage = 0;
			}
			binding.imagepager.setCurrentItem(initialImage, false);
			// The callback is registered after setCurrentItem, so it does not report this first
			// jump. The first page is therefore tracked here directly.
			trackScreenViewForPosition(images.get(initialImage), initialImage);

			pageChangedListener = new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageSelected (int position) {
					// The position indexes the same list the adapter was given.
					trackScreenViewForPosition(images.get(position), position);
				}
			};
			binding.imagepager.registerOnPageChangeCallback(pageChangedListener);
		}

		return this.binding.getRoot();
	}

	@Override
	public void onResume () {
		super.onResume();

		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			// Full sensor rotation is allowed while the gallery is visible. onPause hands control
			// back through revalidateOrientation.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	@Override
	public void onPause () {
		super.onPause();

		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).revalidateOrientation();
		}
	}

	@Override
	public void onDestroyView () {
		if (binding != null)
		{
			if (pageChangedListener != null) {
				// Unregistering keeps the pager from calling back into the fragment after its view
				// is gone.
				binding.imagepager.unregisterOnPageChangeCallback(pageChangedListener);
			}

			// Cleanup binding
			this.binding = null;
		}
		story = null;
		super.onDestroyView();
	}

	@Override
	public void setScrollingEnabled (boolean userInputEnabled) {
		// This is exposed through ImageGalleryActions, and the adapter receives this fragment as
		// that interface. It does nothing once the view has been destroyed.
		if (this.binding != null) {
			this.binding.imagepager.setUserInputEnabled(userInputEnabled);
		}
	}

	/**
	 * The screen name is "/ImageGallery/" plus the last path component of the image URL. If that
	 * is null, the position is used instead, so page 2 becomes "/ImageGallery/2". Nothing is
	 * reported while the fragment has no activity.
	 */
	private void trackScreenViewForPosition (ImageGalleryAdapter.GalleryImage image, int position) {
		if (getActivity() == null) return;
		String name = URLUtils.lastPathComponentFromURLString(image.getUrl());
		if (name == null) {
			name = String.valueOf(position); // fall back to the position in the gallery
		}

		App.getAnalytics().setScreen(getActivity(), "/ImageGallery/" + name, this.story, null);
	}
}
