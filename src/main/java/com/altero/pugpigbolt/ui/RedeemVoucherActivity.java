/*
 * Voucher-code version of the shared auth screen. The overrides below give the base class this
 * screen's string prefix, voucher auth config and theme colours and font. onCreate styles the
 * shared layout views and pre-fills the first input field from saved state or the launch intent.
 * onSubmit sends the collected user info as a voucher request. On success it tracks the redemption
 * and closes the screen; on failure it stores the server message, and onAuthChanged puts that
 * message in the message label.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;

public class RedeemVoucherActivity extends AuthActivity {

    /**
     * Key for a voucher code to pre-fill. onCreate reads it from the saved bundle if there is one,
     * otherwise from the intent extras.
     */
    public static final String PARAM_CODE = "RedeemVoucherActivity.PARAM_CODE";

    private EditText voucherField = null;
    /**
     * Server message from the most recent failed redemption. It stays null until a failure happens
     * and is never cleared here, even after a later success.
     */
    private String lastErrorMessage = null;

    @Override
    protected String getStringPrefix() {
        return "voucher_code";
    }

    /**
     * Hands the voucher auth configuration to the base class, which works from it instead of any
     * other auth config.
     */
    @Override
    protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return auth.getPugpigVoucherAuthConfig();
    }

    /**
     * These four theme overrides give the base class the voucher screen's background, field
     * background, field text colour and field font.
     */
    @Override
    protected int getBackgroundColour() {
        return theme.getVoucher_code_background_colour();
    }

    @Override
    protected int getFieldBackgroundColour() {
        return theme.getVoucher_code_field_background_colour();
    }

    @Override
    protected int getFieldTextColour() {
        return theme.getVoucher_code_field_text_colour();
    }

    @Override
    protected Typeface getFieldFont() {
        return theme.getVoucher_code_field_font();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before anything below, because binding, theme and fields are inherited and are used
        // straight afterwards.
        super.onCreate(savedInstanceState);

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

        // The voucher code always comes from the first input field, so the base class's field list
        // must hold at least one entry or get(0) throws.
        voucherField = fields.get(0);
        // If a saved bundle exists it is used alone and the intent is not checked. A missing key
        // or missing extras gives null, and setText(null) leaves the field empty.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String param = source != null ? source.getString(PARAM_CODE) : null;
        voucherField.setText(param);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the fixed analytics screen path every time the screen resumes.
        analytics.setScreen(this, "/Account/VoucherCode", (String) null, null);
    }

    @Override
    protected void onAuthChanged() {
        // The label changes only when a non-empty failure message has been stored; otherwise it
        // keeps its current text.
        if (!TextUtils.isEmpty(lastErrorMessage)) {
            binding.authMessage.setText(lastErrorMessage);
        }
    }

    @Override
    protected void onSubmit(HashMap<String, String> userInfo) {

        // Read before the request is sent, so the analytics calls in the callback log the code as
        // it was at submit time, even if the field is edited before the reply.
        final String code = voucherField.getText().toString();

        // The callback receives a boolean outcome. Success tracks the redemption and finishes the
        // screen; failure leaves the screen open so the user can retry.
        auth.submitVoucherCodeRequest(userInfo, success -> {
            if (success) {
                analytics.trackVoucherRedemptionSuccess(code);
                finish();
            } else {
                // Stores the auth layer's voucher message but does not display it here; it appears
                // only when onAuthChanged runs.
                lastErrorMessage = App.getAuth().voucherMessage();

                analytics.trackVoucherRedemptionFail(code);
            }
        });
    }

}
