package com.altero.pugpigbolt.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;
import com.altero.pugpigbolt.util.StringUtils;

import okhttp3.Response;

/**
 * This Fragment is responsible for presenting an Image fullscreen.
 * Image is fetched if needed, with a progress bar shown while downloading.
 * Caption, copyright and info text are displayed if available.
 * Image can be dismissed to return to the previous Fragment.
 */
public class GalleryImageFragment extends Fragment {
    /**
     * Non-null only between onCreateView and onDestroyView; posted and download callbacks return
     * early when it is null.
     */
    private FragmentGalleryImageBinding binding = null;
    private String url;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gallery_image, container, false);
        binding.setTheme(App.getTheme());

        // Saved state is copied into the arguments bundle itself, so any key present in both takes
        // the saved value.
        Bundle bundle;
        if (getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }
        // Missing text keys come back as empty strings, while a key present with a null value
        // makes fromBundle throw IllegalArgumentException.
        GalleryImageFragmentArgs fragmentArgs = GalleryImageFragmentArgs.fromBundle(bundle);

        url = fragmentArgs.getUrl();
        String caption = fragmentArgs.getCaption();
        String copyright = fragmentArgs.getCopyRightMessage();
        String infoText = fragmentArgs.getCountMessage();

        // A max of 3 lines is the collapsed state; the click listener reads getMaxLines() == 3 as
        // its expanded/collapsed flag, so 3 and 100 must stay distinct.
        binding.galleryCaption.setMaxLines(3);
        binding.galleryCaption.setText(caption);
        binding.galleryCopyright.setText(copyright);
        binding.galleryCount.setText(infoText);

        // Add a truncation after 3 lines if the text doesn't fit
        binding.galleryCaption.post(this::addCaptionCustomTruncation);
        // Enable showing the full caption when clicked.
        binding.galleryCaption.setOnClickListener(v -> {
            // Animates the height change between the collapsed and expanded caption.
            TransitionManager.beginDelayedTransition((ViewGroup) getView(), new AutoTransition());
            if (binding.galleryCaption.getMaxLines() == 3) {
                // The truncated text replaced the caption, so the full caption must be restored
                // before expanding.
                binding.galleryCaption.setText(caption);
                binding.galleryCaption.setMaxLines(100);
            } else {
                binding.galleryCaption.setMaxLines(3);
                addCaptionCustomTruncation();
            }
        });

        // Must run after url is assigned above, since startFetchImage reads the field.
        startFetchImage();

        View root = binding.getRoot();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            binding.galleryCaptionContainer.setPadding(cutout.left, 0, cutout.right, cutout.bottom);
            positionCopyright();
            return WindowInsetsCompat.CONSUMED;
        });
        return root;
    }

    /**
     * Cuts the caption so that "..." plus the localised postfix end exactly where the third line
     * ends, for example a third line ending at offset 120 with a 9-character postfix keeps 108
     * characters. It does nothing when no layout exists yet, which is why it is posted, and it
     * also runs when the text is exactly three lines long.
     */
    private void addCaptionCustomTruncation() {
        if (binding == null) {
            return;
        }
        Layout layout = binding.galleryCaption.getLayout();
        if (layout != null) {
            final int lineCount = layout.getLineCount();
            if (lineCount >= 3) {
                String postFix = StringUtils.getLocalisableString(R.string.content_image_caption_viewmore);
                final int end = layout.getLineEnd(2);
                CharSequence text = binding.galleryCaption.getText();
                // Without this check the cut point could be zero or negative; in that case the
                // text is left as it is.
                if (end > postFix.length() + 3) {
                    text = text.subSequence(0, end - postFix.length() - 3);
                    // Concatenation turns the text into a plain String, so any spans in the
                    // original caption are dropped.
                    text = text + "...";

                    final SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(text);
                    final int start = builder.length();
                    builder.append(postFix);
                    final int after = builder.length();
                    BoltTheme.FontStyle spanStyle = App.getTheme().getContent_image_caption_viewmore_fontstyle();
                    // The theme style is applied only when one is defined and the postfix actually
                    // added characters.
                    if (spanStyle != null && start != after) {
                        spanStyle.applyToSpan(builder, start, after);
                    }
                    binding.galleryCaption.setText(builder);
                    // Restores the collapsed value that the click listener checks.
                    binding.galleryCaption.setMaxLines(3);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling these makes pending callbacks stop before they reach destroyed views.
        binding = null;
        url = null;
    }

    /**
     * With a null or empty url nothing is fetched and the progress view stays. On a failed
     * response, an empty body or an undecodable image the response is still closed but showImage
     * is never called. The exception argument is not read.
     */
    void startFetchImage() {
        if (!TextUtils.isEmpty(url)) {
            App.getDownloader().download(url, (Response response, Exception ex) -> {
                if (response != null) {
                    // In case of errors we skip showing the image, and stay on initial transparent view.
                    if (response.isSuccessful() && response.body() != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        if (bitmap != null) {
                            // Null when the fragment is no longer attached, in which case the
                            // bitmap is discarded.
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> showImage(bitmap));
                            }
                        }
                    }
                    // Runs after decodeStream has read the stream, so closing here does not cut
                    // the image short.
                    response.close();
                }
            });
        }
    }

    void showImage(Bitmap bitmap) {
        if (binding == null) {
            return;
        }
        // Handle progress and caption/count/copyright.
        binding.galleryProgress.setVisibility(View.GONE);
        ((ViewGroup) binding.galleryProgress.getParent()).removeView(binding.galleryProgress);

        boolean hasCaption = !TextUtils.isEmpty(binding.galleryCaption.getText());
        boolean hasCount = !TextUtils.isEmpty(binding.galleryCount.getText());
        boolean hasCopyright = !TextUtils.isEmpty(binding.galleryCopyright.getText());

        // An empty caption becomes INVISIBLE rather than GONE, so it still takes up layout space.
        binding.galleryCaption.setVisibility(hasCaption ? View.VISIBLE : View.INVISIBLE);
        binding.galleryCount.setVisibility(hasCount ? View.VISIBLE : View.GONE);
        binding.galleryCaptionContainer.setVisibility((hasCaption || hasCount) ? View.VISIBLE : View.GONE);
        binding.galleryCopyright.setVisibility(hasCopyright ? View.VISIBLE : View.GONE);

        if (hasCopyright) {
            positionCopyright();
        }

        // Handle setting up the image.
        binding.galleryImage.setVisibility(View.VISIBLE);
        binding.galleryImage.setImageBitmap(bitmap);
        binding.galleryImage.setOnDismiss(() -> FragmentKt.findNavController(this).popBackStack());
    }

    private void positionCopyright() {
        if (binding == null || binding.galleryCopyright.getVisibility() != View.VISIBLE) {
            return;
        }

        boolean isRtl = LayoutDirectionUtils.isRtl();
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(binding.getRoot());
        if (windowInsets  != null) {
            Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int spacing = Display.dpToPixels(2);
            int padding = Display.dpToPixels(18);
            // After rotation the text's end side faces the top of the screen and its bottom side
            // faces a screen edge, so cutout.top pads the end side and cutout.left or cutout.right
            // pads the bottom. The base padding is 2dp vertically and 18dp horizontally.
            if (isRtl) {
                binding.galleryCopyright.setPadding(padding + cutout.top, spacing, padding, spacing + cutout.left);
            } else {
                binding.galleryCopyright.setPadding(padding, spacing, padding + cutout.top, spacing + cutout.right);
            }
        }
        // Because the text runs vertically, its width is capped by getScreenMinorSize() minus the
        // caption's measured height.
        binding.galleryCopyright.setMaxWidth(App.getDevice().getScreenMinorSize() - binding.galleryCaption.getMeasuredHeight());
        // Passing 0 for both specs means UNSPECIFIED, so the size comes from the text and padding
        // within the max width.
        binding.galleryCopyright.measure(0,0);
        int width = binding.galleryCopyright.getMeasuredWidth();
        int height = binding.galleryCopyright.getMeasuredHeight();

        if (isRtl) {
            // RTL:
            // For RTL, rotate the TextView +90 and align TOP|RIGHT
            // Move the TextView x = the rotated TextView height, so it's just inside the RIGHT side of screen.
            binding.galleryCopyright.setPivotX(0);
            binding.galleryCopyright.setPivotY(0);
            binding.galleryCopyright.setRotation(90);
            // Rotating +90 about (0,0) puts the box at x -height..0; translating by height moves
            // it back to x 0..height.
            binding.galleryCopyright.setTranslationX(height);
        } else {
            // LTR:
            // For LTR, rotate the TextView -90, and align BOTTOM|RIGHT.
            // Move the TextView x = TextView width - TextView height,
            // and y = +TextView width, so it's just inside the BOTTOM of screen
            binding.galleryCopyright.setPivotX(0);
            binding.galleryCopyright.setPivotY(0);
            binding.galleryCopyright.setRotation(-90);
            // Rotating -90 about (0,0) turns a 300x40 box into x 0..40, y -300..0; translating by
            // (260, 300) moves it to x 260..300, y 0..300.
            binding.galleryCopyright.setTranslationY(width);
            binding.galleryCopyright.setTranslationX(width - height);
        }
    }
}
