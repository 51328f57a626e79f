/*
 * Makes every dialog built on this base draw edge to edge by turning off decor fitting on its
 * window after the default dialog is created.
 */
package com.altero.pugpigbolt.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the full-screen dialog destinations. Their windows draw behind the system bars; each
 * subclass pads its own content for the insets.
 */
public class BaseDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // A dialog without a window is returned unchanged.
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        return dialog;
    }
}
