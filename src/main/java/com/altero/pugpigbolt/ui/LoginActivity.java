/*
 * Sign-in screen built on the shared AuthActivity. The theming overrides hand sign-in colours,
 * fonts and the Pugpig auth config to the base class. onCreate styles the title, message, submit,
 * help and cancel views from the theme, and onSubmit passes the entered field map to auth.login.
 * When auth reports the user as authorised, the activity finishes. The forceLogin flag, read once
 * in onCreate from requiresLogin, blocks back and up navigation and hides the cancel button, so
 * the user cannot leave without signing in.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;

public class LoginActivity extends AuthActivity {

    /**
     * True when the app requires a login; it is read once at creation, so a later change in that
     * requirement does not reach this instance.
     */
    private boolean forceLogin;

    /**
     * Counts logo touch events (down, up and cancel); a delayed check compares it with a snapshot
     * to tell whether the finger stayed down.
     */
    private int authLogoTouchCount;

    /* Theming */
    @Override  protected String getStringPrefix() {
        return "sign_in";
    }
    @Override protected int getBackgroundColour() {
        return theme.getSign_in_background_colour();
    }
    @Override protected int getFieldBackgroundColour() {
        return theme.getSign_in_field_background_colour();
    }
    @Override protected int getFieldTextColour() {
        return theme.getSign_in_field_text_colour();
    }
    @Override protected Typeface getFieldFont() {
        return theme.getSign_in_field_font();
    }
    @Override protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return auth.getPupigAuthConfig();
    }


    @Override
    public void onBackPressed() {
        // While login is forced, back presses are swallowed, so the screen stays until sign-in
        // succeeds.
        if (!forceLogin) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false leaves the up action unhandled while login is forced; otherwise up
        // behaves like back.
        if (forceLogin) return false;
        onBackPressed();
        return true;
    }

    @Override
    protected void onSubmit(HashMap<String, String> data) {
        // The result is not handled here; the activity only closes once onAuthChanged sees an
        // authorised state.
        auth.login(data);
    }

    @Override
    protected void onDestroy() {
        // The key must match the one used when the listener was added, which is this activity's
        // hash code.
        auth.removeOnAuthChanged(this.hashCode());
        super.onDestroy();
    }

    @Override
    protected void onAuthChanged() {
        // Any auth change that leaves the user unauthorised, such as a failed login, keeps the
        // screen open.
        if (auth.isAuthorised())
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the sign-in screen each time the activity comes to the foreground, including
        // returns from other screens.
        analytics.setScreen(this, "/Account/SignIn", (String) null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This runs after super.onCreate because binding, theme and auth are used below without
        // being set here.
        forceLogin = App.getAuth().requiresLogin();

        binding.authTitle.setText(StringUtils.getLocalisableString(R.string.sign_in_title));
        binding.authTitle.setTextColor(theme.getSign_in_prompt_label_text_colour());
        binding.authTitle.setTypeface(theme.getSign_in_prompt_label_font());
        // The subtitle is not used on the sign-in screen.
        binding.authSubtitle.setVisibility(View.GONE);

        binding.authMessage.setTextColor(theme.getSign_in_server_message_label_text_colour());
        binding.authMessage.setTypeface(theme.getSign_in_server_message_label_font());

        binding.authSubmit.setText(StringUtils.getLocalisableString(R.string.sign_in_sign_in));
        binding.authSubmit.setTextColor(theme.getSign_in_sign_in_button_text_colour());
        binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_sign_in_button_background_colour()));
        binding.authSubmit.setTypeface(theme.getSign_in_sign_in_button_font());

        binding.authForgotten.setText(StringUtils.getLocalisableString(R.string.sign_in_forgotten_password_link));
        binding.authForgotten.setTextColor(theme.getSign_in_forgotten_password_button_text_colour());
        binding.authForgotten.setTypeface(theme.getSign_in_forgotten_password_button_font());

        binding.authHelpheading.setText(StringUtils.getLocalisableString(R.string.sign_in_help_heading));
        binding.authHelpheading.setTextColor(theme.getSign_in_need_help_heading_text_colour());
        binding.authHelpheading.setTypeface(theme.getSign_in_need_help_heading_font());

        binding.authNeedhelp.setText(StringUtils.getLocalisableString(R.string.sign_in_help_link));
        binding.authNeedhelp.setTextColor(theme.getSign_in_need_help_button_text_colour());

        binding.authCancel.setText(StringUtils.getLocalisableString(R.string.sign_in_cancel));
        binding.authCancel.setTextColor(theme.getSign_in_cancel_button_text_colour());
        binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_cancel_button_background_colour()));
        // Cancel is offered only when leaving without signing in is allowed.
        binding.authCancel.setVisibility(forceLogin ? View.GONE : View.VISIBLE);
        binding.authCancel.setTypeface(theme.getSign_in_cancel_button_font());

        var logo = theme.getSign_in_logo();
        // Without a themed logo, the view keeps its default image and gets no touch listener, so
        // the version-info gesture is unavailable.
        if (logo != null) {
            binding.authLogo.setImageDrawable(logo);

            // Holding the logo for five seconds shows the version info
            binding.authLogo.setOnTouchListener((v, event) -> {
                // Down increments the counter and takes a snapshot; up or cancel increments it
                // again, so the check after 5000 ms only matches if no release or new press came
                // in between. Example: down at 0 s sets the count to 1 and the snapshot to 1;
                // lifting at 2 s makes it 2, so the check fails; holding past 5 s leaves it at 1
                // and shows version info.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        authLogoTouchCount++;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        authLogoTouchCount++;
                        final int clickCount = authLogoTouchCount;
                        binding.authLogo.getHandler().postDelayed(() -> {
                            if (authLogoTouchCount == clickCount) {
                                SettingsFragment.showVersionInfo(this);
                            }
                        }, 5000);
                        break;
                }
                // Consuming every event keeps the logo receiving the up and cancel events that the
                // counter relies on.
                return true;
            });
        }
    }
}
