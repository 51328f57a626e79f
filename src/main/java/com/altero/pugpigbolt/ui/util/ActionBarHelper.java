/*
 * Places a logo drawable as a centred image, either as an ActionBar's custom view or inside a
 * FrameLayout used in place of one. Both paths build the image through logoFromDrawable, which
 * shows it unscaled and centred. The FrameLayout path also clears old content and narrows the logo
 * with side margins chosen by screen width. AppearanceUpdater is a callback interface declared
 * alongside them.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

public class ActionBarHelper {
    public interface AppearanceUpdater {
        void updateToolbarAppearance(String colourDescriptor, Typeface typeface, int textColour, int textTintColour);
        void applyDynamicActionBar(String logoUrl, String sectionTabUrl);
    }

    private static ImageView logoFromDrawable(Context context, Drawable drawable) {
        ImageView imageView = new ImageView(context, null);
        // CENTER leaves the drawable unscaled in the middle of the view; adjustViewBounds lets the
        // view size follow the drawable's aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageDrawable(drawable);
        imageView.setAdjustViewBounds(true);
        return imageView;
    }

    public static void setLogoForActionBar(Context context, ActionBar actionBar, Drawable drawable) {
        ActionBar.LayoutParams titleViewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        titleViewParams.setMargins(0, 0, 0, 0);
        // A custom view is only shown when custom display is enabled, so this must accompany
        // setCustomView.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(logoFromDrawable(context, drawable), titleViewParams);
    }

    public static void setLogoForActionBarView(Context context, FrameLayout actionBarView, Drawable drawable) {
        // Old content is always cleared, so a null drawable leaves the view empty.
        actionBarView.removeAllViews();
        if (drawable != null) {
            int logoPadding;
            // Screens wider than 320dp at their smallest get 64 per side and narrower ones 32; for
            // example a 360dp device uses 64, converted through Display.pixelToDp.
            if (context.getResources().getConfiguration().smallestScreenWidthDp > 320) {
                logoPadding = 64;
            } else {
                logoPadding = 32;
            }
            FrameLayout.LayoutParams centeredLogo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            centeredLogo.setMargins(Display.pixelToDp(logoPadding), 0, Display.pixelToDp(logoPadding), 0);
            actionBarView.addView(logoFromDrawable(context, drawable), centeredLogo);
        }
    }
}
