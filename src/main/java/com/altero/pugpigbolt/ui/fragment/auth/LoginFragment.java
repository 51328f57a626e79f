/*
 * Builds the sign-in screen on top of the shared auth form, restyling the inherited binding views
 * with the theme's sign-in colours, fonts and localised strings and supplying the theme hooks the
 * superclass asks for. When the app requires login (read into forceLogin each time the view is
 * created), the cancel button is hidden and back sends the task to the background instead of
 * leaving. Submitting hands the form data to the auth service, and onAuthChanged closes the screen
 * by popping the back stack once the user is authorised. Holding the logo for five seconds,
 * tracked through authLogoTouchCount, opens the auth service's login destination.
 */
package com.altero.pugpigbolt.ui.fragment.auth;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;

public class LoginFragment extends AuthFragment {

    /**
     * Counts logo touch transitions, since each down, up or cancel bumps it. A delayed check sees
     * an unchanged value only if the finger stayed down with no further event.
     */
    private int authLogoTouchCount;
    /**
     * Whether login is mandatory; set in onCreateView and read by the cancel visibility and by the
     * back-key listener.
     */
    private boolean forceLogin;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The superclass builds the view and the binding, so all restyling below must come after
        // this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        BoltTheme theme = App.getTheme();

        binding.getRoot().setId(R.id.login);
        forceLogin = App.getAuth().requiresLogin();

        // Fragment-specific changes
        binding.authTitle.setText(StringUtils.getLocalisableString(R.string.sign_in_title));
        binding.authTitle.setTextColor(theme.getSign_in_prompt_label_text_colour());
        binding.authTitle.setTypeface(theme.getSign_in_prompt_label_font());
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
        // A mandatory login offers no way out, so the cancel button is removed from the layout
        // rather than just hidden.
        binding.authCancel.setVisibility(forceLogin ? View.GONE : View.VISIBLE);
        binding.authCancel.setTypeface(theme.getSign_in_cancel_button_font());

        Drawable loginImage = theme.getSign_in_logo();
        // Without a themed logo no touch listener is attached, so the long-hold gesture exists
        // only when a logo is set.
        if (loginImage != null) {
            binding.authLogo.setImageDrawable(loginImage);
            // Holding the logo for five seconds navigates to the login destination
            binding.authLogo.setOnTouchListener((view1, motionEvent) -> {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Captures the count after this press. For example, a down makes it 1 and
                    // posts a check for 1; an up after two seconds makes it 2, so the check at
                    // five seconds sees 2 and does nothing.
                    final int touch = ++authLogoTouchCount;
                    binding.authLogo.getHandler().postDelayed(() -> {
                        if (authLogoTouchCount == touch) {
                            NavDirections action12 = App.getAuth().getLoginNavDirections();
                            // The auth service may offer no login destination, in which case the
                            // hold does nothing.
                            if (action12 != null) {
                                FragmentKt.findNavController(this).navigate(action12);
                            }
                        }
                    }, 5000);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    authLogoTouchCount++;
                }
                // Consuming the down event is what makes the view receive the matching up or
                // cancel, which the counter logic depends on.
                return true;
            });
        }

        // requireDialog throws if the fragment is not showing a dialog, so this screen must be
        // presented as one.
        requireDialog().setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                if (forceLogin) {
                    if (getActivity() != null) {
                        // When login is required, back sends the task to the background
                        // instead of leaving the sign-in screen
                        getActivity().moveTaskToBack(true);
                    }
                    return true;
                }
            }

            // Returning false leaves other keys, and back when login is optional, to the dialog's
            // default handling.
            return false;
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to analytics on every resume, not only the first time it is shown.
        App.getAnalytics().setScreen(requireActivity(), "/Account/SignIn");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset the logo touch counter.
        authLogoTouchCount = 0;
    }

    @Override
    protected String getStringPrefix() {
        // Prefix shared by this screen's string resource names, such as sign_in_title.
        return "sign_in";
    }

    @Override
    protected int getBackgroundColour() {
        return App.getTheme().getSign_in_background_colour();
    }

    @Override
    protected int getFieldTextColour() {
        return App.getTheme().getSign_in_field_text_colour();
    }

    @Override
    protected int getFieldBackgroundColour() {
        return App.getTheme().getSign_in_field_background_colour();
    }

    @Override
    protected Typeface getFieldFont() {
        return App.getTheme().getSign_in_field_font();
    }


    @Override
    protected void onSubmit(HashMap<String, String> formData) {
        // Passes the collected form values straight to the auth service; this method does no
        // navigation itself.
        App.getAuth().login(formData);
    }

    @Override
    protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return App.getAuth().getPupigAuthConfig();
    }

    @Override
    protected void onAuthChanged() {
        if (App.getAuth().isAuthorised()) {
            // Closes the sign-in screen once authorised; while still unauthorised it stays open so
            // the user can try again.
            FragmentKt.findNavController(this).popBackStack();
        }
    }
}
