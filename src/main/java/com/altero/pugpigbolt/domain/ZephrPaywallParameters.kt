/*
 * Reads the paywall endpoint URL and sdkFeatureSlug from the parameters JSON, rethrowing a missing
 * key or malformed URL as IllegalArgumentException during construction.
 */
package com.altero.pugpigbolt.domain

import java.net.URL
import org.json.JSONObject

class ZephrPaywallParameters(parameters: JSONObject) : BoltConfig.Paywall.PaywallParameters(parameters) {
    val endpoint: URL = try {
        URL(parameters.getString("endpoint"))
    } catch (e: Exception) {
        throw IllegalArgumentException(e)
    }
    val sdkFeatureSlug: String = try {
        parameters.getString("sdkFeatureSlug")
    } catch (e: Exception) {
        throw IllegalArgumentException(e)
    }
}
