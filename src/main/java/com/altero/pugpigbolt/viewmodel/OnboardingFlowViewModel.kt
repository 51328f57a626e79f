/*
 * The flow moves forward as screens report their steps done. The next step is recomputed from
 * stored flags each time, so a restart resumes at the first unshown step.
 */
package com.altero.pugpigbolt.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App

/**
 * The first-run flow shared by the activity's screens: onboarding, then analytics consent (when
 * enabled), then complete. Each step is remembered once shown; completion is stored under
 * "BoltOnboardingCompleted", which the analytics push prompt waits for.
 */
class OnboardingFlowViewModel : ViewModel() {
    enum class State { Onboarding, AnalyticsConsent, Complete }

    /**
     * The initial state comes from the stored flags, so a relaunch resumes where the reader left
     * off.
     */
    private val _state = MutableLiveData(nextState(UserDefaults()))
    val state: LiveData<State> get() = _state

    /**
     * Passing Complete records nothing and only recomputes the state.
     */
    fun setComplete(step: State) {
        val defaults = UserDefaults()
        when (step) {
            State.Onboarding -> defaults.setBool(true, HAS_SHOWN_ONBOARDING)
            State.AnalyticsConsent -> defaults.setBool(true, HAS_SHOWN_ANALYTICS_CONSENT)
            State.Complete -> {}
        }
        defaults.synchronize()
        val next = nextState(defaults)
        // The completion flag is written only when no step remains, for example right after
        // Onboarding when basic consent is not enabled.
        if (next == State.Complete) {
            defaults.setBool(true, ONBOARDING_COMPLETED)
            defaults.synchronize()
        }
        _state.value = next
    }

    private fun nextState(defaults: UserDefaults): State = when {
        !defaults.boolForKey(HAS_SHOWN_ONBOARDING) -> State.Onboarding
        // The consent step is skipped entirely when basic consent is not enabled, even if it was
        // never shown.
        App.getAnalytics().isBasicConsentEnabled && !defaults.boolForKey(HAS_SHOWN_ANALYTICS_CONSENT) -> State.AnalyticsConsent
        else -> State.Complete
    }

    private companion object {
        const val HAS_SHOWN_ONBOARDING = "BoltShownOnboarding"
        const val HAS_SHOWN_ANALYTICS_CONSENT = "HAS_SHOWN_TRACKING_SCREEN"
        const val ONBOARDING_COMPLETED = "BoltOnboardingCompleted"
    }
}
