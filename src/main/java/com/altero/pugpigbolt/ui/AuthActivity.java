/*
 * Builds a login form whose input fields come from an auth config supplied by a subclass, and
 * hands the entered values to that subclass on submit. onCreate creates one EditText per
 * configured parameter and tags each with its parameter name. It also wires the help,
 * forgotten-password, cancel and submit buttons. On submit the fields are gathered into a
 * name-to-value map, an auth-change callback keyed by this activity's hash code is registered
 * once, and onSubmit runs; the callback restores the form and calls onAuthChanged. If the app is
 * not ready yet, submit stays hidden until an AppIsReady broadcast arrives, and onDestroy removes
 * both listeners.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivityAuthBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * Abstract class giving access to any type of form.
 */
public abstract class AuthActivity extends BaseActivity {

	/**
	 * Null until onCreate inflates the layout, and it stays null if getAuthConfig returns null and
	 * the activity finishes early.
	 */
	protected ActivityAuthBinding binding = null;
	/**
	 * Holds one field per configured parameter, in config order, and each field's tag holds the
	 * parameter name used as its key in the submitted map.
	 */
	protected final ArrayList<EditText> fields = new ArrayList<>();
	private AppBroadcastReceiver localBroadcastReceiver;
	/**
	 * Makes sure the auth-change callback is registered at most once, however many times submit is
	 * pressed.
	 */
	private boolean listeningForAuthChanges;

	protected Auth auth = App.getAuth();
	protected AnalyticsDispatcher analytics = App.getAnalytics();
	protected BoltTheme theme = App.getTheme();

	protected BoltConfig.PugpigAuthConfig authConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		authConfig = getAuthConfig();
		// Without a config there is nothing to build, so the activity finishes before inflating;
		// onDestroy still copes, since the receiver is null and removing an unregistered callback
		// key is attempted by hash code only.
		if (authConfig == null) {
			finish();
			return;
		}

		binding = DataBindingUtil.setContentView(this, R.layout.activity_auth);
		binding.setTheme(theme);

		ThemeUtils.themeStatusBar(getWindow(), getBackgroundColour());
		binding.getRoot().setBackgroundColor(getBackgroundColour());

		binding.authHelpheading.setVisibility(authConfig.showHelpLink ? View.VISIBLE : View.GONE);
		binding.authNeedhelp.setVisibility(authConfig.showHelpLink ? View.VISIBLE : View.GONE);
		binding.authForgotten.setVisibility(authConfig.showForgottenPasswordLink ? View.VISIBLE : View.GONE);


		LinearLayout container = findViewById(R.id.auth_fields);

		int textColour = getFieldTextColour();
		int backgroundColour = getFieldBackgroundColour();
		Typeface font = getFieldFont();
		String prefix = getStringPrefix();

		// With three parameters, fields 0 and 1 get IME_ACTION_NEXT and field 2 gets
		// IME_ACTION_DONE, so only the last field's keyboard action reaches the done handler
		// below.
		for (int i=0; i<authConfig.numberOfParameters(); i++) {
			String param = authConfig.nameForParameter(i);
			// With prefix "login", config key "main" and param "email", the hint key is
			// "login_main_param_email_placeholder".
			String hint = StringUtils.getNamedLocalisableString(prefix + "_" + authConfig.key + "_param_" + param + "_placeholder");
			int imeOption = (i < authConfig.numberOfParameters() - 1) ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
			BoltConfig.AuthConfigParamType paramType = authConfig.typeForParameter(i);
			EditText editText = createField(param, hint, imeOption, paramType, textColour, backgroundColour, font);
			fields.add(editText);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, Display.pixelToDp(12));
			container.addView(editText, layoutParams);
		}

		binding.authNeedhelp.setOnClickListener((v) -> {
			// Tries a help URL specific to this config key first, then falls back to the
			// prefix-wide one.
			String url = StringUtils.getNamedLocalisableString(prefix + "_help_url_" + authConfig.key);
			if (TextUtils.isEmpty(url)) url = StringUtils.getNamedLocalisableString(prefix + "_help_url");
			launchExternalUri(Uri.parse(url));
		});

		binding.authForgotten.setOnClickListener((v) -> {
			String url = StringUtils.getNamedLocalisableString(prefix + "_forgotten_password_url_" + authConfig.key);
			if (TextUtils.isEmpty(url)) url = StringUtils.getNamedLocalisableString(prefix + "_forgotten_password_url");
			launchExternalUri(Uri.parse(url));
		});

		binding.authCancel.setOnClickListener(v-> {
			App.getAnalytics().trackLoginDismissed();
			finish();
		});

		binding.authSubmit.setOnClickListener((v) -> {
			// Locks the form before sending; the visible progress indicator also makes
			// adjustValidFields report invalid while the request is pending.
			binding.authMessage.setText("");
			binding.authProgress.setVisibility(View.VISIBLE);
			binding.authSubmit.setVisibility(View.INVISIBLE);
			binding.authSubmit.setEnabled(false);
			enableParamFields(false);

			HashMap<String, String> params = new HashMap<>();
			for (EditText ev : fields) {
				// The tag set in createField is the parameter name, so map keys match config
				// names, and a repeated name would overwrite the earlier value.
				params.put((String)ev.getTag(), ev.getText().toString());
			}
			if (!listeningForAuthChanges) {
				listeningForAuthChanges = true;
				// Keyed by hashCode so onDestroy can remove exactly this registration.
				auth.addOnAuthChanged(this.hashCode(), new IRunnableWith<String>() {
					@Override
					public void run(String status) {
						// Shows the status text from the auth service and returns the form to an
						// editable state before the subclass reacts.
						binding.authMessage.setText(status);
						binding.authSubmit.setEnabled(true);
						binding.authSubmit.setVisibility(View.VISIBLE);
						binding.authProgress.setVisibility(View.INVISIBLE);
						enableParamFields(true);

						AuthActivity.this.onAuthChanged();
					}
				});
			}
			// Runs after the callback is registered, so the callback is in place before the
			// subclass acts on the params.
			onSubmit(params);
		});

		for (EditText ev : fields) {
			ev.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s,int start,int count,int after) {
				}
				@Override
				public void onTextChanged(CharSequence s,int start,int before,int count) {
					// Re-checks whether submit may be enabled on every text change.
					adjustValidFields();
				}
			});
			ev.setOnEditorActionListener((v, actionId, event) -> {
				// Done on the last field submits directly when the form is valid, and returning
				// true consumes the action; other actions such as NEXT return false so the default
				// focus move still happens.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					adjustValidFields();
					if (binding.authSubmit.isEnabled()) binding.authSubmit.callOnClick();
					return true;
				}
				return false;
			});
		}
		// Sets the starting state: submit is disabled until every field has text, while a config
		// with zero parameters leaves it enabled.
		adjustValidFields();

		// If app not ready then we wait until it is to render the login page
		if (!App.isReady()) {
			binding.authProgress.setVisibility(View.VISIBLE);
			binding.authSubmit.setVisibility(View.INVISIBLE);
			binding.authSubmit.setEnabled(false);

			HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
			handlers.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
				@Override
				public void run(Bundle appBundle) {
					binding.authProgress.setVisibility(View.INVISIBLE);
					binding.authSubmit.setVisibility(View.VISIBLE);
					binding.authSubmit.setEnabled(true);
				}
			});
			localBroadcastReceiver = AppBroadcastReceiver.register(this, handlers);
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only when the app was not ready at creation.
		if (localBroadcastReceiver != null) localBroadcastReceiver.unregister();
		auth.removeOnAuthChanged(hashCode());
		super.onDestroy();
	}

	protected abstract BoltConfig.PugpigAuthConfig getAuthConfig();
	protected abstract int getBackgroundColour();
	protected abstract int getFieldTextColour();
	protected abstract int getFieldBackgroundColour();
	protected abstract Typeface getFieldFont();
	protected abstract String getStringPrefix();
	protected abstract void onSubmit(HashMap<String, String> params);
	protected abstract void onAuthChanged();

	private void adjustValidFields() {
		// If progress is showing, the form is invalid whatever the text; otherwise the first empty
		// field makes it invalid and stops the loop.
		boolean valid = (binding.authProgress.getVisibility() != View.VISIBLE);
		if (valid) {
			for (EditText ev : fields) {
				valid = (ev.getText().toString().length() != 0);
				if (!valid) break;
			}
		}
		binding.authSubmit.setEnabled(valid);
	}

	/**
	 * Maps the configured parameter type to keyboard class and masking: password masks the
	 * characters, and text, email and unknown types show them plainly.
	 */
	protected void setEditTextBehaviour(EditText editText, BoltConfig.AuthConfigParamType type) {
		switch (type) {
			case text: // alphanumeric
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				editText.setTransformationMethod(null);
				break;

			case password: // password
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				break;

			case email:
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				editText.setTransformationMethod(null);
				break;

			default:
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
				editText.setTransformationMethod(null);
				break;
		}
	}

	protected EditText createField(String name, String hint, int action, BoltConfig.AuthConfigParamType type, int fieldTextColour, int fieldBackgroundColour, Typeface fieldFont) {
		EditText editText = new EditText(this);
		editText.setHint(hint);
		editText.setTag(name);
		editText.setSingleLine(true);
		// Sets horizontal padding of 12 converted through Display.pixelToDp and keeps the default
		// vertical padding.
		editText.setPadding(Display.pixelToDp(12),editText.getPaddingTop(),Display.pixelToDp(12),editText.getPaddingBottom());
		editText.setTextColor(fieldTextColour);
		editText.setHintTextColor(fieldTextColour);
		// When field and page colours differ, the field gets a solid fill; when they match, the
		// default background is tinted with the text colour so the field stays visible against the
		// page.
		if (fieldBackgroundColour != getBackgroundColour()) {
			editText.setBackgroundColor(fieldBackgroundColour);
		} else {
			Drawable background = editText.getBackground();
			background = DrawableCompat.wrap(background);
			DrawableCompat.setTint(background, fieldTextColour);
			editText.setBackground(background);
		}
		editText.setImeOptions(action);
		setEditTextBehaviour(editText, type);
		editText.setTypeface(fieldFont);
		return editText;
	}


	/**
	 * Called with false while a submit is pending and with true by the auth-change callback.
	 */
	protected void enableParamFields(boolean enable){
		for (EditText ev: fields) {
			ev.setEnabled(enable);
		}
	}

	protected void launchExternalUri(Uri uri) {
		// A false result from launchUri is only logged, and nothing is shown to the user.
		if(!UriUtils.launchUri(this, uri,false)) {
			App.getLog().d("Login attempted to open an invalid external url");
		}
	}
}
