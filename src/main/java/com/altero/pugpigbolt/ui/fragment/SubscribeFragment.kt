/*
 * Shows a slide-in subscription dialog whose content comes from the theme returned by
 * App.getTheme(), localised strings and a SubscribeViewModel. onCreateView sets up the static
 * texts, the cancel and back handling, and the window-inset padding. It then observes three
 * LiveData streams: levels build a row of toggle buttons, features build icon-and-text rows, and
 * subscriptions build purchase buttons. An empty subscription list switches to a retry view
 * instead. The view binding lives only from onCreateView to onDestroyView, and every bind method
 * reaches it through the non-null getter.
 */
package com.altero.pugpigbolt.ui.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.android.Device
import com.altero.pugpigbolt.databinding.FragmentSubscribeBinding
import com.altero.pugpigbolt.navigation.isCommandDeepLink
import com.altero.pugpigbolt.ui.BaseDialogFragment
import com.altero.pugpigbolt.ui.util.Display.dpToPixels
import com.altero.pugpigbolt.util.MarkdownLinkParser
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel
import kotlin.math.max

class SubscribeFragment : BaseDialogFragment() {
    /**
     * Throws if it is read before onCreateView or after onDestroyView, because the backing field
     * is null outside that window.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentSubscribeBinding? = null
    private lateinit var viewModel: SubscribeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, so that the slide dialog theme takes
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme_Slide)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_subscribe, container, false)
        // Scoped to this fragment, so the view model and its selectedLevelIndex outlive view
        // recreation, such as a rotation.
        viewModel = ViewModelProvider(this).get(SubscribeViewModel::class.java)
        val theme = App.getTheme()

        binding.setTheme(theme)

        binding.subscribeTitle.apply {
            text = theme.subscribe_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_title))
            theme.subscribe_title_fontstyle.apply(this, 20)
        }

        binding.subscribeSubtitle.apply {
            text = theme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_subtitle))
            // Checked after transform, so an empty localised subtitle collapses the view and
            // leaves no blank gap.
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            theme.subscribe_subtitle_fontstyle.apply(this, 18)

        }

        // One source object is shared by the already-subscribed text and the notes text below.
        val source = App.DeepLinkSource("Subscription")
        val alreadySubscribedText = StringUtils.getLocalisableString(R.string.subscription_already_subscribed_third_party_auth_available)
        // Both conditions must hold: a missing localised string or ineligibility leaves the view
        // in its layout-default state.
        if (alreadySubscribedText.isNotEmpty() && (viewModel.isEligibleForThirdPartySignIn)) {

            binding.subscribedAlready.apply {
                visibility = View.VISIBLE
                typeface = theme.subscribe_already_subscribed_font
                theme.subscribe_already_subscribed_fontstyle.apply(this, 14)
                setTextColor(theme.subscribe_already_subscribed_colour)
                text = MarkdownLinkParser.spannedStringFromMarkdownString(
                        requireActivity(),
                        source,
                        alreadySubscribedText,
                        MarkdownLinkParser.LinkBehaviour.app,
                        theme.subscribe_already_subscribed_linkColour,
                        theme.subscribe_already_subscribed_link_fontstyle
                ) { url ->
                    if (url.isCommandDeepLink("signin")) {
                        // Only a "signin" command link closes the dialog from this callback; any
                        // other URL does nothing here.
                        findNavController().popBackStack()
                    }
                }
                // Without a link movement method the clickable spans would render but ignore taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }

        val notesText = StringUtils.getLocalisableString(R.string.subscribe_notes_android)
        // The font style transform runs on the raw markdown before parsing. An empty string yields
        // null, so the notes view is left untouched.
        val parsedText = if (notesText.isNotEmpty()) theme.subscribe_label_fontstyle.transform(notesText) else null

        parsedText?.let {
            binding.subscribeNotes.apply {
                // Unlike the already-subscribed text, no link font style and no URL callback are
                // passed.
                text = MarkdownLinkParser.spannedStringFromMarkdownString(requireActivity(), source, parsedText, MarkdownLinkParser.LinkBehaviour.app, theme.subscribe_label_linkColour)
                visibility = View.VISIBLE
                movementMethod = LinkMovementMethod.getInstance()
                theme.subscribe_label_fontstyle.apply(this, 14)
            }
        }

        binding.subscribeCancelbutton.apply {
            text = StringUtils.getLocalisableString(R.string.subscribe_cancel)
            setOnClickListener {
                // Cancel and system back both record the dismissal before popping, so analytics
                // sees every close path.
                App.getAnalytics().trackSubscriptionDismissed()
                findNavController().popBackStack()
            }
        }

        // Registered with this fragment as lifecycle owner, so the back callback is removed when
        // the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            App.getAnalytics().trackSubscriptionDismissed()
            findNavController().popBackStack()
        }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, before
        // onDestroyView nulls the binding that the bind methods use.
        viewModel.levels.observe(viewLifecycleOwner, ::bindLevels)
        viewModel.features.observe(viewLifecycleOwner, ::bindFeatures)
        viewModel.subscriptions.observe(viewLifecycleOwner, ::bindSubscriptions)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val portrait = App.getDevice().orientationState == Device.OrientationState.Portrait
            // Portrait gets 24dp top and bottom; landscape gets 16dp.
            val verticalPadding = dpToPixels(if (portrait) 24 else 16)
            // Only a phone in portrait gets 24dp at the sides. Tablets, and phones in landscape,
            // get 72dp.
            val horizontalPadding = dpToPixels(if (App.getDevice().isPhone() && portrait) 24 else 72)
            // Sum device insets (cutouts, etc) with alert dialog padding
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // The larger side inset is applied to both sides to keep content centred. For example,
            // a 90px left cutout with 0px on the right gives horizontalPadding + 90 on each side.
            val horizontalInsets = horizontalPadding + max(insets.left, insets.right)
            binding.root.setPadding(
                horizontalInsets, verticalPadding + insets.top,
                horizontalInsets, verticalPadding + insets.bottom
            )
            // Returned unconsumed, so child views still receive the insets.
            windowInsets
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        App.getAnalytics().setScreen(requireActivity(), "/Account/Subscribe")
        // requireDialog throws when there is no dialog. The window can still be null, hence the
        // check.
        val window = requireDialog().window
        if (window != null) {
            ThemeUtils.themeStatusBar(window, App.getTheme().subscribe_background_colour)
            ThemeUtils.themeNavigationBar(window, App.getTheme().subscribe_background_colour)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // lingers.
        _binding = null
    }

    private fun bindLevels(levels: List<SubscribeViewModel.Level>) {
        val theme = App.getTheme()

        // Cleared on every emission, so re-delivered data replaces buttons rather than appending
        // duplicates.
        binding.subscribeToggle.removeAllViews()

        // Zero or one level gives no choice to make, so the toggle row is hidden and no selection
        // is stored.
        if (levels.size <= 1) {
            binding.subscribeToggle.visibility = View.GONE
            return
        }

        // Each entry pairs index-for-index with the colour arrays below: index 0 is unchecked and
        // index 1 is checked.
        val state = arrayOf(
            intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)
        )

        val backgroundColors = intArrayOf(
            theme.subscribe_background_colour,
            theme.subscribe_levels_selected_background_colour
        )

        val fontColors = intArrayOf(
            theme.subscribe_levels_font_colour,
            theme.subscribe_levels_selected_font_colour
        )

        // All in-line widths need to be in dp
        val buttonHeight = dpToPixels(60)
        val buttonIconWidth = dpToPixels(30)
        val buttonsPadding = dpToPixels(16)

        levels.forEach { level ->
            binding.subscribeToggle.addView(
                MaterialButton(requireContext(), null, R.attr.boltOutlineButton).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                        weight = 1.0f
                    }
                    // The button id is the level's list position, so setSelectedSubscriptionLevel
                    // can pass an index straight to check().
                    id = levels.indexOf(level)
                    minHeight = buttonHeight
                    iconSize = buttonIconWidth
                    isAllCaps = false
                    iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                    iconTint = null
                    iconPadding = 0
                    setPadding(buttonsPadding, paddingTop, buttonsPadding, paddingBottom)
                    typeface = theme.subscribe_levels_font
                    // A level the user already holds shows only the subscribed image, with no
                    // text.
                    icon = if (level.subscribed) theme.subscribe_subscribed_image else null
                    // The string name is built from the level id. For example, an id of "gold"
                    // looks up "subscribe_subscription_level_gold".
                    text = if (level.subscribed) null else StringUtils.getNamedLocalisableString("subscribe_subscription_level_" + level.id)
                    setTextColor(ColorStateList(state, fontColors))
                    backgroundTintList = (ColorStateList(state, backgroundColors))
                    // Keeps each label on one line inside its equal-weight share of the row.
                    isSingleLine = true
                    // Keep the current unchecked stroke colour, use the selected background colour when checked
                    strokeColor = ColorStateList(
                        state,
                        intArrayOf(
                            strokeColor?.let { currentColor ->
                                currentColor.getColorForState(intArrayOf(-android.R.attr.state_checked), theme.subscribe_levels_selected_background_colour)
                            } ?: theme.subscribe_levels_selected_background_colour,
                            theme.subscribe_levels_selected_background_colour
                        )
                    )

                    setOnClickListener {
                        // A tap goes through the shared selection path, so the fonts and the view
                        // model stay in step with the toggle.
                        setSelectedSubscriptionLevel(levels.indexOf(level))
                    }
                })
        }

        // Restores the stored index after rebuilding, so a re-emission or recreated view keeps the
        // user's earlier choice.
        setSelectedSubscriptionLevel(viewModel.selectedLevelIndex)
    }

    private fun bindFeatures(features: List<SubscribeViewModel.Feature>) {
        binding.subscribeFeature.removeAllViews()

        // No features hides the whole section. The early return skips all theme and size work.
        if (features.isEmpty()) {
            binding.subscribeFeature.visibility = View.GONE
            return
        }

        val theme = App.getTheme()

        // All in-line widths need to be in dp
        val featureRowsPadding = dpToPixels(10)
        val featureIconSize = dpToPixels(35)
        val featureIconEndMargin = dpToPixels(15)
        val dividerHeight = dpToPixels(1)

        features.forEachIndexed { index, feature ->
            val featureTheme = theme.subscribe_levels_feature_theme[feature.id]
            val featureImageView: ImageView = ImageView(context)
                .apply {
                    layoutParams = LinearLayout.LayoutParams(featureIconSize, featureIconSize)
                        .apply { marginEnd = featureIconEndMargin }
                    scaleType = ImageView.ScaleType.FIT_XY
                    // When the theme has no entry for this feature id, the drawable is null, but
                    // the 35dp slot still takes its space and the text stays aligned.
                    setImageDrawable(
                        featureTheme
                            ?.let { if (feature.granted) it.granted_image else it.not_Granted_image }
                    )
                }

            val featureTextView: TextView = TextView(context)
                .apply {
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    text = feature.name
                    // Granted and not-granted features differ only in text colour, icon and
                    // accessibility.
                    setTextColor(
                        if (feature.granted)
                            theme.subscribe_levels_features_font_colour else
                            theme.subscribe_levels_features_not_granted_font_colour
                    )
                    // Not-granted rows are skipped by accessibility services, so only features the
                    // user has are announced.
                    importantForAccessibility = if (feature.granted)
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    gravity = Gravity.CENTER_VERTICAL
                    typeface = theme.subscribe_levels_features_font
                }

            val featureRow: LinearLayout = LinearLayout(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                orientation = LinearLayout.HORIZONTAL
                setBackgroundColor(theme.subscribe_levels_features_background_colour)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    featureRowsPadding,
                    featureRowsPadding,
                    featureRowsPadding,
                    featureRowsPadding
                )
                addView(featureImageView)
                addView(featureTextView)
            }

            binding.subscribeFeature.addView(featureRow)

            // Separators go only between rows. Three features give row, separator, row, separator,
            // row: five children.
            if (index < features.lastIndex) {
                val rowSeparator: View = View(context).apply {
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dividerHeight
                        )
                    setBackgroundColor(
                        ResourcesCompat.getColor(resources, android.R.color.darker_gray, null)
                    )
                }

                binding.subscribeFeature.addView(rowSeparator)
            }
        }
    }

    private fun bindSubscriptions(subscriptions: List<SubscribeViewModel.Subscription>) {
        binding.subscriptionOptions.removeAllViews()

        // An empty list is treated as a failed fetch. The retry view appears, and no options are
        // built.
        if (subscriptions.isEmpty()) {
            showRetryView()
            return
        } else if (binding.subscriptionFetchRetry.visibility == View.VISIBLE) {
            // Once products arrive, a visible retry view from an earlier failure is hidden.
            hideRetryView()
        }

        val theme = App.getTheme()

        // All in-line widths need to be in dp
        val buttonHeight = dpToPixels(54)
        val vSpacing = dpToPixels(14)

        subscriptions.forEachIndexed { index, subscription ->
            val subScriptionContainer = LinearLayout(context)
            subScriptionContainer.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only non-final options get a bottom margin, so the list ends flush with no
                    // trailing gap.
                    if (index < subscriptions.lastIndex) {
                        bottomMargin = vSpacing
                    }
                }
                orientation = LinearLayout.VERTICAL
                addView(
                    MaterialButton(requireContext(), null, R.attr.purchaseButton).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        minHeight = buttonHeight

                        when (subscription.id) {
                            // The already-subscribed entry gets fixed styling and no click
                            // listener, so tapping it does nothing.
                            SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID -> {
                                text = StringUtils.getLocalisableString(R.string.subscribe_subscription_subscribed)
                                backgroundTintList = ColorStateList.valueOf(theme.subscribe_subscribed_background_colour)
                                typeface = theme.subscribe_subscribed_font
                                setTextColor(theme.subscribe_subscribed_font_colour)
                                icon = theme.subscribe_subscribed_image
                            }
                            else -> {
                                text = subscription.name
                                // Colour, background and font are looked up per subscription id,
                                // so each option can be styled differently.
                                setTextColor(theme.getSubscribe_subscribe_button_tint_colour(subscription.id))
                                backgroundTintList = ColorStateList.valueOf(theme.getSubscribe_subscribe_button_background_colour(subscription.id))
                                typeface = theme.getSubscribe_subscribe_button_font(subscription.id)

                                setOnClickListener {
                                    // The dialog closes right after the purchase is requested; it
                                    // does not wait for the result.
                                    viewModel.subscribe(requireActivity(), subscription.id)
                                    findNavController().popBackStack()
                                }
                            }
                        }
                    }
                )

                val smallPrintString = subscription.smallPrint
                // Small print is added only when present, so null and empty both leave the button
                // alone in its container.
                if (!smallPrintString.isNullOrEmpty()) {
                    addView(
                        TextView(context).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            // One per-id font style both transforms the text and styles the view,
                            // so the two stay consistent.
                            val fontStyle = theme.getSubscribe_subcribe_small_print_fontstyle(subscription.id)
                            text = fontStyle.transform(smallPrintString)
                            setTextColor(theme.getSubscribe_subscribe_small_print_colour(subscription.id))
                            typeface = theme.getSubscribe_subscribe_small_print_font(subscription.id)
                            fontStyle.apply(this, 12)
                        }
                    )
                }
            }
            binding.subscriptionOptions.addView(subScriptionContainer)
        }
    }

    private fun showRetryView() {
        val theme = App.getTheme()

        // Reuses the subtitle font style so the failure message matches the subtitle's look.
        binding.subscribeRetryTitle.apply {
            text = theme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_fetch_fail))
            visibility = View.VISIBLE
            theme.subscribe_subtitle_fontstyle.apply(this, 18)

        }

        binding.subscriptionFetchRetry.apply {
            text = StringUtils.getLocalisableString(R.string.subscribe_fetch_retry)
            // Resets the button from any earlier tap (spinner icon, no text, disabled), so a
            // repeated failure offers a working retry again.
            icon = null
            isEnabled = true
            visibility = View.VISIBLE
            // The tap swaps the label for a spinner and disables the button to block repeated
            // requests. The next subscriptions emission either hides the view or rebuilds it via
            // showRetryView.
            setOnClickListener {
                val pd =
                    CircularProgressDrawable(context).apply {
                        setColorSchemeColors(theme.subscribe_reload_products_button_tint_colour)
                        start()
                    }
                icon = pd
                text = null
                isEnabled = false
                viewModel.updateSubscriptions()
            }
        }
    }

    private fun hideRetryView() {
        binding.subscribeRetryTitle.visibility = View.GONE
        binding.subscriptionFetchRetry.visibility = View.GONE
    }

    private fun setSelectedSubscriptionLevel(selection: Int) {
        val theme = App.getTheme()

        // Selects the child whose id equals the index, relying on bindLevels having set each
        // button's id to its position.
        binding.subscribeToggle.check(selection)

        val nLevels = binding.subscribeToggle.childCount

        // Runs after check(), so isChecked already reflects the new selection when each button's
        // font is chosen.
        for (i in 0 until nLevels) {
            with(binding.subscribeToggle.getChildAt(i) as MaterialButton) {
                typeface =
                    if (isChecked) theme.subscribe_levels_selected_font else theme.subscribe_levels_font
            }
        }

        // Stored last, so bindLevels can restore this index on its next call.
        viewModel.selectedLevelIndex = selection
    }
}
