/*
 * Covers a view with a solid mask colour and an indeterminate spinner, shows it at full opacity,
 * and fades it out before setting it GONE. The spinner tint is chosen to contrast with the mask.
 * destroy drops both references, so show and hide must not be called after it.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import com.altero.pugpigbolt.R;

public class LoadingMaskHelper {
    private View             view;
    private ProgressBar progressBar;

    public LoadingMaskHelper(View view, int maskColour) {
        this.view = view;
        view.setBackgroundColor(maskColour);
        progressBar = view.findViewById(R.id.loading_indicator);
        // A luminance above 0.5 gives a black spinner, otherwise white; a white mask (luminance
        // 1.0) gets black.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.calculateLuminance(maskColour) > 0.5 ? Color.BLACK : Color.WHITE));
    }

    public void show() {
        // Opacity is restored here because hide leaves alpha at 0.
        view.setAlpha(1);
        progressBar.setIndeterminate(true);
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (view.getVisibility() == View.GONE) return;
        //have to make sure disable isIndeterminate when animate end or view dose not become gone
        view.animate().alpha(0).setListener(new AnimatorListener() {
            @Override
            public void onAnimationFinish() {
                if (view != null) {
                    progressBar.setIndeterminate(false);
                    view.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    public void destroy() {
        view = null;
        progressBar = null;
    }
}
