/*
 * Has no state: every button click, with the dialog and the button id, goes to the static
 * SettingsFragment.onDeleteEditionsConfirmed.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.DialogInterface;

/**
 * Stateless dialog button listener for the edition downloader preference.
 */
public final class DeleteEditionsConfirmListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        SettingsFragment.onDeleteEditionsConfirmed(dialog, which);
    }
}
