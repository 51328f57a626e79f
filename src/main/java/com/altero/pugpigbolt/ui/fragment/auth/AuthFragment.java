/*
 * Shows a sign-in dialog whose text fields are built from an auth config that a subclass supplies,
 * along with the colours, font, string prefix and submit handling. Each field is tagged with its
 * parameter name, so on submit the values are gathered into a name-to-value map and passed to
 * onSubmit. On the first submit, a listener is registered with the app's auth object under this
 * fragment's hash code. When that listener fires, it shows the message it receives, restores the
 * form and calls onAuthChanged. The submit button is enabled only while every field has text and
 * no request is in progress, and onDestroyView resets the listener, the field list and the
 * binding.
 */
package com.altero.pugpigbolt.ui.fragment.auth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.insets.GradientProtection;
import androidx.databinding.DataBindingUtil;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentAuthBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AuthFragment extends BaseDialogFragment  {

    /**
     * Null before onCreateView and after onDestroyView, so any callback that can run outside that
     * window must check it first, as adjustValidFields does.
     */
    protected FragmentAuthBinding binding = null;
    /**
     * Holds the generated fields in parameter order; each field's tag is its parameter name, which
     * becomes its key in the submit map.
     */
    protected final ArrayList<EditText> fields = new ArrayList<>();
    /**
     * Ensures addOnAuthChanged is called at most once per view rather than on every submit press.
     */
    private boolean listeningForAuthChanges;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called here, before the dialog is created, for the theme to take
        // effect.
        setStyle(STYLE_NORMAL, R.style.DialogTheme_Slide);

        // With no config there is nothing to sign in to, so the fragment leaves the back stack;
        // onCreateView checks again and returns a blank view in that case.
        if (getAuthConfig() == null) {
            FragmentKt.findNavController(this).popBackStack();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_auth, container, false);

        binding.setTheme(App.getTheme());

        final BoltConfig.PugpigAuthConfig auth = getAuthConfig();
        if (auth == null) {
            // Without a config there is nothing to show, so return the blank view
            return binding.getRoot();
        }

        Window window = requireDialog().getWindow();
        if (window != null) {
            ThemeUtils.themeStatusBar(window, getBackgroundColour());
        }

        binding.getRoot().setBackgroundColor(getBackgroundColour());

        // Draws a gradient in the background colour along the top edge, where the status bar sits.
        binding.authStatusbarProtection.setProtections(List.of(
                new GradientProtection(WindowInsetsCompat.Side.TOP, getBackgroundColour())));

        binding.authHelpheading.setVisibility(auth.showHelpLink ? View.VISIBLE : View.GONE);
        binding.authNeedhelp.setVisibility(auth.showHelpLink ? View.VISIBLE : View.GONE);
        binding.authForgotten.setVisibility(auth.showForgottenPasswordLink ? View.VISIBLE : View.GONE);

        //localised keys
        final String stringPrefix = getStringPrefix();

        int textColour = getFieldTextColour();
        int backgroundColour = getFieldBackgroundColour();
        Typeface typeface = getFieldFont();

        // The last field gets the Done action and every other field gets Next. With three
        // parameters, indices 0 and 1 get Next and index 2 gets Done. With prefix "login", key
        // "pp" and parameter "email", the placeholder key is "login_pp_param_email_placeholder".
        for (int countParams = 0; countParams < auth.numberOfParameters(); countParams++) {
            final String parameterName = auth.nameForParameter(countParams);
            final String parameterPlaceholder = StringUtils.getNamedLocalisableString(
                    stringPrefix + "_" + auth.key + "_param_" + parameterName + "_placeholder");

            EditText editText = createField(parameterName, parameterPlaceholder,
                    countParams < auth.numberOfParameters() - 1 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE,
                    auth.typeForParameter(countParams),
                    textColour, backgroundColour, typeface);


            fields.add(editText);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Adds a 12dp gap below each field.
            params.setMargins(0,0, 0, Display.dpToPixels(12));
            binding.authFields.addView(editText, params);

        }

        binding.authNeedhelp.setOnClickListener( v -> {
            // look for <prefix>_help_url_<key> or fall back to <prefix>_help_url
            String helpUrl = StringUtils.getNamedLocalisableString(stringPrefix + "_help_url_" + auth.key);
            // TextUtils.isEmpty is true for both null and "", so a missing or empty keyed URL
            // falls back to the generic key.
            launchExternalUri(Uri.parse(TextUtils.isEmpty(helpUrl) ? StringUtils.getNamedLocalisableString(stringPrefix + "_help_url") : helpUrl));
        });

        binding.authForgotten.setOnClickListener( v -> {
            // look for <prefix>_forgotten_password_url_<key> or fall back to <prefix>_forgotten_password_url
            String forgottenUrl = StringUtils.getNamedLocalisableString(stringPrefix + "_forgotten_password_url_" + auth.key);
            launchExternalUri(Uri.parse(TextUtils.isEmpty(forgottenUrl) ? StringUtils.getNamedLocalisableString(stringPrefix + "_forgotten_password_url") : forgottenUrl));
        });

        binding.authCancel.setOnClickListener((view) -> {
            App.getAnalytics().trackLoginDismissed();
            FragmentKt.findNavController(this).popBackStack();
        });

        binding.authSubmit.setOnClickListener((view) -> {
            // Clears the last message, shows progress, and hides and disables submit. It also
            // locks the fields, so the values cannot change while the request runs.
            binding.authMessage.setText("");

            binding.authProgress.setVisibility(View.VISIBLE);
            binding.authSubmit.setVisibility(View.INVISIBLE);
            binding.authSubmit.setEnabled(false);
            enableParamFields(false);

            // If two fields share a parameter name, the later field's value replaces the earlier
            // one in the map.
            HashMap<String, String> params = new HashMap<>();
            for (EditText field : fields) {
                String name = (String) field.getTag();
                params.put(name, field.getText().toString());
            }

            if (!listeningForAuthChanges) {
                listeningForAuthChanges = true;
                // The listener is keyed by hashCode so that onDestroyView can remove this same
                // registration. It treats its payload as the message string to show.
                App.getAuth().addOnAuthChanged(hashCode(), o -> {
                    binding.authMessage.setText((String)o);

                    binding.authSubmit.setEnabled(true);
                    binding.authSubmit.setVisibility(View.VISIBLE);
                    binding.authProgress.setVisibility(View.INVISIBLE);
                    enableParamFields(true);

                    onAuthChanged();
                });
            }
            // The listener is registered before onSubmit runs, so an auth change reported during
            // onSubmit still restores the form.
            onSubmit(params);

        });

        // Each keystroke in any field rechecks whether submit may be enabled.
        for(EditText editText: fields) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int j) {
                    adjustValidFields();
                }
                public void beforeTextChanged(CharSequence s, int i, int j, int k) {}
                public void afterTextChanged(Editable textfield) {}
            });

            editText.setOnEditorActionListener((v, actionId, event) -> {
                // Done triggers submit only if the button is still enabled after the recheck.
                // Returning true consumes the action; any other action returns false, so default
                // handling such as moving focus on Next still applies.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    adjustValidFields();
                    if(binding.authSubmit.isEnabled()){
                        binding.authSubmit.callOnClick();
                    }
                    return true;
                }
                return false;
            });
        }

        // Sets the starting state: submit begins disabled when any field is empty. With zero
        // parameters, no field clears the flag, so submit begins enabled.
        adjustValidFields();

        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (view, windowInsets) -> {
            // Combines system bar, cutout and keyboard insets. The root takes only the side
            // insets, while the container takes top and bottom, so the content stays clear of the
            // status bar and keyboard and the root colour fills behind them.
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(insets.left, 0, insets.right, 0);
            binding.authContainer.setPadding(binding.authContainer.getPaddingLeft(), insets.top, binding.authContainer.getPaddingRight(), insets.bottom);
            // Returns the insets unchanged so that child views still receive them.
            return windowInsets;
        });

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Resets the flag so a recreated view registers its listener again.
        listeningForAuthChanges = false;
        App.getAuth().removeOnAuthChanged(hashCode());
        fields.clear();
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireDialog throws IllegalStateException if the fragment has no dialog at this point.
        ThemeUtils.themeNavigationBar(requireDialog().getWindow(), getBackgroundColour());
    }

    /**
     * Starts every localisable key this class looks up: placeholders, help URLs and
     * forgotten-password URLs.
     */
    @NonNull
    protected abstract String getStringPrefix();

    protected abstract int getBackgroundColour();
    protected abstract int getFieldTextColour();
    protected abstract int getFieldBackgroundColour();
    protected abstract Typeface getFieldFont();

    /**
     * Receives parameter name to entered text; the form stays locked and the spinner stays visible
     * until the auth-changed listener fires.
     */
    protected abstract void onSubmit(HashMap<String,String> params);
    /**
     * Called after the listener has shown the message and restored the form.
     */
    protected abstract void onAuthChanged();

    //this allows us to support derivative Configs without duplicating the AuthFragment itself
    protected abstract BoltConfig.PugpigAuthConfig getAuthConfig();

    /**
     * Enables submit only when no progress indicator is showing and each field is non-empty. Text
     * is not trimmed, so a single space counts as filled.
     */
    private void adjustValidFields() {

        if(binding == null) {
            return; //we might be called by a callback that runs after tear down
        }

        boolean allFieldsFilled = true;
        if (binding.authProgress.getVisibility() != View.VISIBLE) {
            for(EditText field: fields) {
                if(field.getText().toString().length() == 0) {
                    allFieldsFilled = false;
                    break;
                }
            }
        } else {
            allFieldsFilled = false;
        }

        binding.authSubmit.setEnabled(allFieldsFilled);
    }

    protected void enableParamFields(boolean shouldEnable) {
        for(EditText field: fields) {
            field.setEnabled(shouldEnable);
        }
    }

    /**
     * Maps the config's parameter type to a keyboard type and display. Only the password case
     * masks the text; every other case clears the transformation so characters show as typed.
     */
    protected void setEditTextBehaviour(EditText editText, BoltConfig.AuthConfigParamType type) {
        switch (type) {
            case text:
                // visible password variation keeps the keyboard from autocorrecting
                editText.setInputType( InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS  |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                editText.setTransformationMethod(null);
                break;
            case email:
                editText.setInputType( InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS  |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editText.setTransformationMethod(null);
                break;
            case password:
                editText.setInputType( InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;

            // Covers any parameter type not named above with a plain text keyboard.
            default:
                editText.setInputType( InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS  |
                        InputType.TYPE_TEXT_VARIATION_NORMAL);
                editText.setTransformationMethod(null);
                break;
        }
    }

    /**
     * Does nothing once the fragment has no context; a launch that fails is only logged, and the
     * user is shown nothing.
     */
    protected void launchExternalUri(Uri uri) {
        if(getContext() == null ) {
            return;
        }

        if (!UriUtils.launchUri(getContext(), uri, false)) {
            App.getLog().d("Login attempted to open an invalid external url");
        }
    }

    protected EditText createField(final String name, final String placeholder, int returnType,
                                   BoltConfig.AuthConfigParamType authConfigParamType,
                                   int textColour, int backgroundColour, Typeface typeface) {

        EditText editText = new EditText(requireContext());
        editText.setHint(placeholder);
        // The tag is what the submit handler reads back as the parameter name.
        editText.setTag(name);
        editText.setSingleLine(true);
        editText.setPadding(Display.dpToPixels(12), editText.getPaddingTop(), Display.dpToPixels(12), editText.getPaddingBottom());
        editText.setTextColor(textColour);
        editText.setHintTextColor(textColour);
        // A field colour equal to the dialog background is not applied as a fill; instead the
        // field's default background is tinted with the text colour.
        if (backgroundColour != getBackgroundColour()) {
            editText.setBackgroundColor(backgroundColour);
        } else {
            // DrawableCompat.wrap makes setTint work on older API levels as well.
            Drawable d = DrawableCompat.wrap(editText.getBackground());
            DrawableCompat.setTint(d, textColour);
            editText.setBackground(d);
        }

        // returnType is an EditorInfo IME action, either Next or Done as chosen in onCreateView.
        editText.setImeOptions(returnType);

        setEditTextBehaviour(editText, authConfigParamType);

        editText.setTypeface(typeface);

        return editText;
    }
}
