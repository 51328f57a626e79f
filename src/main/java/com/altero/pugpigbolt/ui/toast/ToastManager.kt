/*
 * Shows themed Snackbar toasts on the topmost activity, keyed by a toast type string; the type
 * selects the theme style and the localised body and action text. Callers use a JSON payload or
 * one of the showToast overloads, and all of them funnel into makeToast. That method anchors the
 * Snackbar above the mini player or bottom navigation and shows either an action button or a
 * dismiss icon. The two fields record the visible toast, so a repeat of the same type is ignored
 * until the Snackbar's dismissal callback clears them. Display, dismissal and interaction are
 * reported to analytics.
 */
package com.altero.pugpigbolt.ui.toast

import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.StringUtils

/**
 * Manager for presentation Toasts.
 */
class ToastManager () {
    /**
     * Both fields are set only after show() and are cleared together in onDismissed.
     */
    private var currentSnackbar: Snackbar? = null
    private var currentToastType: String? = null

    fun showToastFromJson(toastJSON: String) {
        val toast = JSONUtils.parse(toastJSON)
        val type = toast.optString("type")
        // A missing action becomes the string "null", which falls to the else branch and yields no
        // action.
        val actionString = toast.optString("action", "null")
        val action: ToastAction? = when (actionString) {
            "gotoSaved" -> ToastAction.GOTOSAVED
            "openAudioQueue" -> ToastAction.OPENAUDIOQUEUE
            else -> null
        }

        // A null action leads makeToast to build the dismiss-icon variant instead of an action
        // button.
        showToast(type, action)
    }

    /**
     * Standard show toast.
     */
    fun showToast(type: String) {
        makeToast(type, null)
    }

    /**
     * With ToastAction.
     */
    fun showToast(type: String, action: ToastAction?) {
        makeToast(type, action?.action)
    }

    /**
     * With action block.
     */
    fun showToast(type: String, action: () -> Unit) {
        makeToast(type, action)
    }

    /**
     * With mini player warning and action block.
     */
    fun showToast(
        type: String,
        miniplayerWillShow: Boolean = false,
        action: () -> Unit
    ) {
        // A call with only a type and a block resolves to the previous overload, because Kotlin
        // prefers candidates that need no default values. This overload is chosen only when
        // miniplayerWillShow is passed.
        makeToast(type, action, miniplayerWillShow)
    }
    
    private fun makeToast(
        type: String,
        action: (() -> Unit)?,
        miniplayerWillShow: Boolean = false
    ) {
        // Only a repeat of the currently visible type is suppressed; any other type proceeds.
        if (currentToastType == type) return

        // Types with no entry in the theme's toasts map show nothing and leave the state
        // unchanged.
        val toast = App.getTheme().toasts[type]
        if (toast != null) {
            val activity = App.topmostActivity()
            val view = activity.findViewById<View>(android.R.id.content)
            val bodyCharSequence = StringUtils.getNamedLocalisableString("toast_${type}_body")
            if (bodyCharSequence.isEmpty()) {
                return
            }

            val snackbar = Snackbar.make(view, bodyCharSequence, Snackbar.LENGTH_SHORT).apply {
                setTextColor(toast.body_font_colour)
                setBackgroundTint(toast.background_colour)
                // The 4000 ms duration replaces LENGTH_SHORT.
                duration = 4000
                animationMode = BaseTransientBottomBar.ANIMATION_MODE_SLIDE
            }

             // Anchor order: the mini player if the preference says to show it and the view
             // exists, otherwise the bottom navigation if visible, otherwise no anchor.
             var anchorView: View? = null
                    val miniPlayer = activity.findViewById<View>(R.id.mini_player)
                    if (App.getAudioPreferences().showMiniPlayer()) {
                        anchorView = miniPlayer
                    }
                    val nav = activity.findViewById<BottomNavigationView>(R.id.navigationbar)

                    if (anchorView == null && nav.isShown) {
                        anchorView=  nav
                    }

                    anchorView?.let {
                        snackbar.anchorView = anchorView
                    }

            // Apply side margins and leave room for a mini player that is about to show
            val snackbarLayout = snackbar.view
            val lp = snackbarLayout.layoutParams as MarginLayoutParams

            var bottomMargin = lp.bottomMargin
            // Example: with the mini player not yet shown, miniplayerWillShow true, a bottom
            // margin of 0 and a mini player height of 0, the margin becomes dpToPixels(80).
            if ((!App.getAudioPreferences().showMiniPlayer() || !App.getAudioPreferences().hasShownMiniPlayer()) && miniplayerWillShow) {
                val miniplayerHeight = if (miniPlayer != null && miniPlayer.height > 0) miniPlayer.height else Display.dpToPixels(80)
                bottomMargin += miniplayerHeight
            }

            lp.setMargins(Display.dpToPixels(16), lp.topMargin, Display.dpToPixels(16), bottomMargin)
            snackbarLayout.layoutParams = lp
            // The Snackbar view is hidden from accessibility; the body is announced explicitly
            // after show().
            snackbarLayout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            // Configure visual styling

            val textview: TextView = snackbarLayout.findViewById(R.id.snackbar_text)
            textview.textSize = 14f
            textview.maxLines = 2
            textview.typeface = toast.bodyFont()

            val actionTextView: TextView = snackbarLayout.findViewById(R.id.snackbar_action)
            actionTextView.compoundDrawablePadding = 10

            if (action == null) {
                // The zero-width space gives the action button invisible text so it can carry the
                // dismiss icon; a tap dismisses and tracks an explicit dismissal.
                snackbar.setAction("\u200B") {
                    removeSnackbar()
                    App.getAnalytics().trackToastDismissed(type,true)
                }

                val icon = toast.dismiss_icon
                icon.setTint(toast.dismiss_icon_tint_colour)
                icon.setBounds(0, 0, Display.dpToPixels(16), Display.dpToPixels(16))
                actionTextView.setCompoundDrawables(null, null, icon, null)
                snackbar.setMaxInlineActionWidth(Display.dpToPixels(200))
                val textViewLayoutParams = textview.layoutParams as MarginLayoutParams
                // Zeroing the text's end margin lets the body sit close to the icon-only action.
                textViewLayoutParams.setMargins(textViewLayoutParams.leftMargin, textViewLayoutParams.topMargin, 0, textViewLayoutParams.bottomMargin)
                textview.layoutParams = textViewLayoutParams
            } else {
                val actionCharSequence = StringUtils.getNamedLocalisableString("toast_${type}_action")
                snackbar.setAction(actionCharSequence) {
                        // The caller's block runs before the Snackbar is dismissed and the
                        // interaction is tracked.
                        action.invoke()
                        removeSnackbar()
                        App.getAnalytics().trackToastInteracted(type)
                    }
                actionTextView.textSize = 14f
                actionTextView.typeface = toast.actionFont()
                snackbar.setActionTextColor(toast.action_font_colour)
                snackbar.setMaxInlineActionWidth(Display.dpToPixels(75))
            }
            snackbar.addCallback(
                object : Snackbar.Callback() {
                    // State clears on every dismissal path, but only a timeout is tracked here as
                    // a passive dismissal; taps on the icon were tracked as explicit at the
                    // action.
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        currentToastType = null
                        currentSnackbar = null
                        if(event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT){
                            App.getAnalytics().trackToastDismissed(type,false)
                        }
                    }
                }
            )
            snackbar.show()
            currentSnackbar = snackbar
            currentToastType = type

            // Announce Toast for accessibility
            App.topmostActivity().window.decorView.findViewById<View?>(
                android.R.id.content)?.announceForAccessibility(bodyCharSequence)
            App.getAnalytics().trackToastDisplayed(type)
        }
    }

    private fun removeSnackbar() {
        // dismiss() leads to onDismissed, which clears both fields.
        currentSnackbar?.apply {
            dismiss()
        }
    }

}
