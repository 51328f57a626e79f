/*
 * Sets up an error panel from a layout's intro, description and retry button, styling each from
 * the app theme. It then shows the panel with a message, optionally fading it in, and can hide it
 * again. Click handling for the retry button is left to callers through the public fields.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

public class LoadingErrorViewHelper {
    public View errorView;
    public TextView title, message;
    public Button retryButton;

    public LoadingErrorViewHelper(View errorView, String title, String retryButtonText) {
        this.errorView = errorView;
        // Consuming every touch keeps taps from reaching views beneath the panel.
        errorView.setOnTouchListener((v, event) -> true);
        this.title = errorView.findViewById(R.id.loading_error_intro);
        this.message = errorView.findViewById(R.id.loading_error_description);
        this.retryButton = errorView.findViewById(R.id.loading_error_retry);

        this.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        this.title.setTypeface(App.getTheme().getTimeline_error_intro_font());

        // A null or empty title hides the intro view instead of leaving blank space.
        if (TextUtils.isEmpty(title)) {
            this.title.setVisibility(View.GONE);
        } else {
            this.title.setText(title);
        }
        this.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        this.message.setTypeface(App.getTheme().getTimeline_error_description_font());

        this.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        this.retryButton.setTypeface(App.getTheme().getTimeline_error_retry_button_font());
        this.retryButton.setBackgroundTintList(
            ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
        this.retryButton.setText(retryButtonText);
    }

    /**
     * Defaults to the animated fade-in.
     */
    public void displayError(String errorText, boolean shouldShowRetryButton) {
        displayError(errorText, shouldShowRetryButton, true);
    }

    public void displayError(String errorText, boolean shouldShowRetryButton, boolean animated) {
        message.setText(errorText);
        // INVISIBLE rather than GONE keeps the button's space in the layout when retry is not
        // offered.
        retryButton.setVisibility(shouldShowRetryButton ? View.VISIBLE : View.INVISIBLE);
        if (animated) {
            fadeIn();
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void fadeIn() {
        // Alpha is zeroed before the panel is made visible, so it starts transparent and fades to
        // opaque over 250 ms instead of appearing at once.
        errorView.setAlpha(0);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate().setDuration(250)
                 .alpha(1)
                 .start();
    }

    public void hide() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both report false.
     */
    public boolean isVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }
}
