package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;

/**
 * Shows the app log ("/c/logs"), with an action to send it to the support addresses.
 */
public class LogFragment extends Fragment {

    /**
     * Opens a mail chooser addressed to the configured support emails, with the exported log
     * attached, and the store receipts as well when asked for and present.
     */
    public static void sendLogsInfo(Activity activity, boolean includeReceipts) {
        ArrayList<Uri> attachments = new ArrayList<>();
        attachments.add(App.getLog().getExportUri());
        Uri receipts = includeReceipts ? App.getAuth().getReceiptsExportUri() : null;
        if (receipts != null) {
            attachments.add(receipts);
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, App.getConfig().supportEmails.toArray(new String[0]))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + StringUtils.getLocalisableString(R.string.screen_title_logs))
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, StringUtils.getLocalisableString(R.string.sharing_send_to)));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_log, container, false);
        root.setBackgroundColor(App.getTheme().getSettings_backgroundColour());

        MaterialToolbar toolbar = root.findViewById(R.id.toolbar);
        MaterialToolbarExtKt.setTitle(toolbar, StringUtils.getLocalisableString(R.string.screen_title_logs), App.getTheme().getSettings_toolbar_titleFont());
        MaterialToolbarExtKt.setTint(toolbar, App.getTheme().getSettings_toolbar_tintColour());
        MaterialToolbarExtKt.setBackgroundColour(toolbar, App.getTheme().getSettings_toolbar_backgroundColour());
        MaterialToolbarExtKt.setUpWithNavController(toolbar, FragmentKt.findNavController(this));
        MaterialToolbarExtKt.applyEdgeToEdgePadding(toolbar, requireContext());
        toolbar.getMenu().add(StringUtils.getLocalisableString(R.string.sharing_send_to))
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    sendLogsInfo(requireActivity(), true);
                    return true;
                });

        TextView logText = root.findViewById(R.id.log_text);
        logText.setTextColor(App.getTheme().getSettings_list_row_font_colour());
        logText.setText(App.getLog().preambleText() + App.getLog().getAsString());

        View scrollView = root.findViewById(R.id.log_scroll_view);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            scrollView.setPadding(padding.left, 0, padding.right, padding.bottom);
            return insets;
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ThemeUtils.themeNavigationBar(requireActivity().getWindow(), App.getTheme().getSettings_backgroundColour());
        App.getAnalytics().setScreen(requireActivity(), "/Logs");
    }
}
