/*
 * Shows the voucher redemption form by reusing the shared auth form and restyling its views with
 * the theme's voucher colours, fonts, logo and strings. The first inherited field is kept as
 * voucherField and prefilled from the code navigation argument, which is read through
 * RedeemVoucherFragmentArgs after any saved state is merged in. Submitting sends the form data to
 * the auth service with a callback. On success it records analytics and navigates up; on failure
 * it stores the service's voucher message in lastErrorMessage for onAuthChanged to display. Both
 * fields are cleared in onDestroyView so nothing keeps the destroyed view.
 */
package com.altero.pugpigbolt.ui.fragment.auth;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;

public class RedeemVoucherFragment extends AuthFragment {

    /**
     * The voucher input, valid only between onCreateView and onDestroyView.
     */
    private EditText voucherField = null;
    /**
     * Message from the last failed redemption, shown by onAuthChanged; null or empty means there
     * is nothing to display.
     */
    private String lastErrorMessage = null;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The superclass creates the binding and the fields, and everything below reads them.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        BoltTheme theme = App.getTheme();

        binding.getRoot().setId(R.id.redeem_voucher);
        // Now, make our specific changes
        binding.authLogo.setImageDrawable(theme.getVoucher_code_logo());
        binding.authTitle.setText(StringUtils.getLocalisableString(R.string.voucher_code_title));
        binding.authTitle.setTextColor(theme.getVoucher_code_prompt_label_text_colour());
        binding.authTitle.setTypeface(theme.getVoucher_code_prompt_label_font());
        binding.authSubtitle.setText(StringUtils.getLocalisableString(R.string.voucher_code_subtitle));
        binding.authSubtitle.setTextColor(theme.getVoucher_code_subtitle_label_text_colour());
        binding.authSubtitle.setTypeface(theme.getVoucher_code_subtitle_label_font());
        binding.authMessage.setTextColor(theme.getVoucher_code_server_message_label_text_colour());
        binding.authMessage.setTypeface(theme.getVoucher_code_server_message_label_font());

        binding.authSubmit.setText(StringUtils.getLocalisableString(R.string.voucher_code_submit));
        binding.authSubmit.setTextColor(theme.getVoucher_code_submit_button_text_colour());
        binding.authSubmit.setBackgroundColor(theme.getVoucher_code_submit_button_background_colour());
        binding.authSubmit.setTypeface(theme.getVoucher_code_submit_button_font());
        binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_submit_button_background_colour()));
        binding.authSubtitle.setTypeface(theme.getVoucher_code_submit_button_font());

        binding.authForgotten.setText(StringUtils.getLocalisableString(R.string.voucher_code_forgotten_password_link));
        binding.authForgotten.setTextColor(theme.getVoucher_code_forgotten_password_button_text_colour());
        binding.authForgotten.setTypeface(theme.getVoucher_code_forgotten_password_button_font());

        binding.authHelpheading.setText(StringUtils.getLocalisableString(R.string.voucher_code_help_heading));
        binding.authHelpheading.setTextColor(theme.getVoucher_code_need_help_heading_text_colour());
        binding.authHelpheading.setTypeface(theme.getVoucher_code_need_help_heading_font());

        binding.authNeedhelp.setText(StringUtils.getLocalisableString(R.string.voucher_code_help_link));
        binding.authNeedhelp.setTextColor(theme.getVoucher_code_need_help_button_text_colour());
        binding.authNeedhelp.setTypeface(theme.getVoucher_code_need_help_button_font());

        binding.authCancel.setText(StringUtils.getLocalisableString(R.string.voucher_code_cancel));
        binding.authCancel.setTextColor(theme.getVoucher_code_cancel_button_text_colour());
        binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_cancel_button_background_colour()));
        binding.authCancel.setTypeface(theme.getVoucher_code_cancel_button_font());

        // The voucher code is taken from the first inherited field, so the form must produce at
        // least one field.
        voucherField = this.fields.get(0);

        // When arguments exist, this is the fragment's own arguments Bundle, so the merge below
        // writes into it; otherwise an empty Bundle makes fromBundle yield a null code.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            // putAll overwrites matching keys, so a saved code takes precedence over the one
            // passed at navigation.
            arguments.putAll(savedInstanceState);
        }

        RedeemVoucherFragmentArgs args = RedeemVoucherFragmentArgs.fromBundle(arguments);
        // A null code leaves the field empty, because TextView treats null text as an empty
        // string.
        voucherField.setText(args.getCode());

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view reference; onSubmit reads the field only before its asynchronous call,
        // so later callbacks do not need it.
        voucherField = null;
        lastErrorMessage = null;
    }
    @Override
    protected String getStringPrefix() {
        return "voucher_code";
    }

    @Override
    protected int getBackgroundColour() {
        return App.getTheme().getVoucher_code_background_colour();
    }

    @Override
    protected int getFieldTextColour() {
        return App.getTheme().getVoucher_code_field_text_colour();
    }

    @Override
    protected int getFieldBackgroundColour() {
        return App.getTheme().getVoucher_code_field_background_colour();
    }

    @Override
    protected Typeface getFieldFont() {
        return App.getTheme().getVoucher_code_field_font();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(requireActivity(), "/Account/VoucherCode");
    }

    @Override
    protected void onSubmit(HashMap<String, String> formData) {
        // Read now rather than inside the callback, so analytics gets the submitted code even if
        // the field changes or the view is destroyed before the response.
        final String voucherCode = voucherField.getText().toString();
        App.getAuth().submitVoucherCodeRequest(formData, (Object data)-> {
            Boolean result = (Boolean) data;
            // The callback result is cast to Boolean; true means the voucher was accepted.
            if (result) {
                App.getAnalytics().trackVoucherRedemptionSuccess(voucherCode);
                // The response can arrive after the fragment is detached, when there is no host to
                // navigate from, so navigation is skipped in that case.
                if (isAdded()) {
                    FragmentKt.findNavController(this).navigateUp();
                }
            } else {
                // Stored rather than shown here; onAuthChanged puts it into the message view when
                // it runs.
                this.lastErrorMessage = App.getAuth().voucherMessage();
                App.getAnalytics().trackVoucherRedemptionFail(voucherCode);
            }
        });
    }

    @Override
    protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return App.getAuth().getPugpigVoucherAuthConfig();
    }

    @Override
    protected void onAuthChanged() {
        // The binding may be gone after the view is destroyed, and an empty message would wipe
        // existing text, so both conditions are checked.
        if (binding != null && !TextUtils.isEmpty(lastErrorMessage)) {
            binding.authMessage.setText(lastErrorMessage);
        }
    }
}
