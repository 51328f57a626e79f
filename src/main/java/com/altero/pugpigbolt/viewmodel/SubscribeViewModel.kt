/*
 * Backs a subscribe screen by publishing, as LiveData, the subscription levels, the features of
 * the selected level and the purchasable subscriptions, all read from the auth object supplied by
 * App. Setting selectedLevelIndex recomputes features and subscriptions. When a level group
 * exists, the init block selects its initial level, publishes the levels and registers an
 * auth-change listener that republishes them when the subscribed level changes; onCleared removes
 * that listener. Values go out through postValue, so observers receive them asynchronously.
 */
package com.altero.pugpigbolt.viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.StringUtils

class SubscribeViewModel : ViewModel() {

    private val auth = App.getAuth()
    private val subscriptionLevelGroup = auth.subscriptionLevelGroup
    @JvmField val isEligibleForThirdPartySignIn = auth.isEligibleForThirdPartySignIn()
    private var currentlySubscribedLevel = auth.getCurrentlySubscribedLevel()

    private val _levels = MutableLiveData<List<Level>>()
    val levels = _levels as LiveData<List<Level>>

    /**
     * The equality guard skips reloading; because the field starts at -1, an initial level missing
     * from the list (indexOf gives -1) returns early and posts no features or subscriptions.
     */
    var selectedLevelIndex = -1
        set(value) {
            if (field == value) return

            field = value

            loadFeatures()
            loadSubscriptions()
        }

    fun isEligibleForThirdPartySignIn() = isEligibleForThirdPartySignIn

    /**
     * Union of every level's granted feature ids; the LinkedHashSet drops duplicates but keeps
     * first-seen order, so levels granting [a, b] and [b, c] yield [a, b, c].
     */
    private val allFeatures = LinkedHashSet(
        subscriptionLevelGroup
                ?.subscriptionLevels
                ?.flatMap {
                    it.grantedFeatures
                }
                ?: listOf()
    )
    private val _features = MutableLiveData<List<Feature>>()
    val features = _features as LiveData<List<Feature>>

    private val _subscriptions = MutableLiveData<List<Subscription>>()
    val subscriptions = _subscriptions as LiveData<List<Subscription>>

    /**
     * Runs after allFeatures and the LiveData fields are initialised, which the setter's
     * loadFeatures and loadSubscriptions depend on; placing it earlier would have them see
     * uninitialised properties.
     */
    init {
        subscriptionLevelGroup?.run {

            selectedLevelIndex = subscriptionLevels.indexOf(initialLevel)

            _levels.postValue(
                    subscriptionLevels.map { level ->
                        Level(level.name, level.name == currentlySubscribedLevel?.name)
                    }
            )

            // Keyed by hashCode() so onCleared can remove this same listener.
            auth.addOnAuthChanged(hashCode()) {
                if (currentlySubscribedLevel != auth.getCurrentlySubscribedLevel()) {
                    currentlySubscribedLevel = auth.getCurrentlySubscribedLevel()

                    _levels.postValue(
                            subscriptionLevels.map { level ->
                                Level(level.name, level.name == currentlySubscribedLevel?.name)
                            }
                    )
                    // The qualifier selects the ViewModel's method rather than resolving against
                    // the level group receiver.
                    this@SubscribeViewModel.loadSubscriptions()
                }
            }

        } ?: run {
            loadSubscriptions()
        }
    }

    private fun getSelectedLevel() = subscriptionLevelGroup?.subscriptionLevels?.get(selectedLevelIndex)

    data class Level(val id: String, val subscribed: Boolean)

    override fun onCleared() {
        super.onCleared()

        // Mirrors init, which registers the listener only when a level group exists.
        if (subscriptionLevelGroup != null) {
            auth.removeOnAuthChanged(hashCode())
        }
    }

    private fun loadFeatures() {
        // Lists every known feature with granted set by the selected level, so a level granting
        // [a, b] over the union [a, b, c] marks c as not granted.
        getSelectedLevel()?.run {
            _features.postValue(
                    allFeatures.map { featureId ->
                        Feature(
                                featureId,
                                StringUtils.getNamedLocalisableString("subscribe_subscription_feature_${featureId}_description"),
                                grantedFeatures.contains(featureId)
                        )
                    }
            )
        }
    }

    /**
     * With no level group, every active subscription id is listed; otherwise only the selected
     * level's ids, or a single marker when that level is already subscribed.
     */
    private fun loadSubscriptions() {
        _subscriptions.postValue(
                if (getSelectedLevel() != null && getSelectedLevel()?.name == currentlySubscribedLevel?.name) {
                    // Already subscribed to the selected level: a single marker entry without pricing
                    listOf(Subscription(SUBSCRIBED_TO_LEVEL_ID, null, null))
                }
                else if (getSelectedLevel() != null) {
                    // Keeps the order of activeSubscriptionIds, dropping ids outside the selected
                    // level's subs.
                    auth.activeSubscriptionIds.filter {
                        getSelectedLevel()!!.subs.contains(it)

                    }.map {
                        subscriptionForId(it)
                    }
                }
                else {
                    auth.activeSubscriptionIds.map {
                        subscriptionForId(it)
                    }
                }
        )
    }

    /**
     * Button text and small print come from localisable keys built from the id, filled in with the
     * current pricing substitutions.
     */
    private fun subscriptionForId(id: String) =
            Subscription(
                    id = id,
                    name = StringUtils.getNamedLocalisableStringWithSubstitutions(
                            "subscribe_to_${id}",
                            auth.productPricingSubstitutions()
                    ),
                    smallPrint = StringUtils.getNamedLocalisableStringWithSubstitutions(
                            "thereafter_for_${id}",
                            auth.productPricingSubstitutions()
                    )
            )

    fun subscribe(activity: Activity, id: String) {
        auth.storeSubscribe(activity, id)
    }

    fun updateSubscriptions() {
        // Subscriptions are rebuilt in the callback, once auth has finished updating.
        auth.updateSubscriptions {
            loadSubscriptions()
        }
    }

    data class Subscription(val id: String, val name: String?, val smallPrint: String?) {
        val productId get() = id
        val buttonText get() = name
        val smallPrintText get() = smallPrint
    }

    data class Feature(val id: String, val name: String, val granted: Boolean) {
        val title get() = name
    }

    companion object {
        const val SUBSCRIBED_TO_LEVEL_ID = "com.altero.pugpigbolt.viewmodel.SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID"
    }
}
