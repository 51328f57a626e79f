/*
 * Both public methods end in present(), which posts the building and showing of a message-only
 * dialog with an OK button to the main thread. The auth variant passes its text as is, and the
 * success variant looks up a localised string first.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Simple message alerts with an OK button, shown on the main thread.
 */
public class AlertUtils {
    public static void presentAuthErrorAlert(Context context, String message) {
        present(context, message);
    }

    public static void presentSuccessAlert(Context context, @StringRes int messageId) {
        present(context, StringUtils.getLocalisableString(messageId));
    }

    private static void present(Context context, String message) {
        // context must be able to host a dialog, such as an activity; the null listener means OK
        // only dismisses.
        App.runOnMainThread(() -> new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(StringUtils.getLocalisableString(R.string.pugpig_button_ok), null)
                .show());
    }
}
