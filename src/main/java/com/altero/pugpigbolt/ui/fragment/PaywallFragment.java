/*
 * Builds a paywall screen for a story, filling its title, introduction, message and a set of
 * buttons from localisable strings and the current Auth state. onCreateView inflates the binding,
 * sets the fixed text and listeners, runs bindView once and registers an auth-change callback so
 * bindView reruns whenever auth reports a change. onResume rebinds as well, and onDestroyView
 * unregisters the callback and drops the binding. Every paywall text key goes through paywallKey,
 * which prefers an auth-specific override when that string exists.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;

public class PaywallFragment extends Fragment {
    private FragmentPaywallBinding binding = null;
    /**
     * May stay null when the empty constructor is used; purchase options then stay hidden and the
     * subscription feed check is skipped.
     */
    private Story story;

    public PaywallFragment() {
        super();
    }

    /**
     * The story is held only in a field, not in fragment arguments, so an instance rebuilt through
     * the empty constructor has no story.
     */
    public PaywallFragment(Story story) {
        this();
        this.story = story;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, container, false);
        binding.setTheme(App.getTheme());

        // This string is markdown; below it is turned into spans with app-handled links, which
        // needs a Context, so the text is left unset while detached.
        String alreadysubscribedMdFile = StringUtils.getNamedLocalisableString(paywallKey("already_subscribed_third_party_login"));
        final App.DeepLinkSource source = new App.DeepLinkSource("Paywall", story);

        Context context = getContext();
        if (context != null) {
            binding.paywallAlreadySubscribed.setText(MarkdownLinkParser.spannedStringFromMarkdownString(context,
                source,
                    alreadysubscribedMdFile,
                    MarkdownLinkParser.LinkBehaviour.app,
                    App.getTheme().getPaywall_already_subscribed_linkColour(),
                    App.getTheme().getPaywall_already_subscribed_link_fontstyle()));

        }
        // An empty title hides the view entirely instead of leaving a blank gap.
        if (StringUtils.getNamedLocalisableString(paywallKey("title")).isEmpty()) {
            binding.paywallTitle.setVisibility(View.GONE);
        } else {
            binding.paywallTitle.setText(StringUtils.getNamedLocalisableString(paywallKey("title")));
        }
        // Without LinkMovementMethod the link spans set above would render but not respond to
        // taps.
        binding.paywallAlreadySubscribed.setMovementMethod(LinkMovementMethod.getInstance());
        binding.paywallCancelButton.setText(StringUtils.getNamedLocalisableString(paywallKey("cancel")));

        if (!(getParentFragment() instanceof PaywallDialogFragment)) {
            // not inside the paywall dialog, so show the background for this page
            binding.paywallBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.fullscreen_mask_color, null));
        }

        // Tapping the background closes without analytics, while the cancel button records a
        // dismissal first.
        binding.paywallBackground.setOnClickListener(v -> { close(); });
        binding.paywallCancelButton.setOnClickListener(v -> {
            App.getAnalytics().trackPaywallDismissed(story);
            close();
        });

        bindView();

        // The hashCode key must match the one passed to removeOnAuthChanged in onDestroyView, or
        // the callback stays registered. bindView returns early once the binding is null.
        App.getAuth().addOnAuthChanged(hashCode(), new IRunnableWith<String>() {
            @Override
            public void run(String arg) {
                bindView();
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume picks up auth or store changes made while the fragment was paused.
        bindView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        App.getAuth().removeOnAuthChanged(hashCode());

        // Clearing the binding makes any later bindView call return immediately.
        binding = null;
    }

    /**
     * bindExtraActions and bindExternalLinks have no null check of their own and rely on the guard
     * here.
     */
    private void bindView() {
        if (binding == null) return;

        bindIntro();
        bindMessage();
        bindExtraActions();
        bindExternalLinks();
        bindAlreadySubscribed();
        bindPurchaseOptions();
        bindSubscriptionOptions();
    }

    private void bindIntro() {
        if (binding == null) return;

        Auth auth = App.getAuth();

        boolean isUpgradeAvailable = false;
        if (auth != null) {
            // The upgrade introduction appears only when no third-party subscription is active and
            // an upgrade is available. With auth null the plain introduction is used.
            isUpgradeAvailable = !auth.isThirdPartySubscriptionActive() && auth.isSubscriptionUpgradeAvailable();
        }

        String messagekey = isUpgradeAvailable ? "upgrade_introduction" : "introduction";
        String message = StringUtils.getNamedLocalisableString(paywallKey(messagekey));

        binding.paywallIntroduction.setText(message);
    }

    private void bindMessage() {
        if (binding == null) return;

        Auth auth = App.getAuth();

        String message = null;
        if (auth != null) {
            // A non-empty upgrade message wins over the subscription message. If both are empty,
            // or auth is null, the text is cleared and the view hidden.
            if (TextUtils.isEmpty(auth.getPaywallUpgradeMessage())) {
                message = auth.subscriptionMessage();
            } else {
                message = auth.getPaywallUpgradeMessage();
            }
        }

        if (!TextUtils.isEmpty(message)) {
            binding.paywallMessage.setText(message);
            binding.paywallMessage.setVisibility(View.VISIBLE);
        } else {
            binding.paywallMessage.setText(null);
            binding.paywallMessage.setVisibility(View.GONE);
        }
    }

    private void bindExtraActions() {
        final String extraActionUrl = StringUtils.getNamedLocalisableString(paywallKey("extra_action_url"));
        // Visibility depends only on the URL. The text and listener are still set when the button
        // is hidden.
        binding.paywallActionButton.setVisibility(extraActionUrl.isEmpty() ? View.GONE : View.VISIBLE);

        final BoltTheme.FontStyle transform = App.getTheme().paywall_extra_action_button_fontstyle;
        binding.paywallActionButton.setText(transform.transform(StringUtils.getNamedLocalisableString(paywallKey("extra_action"))));
        // The font style transforms the text first and is then applied to the view itself.
        transform.apply(binding.paywallActionButton, 14);
        binding.paywallActionButton.setOnClickListener(v -> {
            App.getAnalytics().trackPaywallActionTapped(story);
            App.handleDeepLink(App.foregroundActivity(), Uri.parse(extraActionUrl));
        });
    }

    private void bindExternalLinks() {
        boolean externalPurchaseLinkVisible = App.getAuth().allowExternalPurchaseLink();
        binding.paywallElButton.setVisibility(externalPurchaseLinkVisible ? View.VISIBLE : View.GONE);
        BoltTheme.FontStyle transform = App.getTheme().paywall_el_button_fontstyle;
        binding.paywallElButton.setText(transform.transform(StringUtils.getNamedLocalisableString(paywallKey("action_el"))));
        transform.apply(binding.paywallElButton, 14);
        binding.paywallElButton.setOnClickListener(v -> {
            App.getAnalytics().trackSubscriptionClicked();
            // The link is the app's source base URL plus a fixed path, handed to the deep-link
            // handler with the foreground activity.
            App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/subscribe/el"));
        });
    }

    private void bindAlreadySubscribed() {
        if (binding == null) {
            return;
        }

        App.getTheme().getPaywall_already_subscribed_fontstyle().apply(binding.paywallAlreadySubscribed, 16);

        // Only eligibility for third-party sign-in decides visibility. The style above is applied
        // either way.
        boolean show = App.getAuth() != null && App.getAuth().isEligibleForThirdPartySignIn();
        binding.paywallAlreadySubscribed.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void bindSubscriptionOptions() {
        if (binding == null) return;

        Auth auth = App.getAuth();

        // Trace: if eligible and the upgrade text is non-empty, a story whose feed reports no
        // subscriptions hides the button. With no story, the feed is null and the button shows.
        boolean visible = auth != null && auth.isEligibleForStoreSubscriptionPurchase();

        if (visible) {
            boolean upgrade = auth.isSubscriptionUpgradeAvailable();
            String actionKey = upgrade ? "subscription_upgrade" : "action";
            String buttonText = StringUtils.getNamedLocalisableStringWithSubstitutions(paywallKey(actionKey), App.getAuth().productPricingSubstitutions());

            BoltTheme.FontStyle transform = App.getTheme().getPaywall_subscribe_button_fontstyle();
            binding.paywallSubscribeButton.setText(transform.transform(buttonText));
            transform.apply(binding.paywallSubscribeButton, 14);
            // A missing or empty string for the chosen key hides the button. In that case no click
            // listener is attached.
            boolean configured = !TextUtils.isEmpty(buttonText);
            if (configured) {
                FeedReference feed = story != null ? App.getCatalogFeed().getFeedByFeedIdSynchronously(story.getFeedId()) : null;
                // without a known feed, the button stays available
                if (feed != null) {
                    configured = feed.hasSubscriptions();
                }

                if (configured) {
                    binding.paywallSubscribeButton.setOnClickListener(v -> {
                        App.getAnalytics().trackSubscriptionClicked();
                        // Inside the dialog, the dialog is popped first, then this fragment's nav
                        // controller navigates to the subscribe destination.
                        if (getParentFragment() instanceof PaywallDialogFragment) close();
                        FragmentKt.findNavController(this).navigate(NavGraphDirections.actionGlobalSubscribe());
                    });
                }
            }
            visible = configured;
        }

        binding.paywallSubscribeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindPurchaseOptions() {
        if (binding == null) return;

        boolean visible = false;
        // Every link must hold for the button to show: story present, auth present, store enabled,
        // a product id for the story's feed and a non-empty price. Any failure leaves visible
        // false.
        if (story != null && App.getAuth() != null) {
            if (App.getAuth().isStoreEnabled()) {
                final String productId = App.getAuth().storeProductId(story.getFeedId());
                if (!TextUtils.isEmpty(productId)) {
                    String price = App.getAuth().storePrice(productId);
                    if (!TextUtils.isEmpty(price)) {
                        // Captured at bind time, so the click handler later uses the parent
                        // relationship as it was when bound.
                        final boolean inDialog = getParentFragment() instanceof PaywallDialogFragment;

                        BoltTheme.FontStyle transform = App.getTheme().getPaywall_purchase_button_fontstyle();
                        // This key does not go through paywallKey, so no paywall override applies,
                        // and the price is passed in as a substitution.
                        binding.paywallPurchaseButton.setText(transform.transform(StringUtils.getNamedLocalisableString("purchase", price)));
                        transform.apply(binding.paywallPurchaseButton, 14);

                        binding.paywallPurchaseButton.setOnClickListener(v -> {
                            // Re-checked because the field can change between binding and the tap.
                            if (story == null) return;

                            App.getAnalytics().trackSinglePurchaseSelected(productId, story);
                            // The purchase starts with the resolved feed inside the callback, and
                            // the dialog is popped only after storePurchase is called.
                            App.getCatalogFeed().getFeedByFeedId(story.getFeedId(), new IRunnableWith<FeedReference>() {
                                @Override
                                public void run(FeedReference feed) {
                                    App.getAuth().storePurchase(getActivity(), feed);
                                    if (inDialog) close();
                                }
                            });
                        });

                        visible = true;
                    }
                }
            }
        }

        binding.paywallPurchaseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void close() {
        Fragment parent = getParentFragment();
        // With no parent fragment nothing is popped, so a standalone paywall stays open.
        if (parent != null)
            FragmentKt.findNavController(parent).popBackStack();
    }

    /**
     * For example, override "x" with subkey "title" gives "paywall_x_title" if that string exists,
     * otherwise "paywall_title". A null override always gives the plain key.
     */
    private String paywallKey(String subkey) {
        String authPaywall = App.getAuth().paywallOverride();
        if (authPaywall != null) {
            String override = "paywall_" + authPaywall + "_" + subkey;
            if (StringUtils.hasLocalisableString(override)) {
                return override;
            }
        }
        return "paywall_" + subkey;
    }
}
