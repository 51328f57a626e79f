/*
 * onCreate applies the locale and then the orientation. onResume marks this activity as App's
 * foreground and topmost activity, and onPause clears only the foreground one. Helpers clear
 * restored fragments and request the notification permission. The permission launcher is created
 * as a field, so it is registered during construction, before the activity starts.
 */
package com.altero.pugpigbolt.ui;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpigbolt.App;

/**
 * Common base of the app's activities: applies the bundle locale and the orientation lock, and
 * keeps App's foreground and topmost activity up to date.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The result is only logged; callers get no answer back.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> App.getLog().d("Notification permission granted: %s", granted));

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocaleForActivity(this);
        // Runs after the locale is set; subclasses that override shouldPortraitLock get their own
        // rule applied at creation.
        revalidateOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setForegroundActivity(this);
        App.setTopmostActivity(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause; the topmost activity stays set after a pause.
        App.setForegroundActivity(null);
        super.onPause();
    }

    /**
     * Phones are held in portrait unless a subclass says otherwise.
     */
    protected boolean shouldPortraitLock() {
        return App.getDevice().isPhone();
    }

    /**
     * Public so it can be re-run when shouldPortraitLock may answer differently. UNSPECIFIED lets
     * the system choose.
     */
    public void revalidateOrientation() {
        setRequestedOrientation(shouldPortraitLock()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Removes every fragment restored from a previous instance.
     */
    protected void clearFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            transaction.remove(fragment);
        }
        // commitNow applies the removals at once, so fragments added right afterwards do not meet
        // the restored ones.
        transaction.commitNow();
    }

    /**
     * Asks for POST_NOTIFICATIONS where the platform has it, and records that the first request
     * has been made.
     */
    public void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag is stored as false before the request is launched. Below API 33 neither the
            // flag nor the request happens.
            App.getSharedPreferences().edit().putBoolean("first_notification_permission_request", false).apply();
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }
}
