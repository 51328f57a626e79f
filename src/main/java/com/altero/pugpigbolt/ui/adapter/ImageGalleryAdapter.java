package com.altero.pugpigbolt.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.GalleryImageFragment;
import com.altero.pugpigbolt.ui.fragment.GalleryImageFragmentArgs;

import java.util.List;

/**
 * FragmentStateAdapter with one GalleryImageFragment per image, each counting its place, e.g.
 * "2 / 5".
 */
public class ImageGalleryAdapter extends FragmentStateAdapter {
    private final List<GalleryImage> images;

    public ImageGalleryAdapter(@NonNull FragmentActivity host, List<GalleryImage> images) {
        super(host);
        this.images = images;
    }

    public ImageGalleryAdapter(@NonNull Fragment host, List<GalleryImage> images) {
        super(host);
        this.images = images;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions run from 0 to size minus 1, and the count shown is 1-based: position 0 of 3
        // images gives "1 / 3".
        GalleryImage image = images.get(position);
        Fragment fragment = new GalleryImageFragment();
        fragment.setArguments(new GalleryImageFragmentArgs.Builder()
                .setUrl(image.url)
                .setCaption(image.caption)
                .setCopyRightMessage(image.copyright)
                .setCountMessage((position + 1) + " / " + images.size())
                .build().toBundle());
        return fragment;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class GalleryImage {
        private final String url;
        private final String caption;
        private final String copyright;

        public GalleryImage(String url, String caption, String copyright) {
            this.url = url;
            this.caption = caption;
            this.copyright = copyright;
        }

        public String getUrl() {
            return url;
        }
    }
}
