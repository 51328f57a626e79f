/*
 * Builds a subscription screen from theme values and localisable strings, then fills three dynamic
 * areas from view-model LiveData: a level toggle, a feature list and a set of purchase buttons.
 * onCreate must run first, because it assigns viewModel and binding, and every bind method reads
 * both. Each observer calls a bind method that clears its container and rebuilds it from the new
 * list. The chosen level is written back to the view model, so a later level emission restores the
 * same selection. An empty subscription list shows a retry view whose button calls
 * updateSubscriptions; the next non-empty emission hides that view again.
 */
package com.altero.pugpigbolt.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.util.MarkdownLinkParser
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel.Feature
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel.Level
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel.Subscription

class SubscribeActivity : BaseActivity() {

    private lateinit var binding: ActivitySubscribeBinding
    private lateinit var viewModel: SubscribeViewModel
    /**
     * Read once when the activity is constructed; every colour, font and image used below comes
     * from this one theme object.
     */
    private val boltTheme = App.getTheme()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(SubscribeViewModel::class.java)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscribe)
        binding.theme = boltTheme
        ThemeUtils.themeStatusBar(window, boltTheme.subscribe_background_colour)

        /** Title */
        binding.subscribeTitle.text = boltTheme.subscribe_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_title))
        boltTheme.subscribe_title_fontstyle.apply(binding.subscribeTitle, 20)

        /** Subtitle */
        binding.subscribeSubtitle.run {
            text = boltTheme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_subtitle))
            // Hides the subtitle when the transformed text is empty, so an unset string takes no
            // space in the layout.
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        boltTheme.subscribe_subtitle_fontstyle.apply(binding.subscribeSubtitle, 18)

        /** Already subscribed message */
        val deepLinkSource = App.DeepLinkSource("Subscription")
        val linkBehaviour = MarkdownLinkParser.LinkBehaviour.app_reset_stack
        val thirdPartyAlreadySubscribedText = StringUtils.getLocalisableString(R.string.subscription_already_subscribed_third_party_auth_available)
        // Both conditions must hold. If either fails, the view is not touched and keeps whatever
        // visibility the layout gives it.
        if (thirdPartyAlreadySubscribedText.isNotEmpty()
            && viewModel.isEligibleForThirdPartySignIn()) {
            binding.subscribedAlready.run {
                visibility = View.VISIBLE
                typeface = boltTheme.subscribe_already_subscribed_font
                boltTheme.subscribe_already_subscribed_fontstyle.apply(this, 14)
                setTextColor(boltTheme.subscribe_already_subscribed_colour)
                text = MarkdownLinkParser.spannedStringFromMarkdownString(
                    this@SubscribeActivity,
                    deepLinkSource,
                    thirdPartyAlreadySubscribedText,
                    linkBehaviour,
                    boltTheme.subscribe_already_subscribed_linkColour)
                // Without LinkMovementMethod the link spans from the markdown parser would display
                // but not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }

        /** Notes */
        val notes = StringUtils.getLocalisableString(R.string.subscribe_notes_android).ifEmpty { null }
            ?.let { boltTheme.subscribe_label_fontstyle.transform(it) }

        // ifEmpty turns an empty string into null, so a blank notes string leaves subscribeNotes
        // in its layout state instead of showing an empty view.
        notes?.let {
            binding.subscribeNotes.run {
                text = MarkdownLinkParser.spannedStringFromMarkdownString(
                    this@SubscribeActivity,
                    deepLinkSource,
                    it,
                    linkBehaviour,
                    boltTheme.subscribe_label_linkColour)
                visibility = View.VISIBLE
                movementMethod = LinkMovementMethod.getInstance()
                boltTheme.subscribe_label_fontstyle.apply(this, 14)
            }
        }

        /** Cancel button */
        binding.subscribeCancelbutton.run {
            text = StringUtils.getLocalisableString(R.string.subscribe_cancel)
            setOnClickListener {
                // Records the dismissal before finish, so cancelling is tracked but buying through
                // a purchase button is not.
                App.getAnalytics().trackSubscriptionDismissed()
                finish()
            }
        }

        /** Observe the view model's data */
        viewModel.levels.observe(this) { bindLevels(it) }
        // Each observer may fire more than once, for example after a retry fetch; each bind method
        // removes its old views first, so views are never duplicated.
        viewModel.features.observe(this) { bindFeatures(it) }
        viewModel.subscriptions.observe(this) { bindSubscriptions(it) }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so coming back to this screen reports it again.
        App.getAnalytics().setScreen(this, "/Account/Subscribe", null as String?, null)
    }

    private fun bindLevels(levels: List<Level>) {
        binding.subscribeToggle.run {
            removeAllViews()
            // With zero or one level there is nothing to choose, so the toggle is hidden. The
            // earlier removeAllViews ensures no stale buttons remain if the list shrinks.
            if (levels.size <= 1) {
                visibility = View.GONE
                return
            }
            visibility = View.VISIBLE

            // The state sets pair up by position with the background and text arrays below: index
            // 0 is unchecked, index 1 is checked.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            )
            val background = intArrayOf(
                boltTheme.subscribe_background_colour,
                boltTheme.subscribe_levels_selected_background_colour
            )
            val text = intArrayOf(
                boltTheme.subscribe_levels_font_colour,
                boltTheme.subscribe_levels_selected_font_colour)

            val minHeight = Display.dpToPixels(60f)
            val iconSize = Display.dpToPixels(30f)
            val padding = Display.dpToPixels(16f)

            levels.forEach { level ->
                addView(
                    MaterialButton(this@SubscribeActivity, null, R.attr.boltOutlineButton).apply {
                        // A width of 0 with weight 1 splits the row equally among the levels; -1
                        // is MATCH_PARENT for the height.
                        layoutParams = LinearLayout.LayoutParams(0, -1).apply {
                            weight = 1f
                        }

                        // The view id is the level's list index, which lets
                        // setSelectedSubscriptionLevel pass an index to check().
                        id = levels.indexOf(level)

                        this.minHeight = minHeight
                        this.iconSize = iconSize
                        isAllCaps = false
                        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                        iconTint = null
                        iconPadding = 0
                        setPadding(padding, paddingTop, padding, paddingBottom)
                        typeface = boltTheme.subscribe_levels_font
                        // A subscribed level shows only the subscribed image and no text. Any
                        // other level shows text looked up by name, e.g. level id "gold" reads the
                        // string subscribe_subscription_level_gold.
                        icon = if (level.subscribed) boltTheme.subscribe_subscribed_image else null
                        setText(
                            if (!level.subscribed) StringUtils.getNamedLocalisableString("subscribe_subscription_level_${level.id}")
                            else null)
                        setTextColor(ColorStateList(states, text))
                        backgroundTintList = ColorStateList(states, background)
                        isSingleLine = true
                        // The unchecked stroke keeps the colour the button's style already gives
                        // that state, or the selected background colour if the style has none; the
                        // checked stroke always uses the selected background colour.
                        strokeColor = ColorStateList(
                            states,
                            intArrayOf(this.strokeColor?.getColorForState(
                                intArrayOf(-android.R.attr.state_checked),
                                boltTheme.subscribe_levels_selected_background_colour)
                                    ?: boltTheme.subscribe_levels_selected_background_colour,
                                boltTheme.subscribe_levels_selected_background_colour)
                        )

                        setOnClickListener {
                            setSelectedSubscriptionLevel(levels.indexOf(level))
                        }
                    })
            }
            // Reapplies the stored selection after the buttons are rebuilt, so a new levels
            // emission does not lose the user's choice.
            setSelectedSubscriptionLevel(viewModel.selectedLevelIndex)
        }
    }

    private fun setSelectedSubscriptionLevel(index: Int) {
        binding.subscribeToggle.run {
            // check() takes a view id. Passing an index works only because bindLevels set each
            // button's id to its position.
            check(index)
            // Updates the fonts of the buttons.
            for (i in 0 until childCount) {
                (getChildAt(i) as MaterialButton).run {
                    // Runs after check(), so isChecked already reflects the new selection and
                    // exactly the checked button gets the selected font.
                    typeface = if (isChecked) {
                        boltTheme.subscribe_levels_selected_font
                    } else {
                        boltTheme.subscribe_levels_font
                    }
                }
            }

            // Saved in the view model so that bindLevels can restore it on the next emission.
            viewModel.selectedLevelIndex = index
        }
    }

    private fun bindFeatures(features: List<Feature>) {
        binding.subscribeFeature.run {
            removeAllViews()
            // An empty feature list hides the whole section rather than leaving an empty
            // container.
            if (features.isEmpty()) {
                visibility = View.GONE
                return
            }
            visibility = View.VISIBLE

            val padding = Display.dpToPixels(10f)
            val iconSize = Display.dpToPixels(35f)
            val textStartMargin = Display.dpToPixels(15f)
            val dividerThickness = Display.dpToPixels(1f)

            features.forEachIndexed { index, feature ->
                val textSubscriptionId = feature.id
                // Null when the theme has no entry for this feature id. The icon view then shows
                // no image but still reserves its fixed iconSize square, keeping text aligned.
                val props = boltTheme.subscribe_levels_feature_theme[textSubscriptionId]
                val text = feature.title
                val isAvailable = feature.granted

                val view = LinearLayout(this@SubscribeActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, -2)
                    orientation = LinearLayout.HORIZONTAL
                    setBackgroundColor(boltTheme.subscribe_levels_features_background_colour)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(padding, padding, padding, padding)

                    addView(ImageView(this@SubscribeActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                            marginEnd = textStartMargin
                        }
                        scaleType = ImageView.ScaleType.FIT_XY
                        setImageDrawable(when (props) {
                            null -> null
                            else -> when (isAvailable) {
                                true -> props.granted_image
                                false -> props.not_Granted_image
                            }
                        })
                    })

                    addView(TextView(this@SubscribeActivity).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setText(text)
                        setTextColor(when (isAvailable) {
                            true -> boltTheme.subscribe_levels_features_font_colour
                            false -> boltTheme.subscribe_levels_features_not_granted_font_colour
                        })
                        // Features that are not granted are skipped by accessibility services, so
                        // only granted features are read aloud.
                        importantForAccessibility = when (isAvailable) {
                            true -> View.IMPORTANT_FOR_ACCESSIBILITY_YES
                            false -> View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }
                        gravity = Gravity.CENTER_VERTICAL
                        typeface = boltTheme.subscribe_levels_features_font
                    })
                }
                addView(view)

                // Divider between features, not after the last one.
                if (index != features.size - 1) {
                    // For three features, dividers go after indexes 0 and 1, giving five children:
                    // row, divider, row, divider, row.
                    addView(View(this@SubscribeActivity).apply {
                        layoutParams = ViewGroup.LayoutParams(-1, dividerThickness)
                        setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
                    })
                }
            }
        }
    }

    private fun bindSubscriptions(subscriptions: List<Subscription>) {
        binding.subscriptionOptions.run {
            removeAllViews()

            // If there are no subscription options to show.
            if (subscriptions.isEmpty()) {
                // Returns with the container left empty, so only the retry view is shown.
                showRetryView()
                return
            // Else the subscriptions have been fetched, so hide the retry view if it is showing.
            } else if (binding.subscriptionFetchRetry.visibility == View.VISIBLE) {
                // The visibility check limits hideRetryView to the case where a retry view was
                // actually shown, i.e. after an earlier empty list.
                hideRetryView()
            }

            val height = Display.dpToPixels(54f)
            val margin = Display.dpToPixels(14f)

            subscriptions.forEachIndexed { index, subscription ->
                val productId = subscription.productId
                val buttonTitle = subscription.buttonText
                val smallPrintText = subscription.smallPrintText
                val view = LinearLayout(this@SubscribeActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                        // Spacing sits under every option except the last, so no extra gap is left
                        // at the bottom of the list.
                        if (index != subscriptions.size - 1) {
                            bottomMargin = margin
                        }
                    }

                    orientation = LinearLayout.VERTICAL

                    addView(
                        MaterialButton(
                            this@SubscribeActivity,
                            null,
                            R.attr.purchaseButton)
                            .apply {
                                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                minHeight = height

                                // The subscribed marker gets the subscribed styling and no click
                                // listener.
                                if (productId == SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID) {
                                    text = StringUtils.getLocalisableString(R.string.subscribe_subscription_subscribed)
                                    backgroundTintList = ColorStateList.valueOf(boltTheme.subscribe_subscribed_background_colour)
                                    typeface = boltTheme.subscribe_subscribed_font
                                    setTextColor(boltTheme.subscribe_subscribed_font_colour)
                                    icon = boltTheme.subscribe_subscribed_image

                                } else {
                                    text = buttonTitle
                                    // Text colour, background and font are all looked up by
                                    // productId, so each product can be styled separately in the
                                    // theme.
                                    setTextColor(boltTheme.getSubscribe_subscribe_button_tint_colour(productId))
                                    backgroundTintList = ColorStateList.valueOf(boltTheme.getSubscribe_subscribe_button_background_colour(productId))
                                    typeface = boltTheme.getSubscribe_subscribe_button_font(productId)
                                    setOnClickListener {
                                        // Purchase new subscription and close Activity.
                                        viewModel.subscribe(this@SubscribeActivity, productId)
                                        // The activity closes right after asking the view model to
                                        // subscribe; it does not wait for the purchase result.
                                        finish()
                                    }
                                }
                            })

                    // The small print is added only when the text is non-null and non-empty, and
                    // this applies to the subscribed row as well as purchase rows.
                    if (!smallPrintText.isNullOrEmpty()) {
                        addView(TextView(this@SubscribeActivity).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            val smallPrintFontStyle = boltTheme.getSubscribe_subcribe_small_print_fontstyle(productId)
                            text = smallPrintFontStyle.transform(smallPrintText)
                            setTextColor(boltTheme.getSubscribe_subscribe_small_print_colour(productId))
                            typeface = boltTheme.getSubscribe_subscribe_small_print_font(productId)
                            // The font style is applied after the text, colour and typeface are
                            // set, so it has the final say on this view's appearance.
                            smallPrintFontStyle.apply(this, 12)
                        })
                    }
                }
                addView(view)
            }
        }
    }

    private fun hideRetryView() {
        binding.subscribeRetryTitle.visibility = View.GONE
        binding.subscriptionFetchRetry.visibility = View.GONE
    }

    private fun showRetryView() {
        binding.subscribeRetryTitle.run {
            text = boltTheme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_fetch_fail))
            visibility = View.VISIBLE
        }
        boltTheme.subscribe_subtitle_fontstyle.apply(binding.subscribeRetryTitle, 18)

        binding.subscriptionFetchRetry.run {
            // While a fetch runs, the button shows a spinner instead of text and is disabled,
            // which blocks repeated fetches. It stays in this state until another empty emission
            // calls showRetryView again or a non-empty one hides it.
            setOnClickListener {
                // Add a loading icon to indicate that subscription fetch is in progress.
                CircularProgressDrawable(this@SubscribeActivity).apply {
                    setColorSchemeColors(boltTheme.subscribe_reload_products_button_tint_colour)
                    start()
                    // Inside this apply, icon refers to the button's icon, because the drawable
                    // has no such property; the spinning drawable becomes the button icon.
                    icon = this
                }
                text = null
                isEnabled = false
                // Start the subscription fetch.
                viewModel.updateSubscriptions()
            }
            text = StringUtils.getLocalisableString(R.string.subscribe_fetch_retry)
            // Ensure that the retry button is reset after a previous failed fetch.
            icon = null
            // Re-enables the button, since a previous click left it disabled with the spinner.
            isEnabled = true
            visibility = View.VISIBLE
        }
    }
}
