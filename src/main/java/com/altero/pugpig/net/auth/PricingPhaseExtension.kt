/*
 * Turns Play Billing pricing phase periods into localized text. cycle says how often a phase
 * bills, and duration says how long the whole phase lasts. Both go through one parser and
 * formatter.
 */
package com.altero.pugpig.net.auth

import android.icu.text.MeasureFormat
import android.icu.text.NumberFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import com.android.billingclient.api.ProductDetails
import java.util.Locale

// Play gives billing periods in ISO 8601, e.g. "P1M", "P3M", "P1W", "P7D", "P1Y"
private val billingPeriodPattern = Regex("P(\\d+)([DWMY])")

/**
 * The billing period times the multiplier in the user's language ("3 months"). A single unit
 * loses its number unless withSingleNumber ("every month", not "every 1 month").
 */
private fun formatBillingPeriod(billingPeriod: String, multiplier: Int, withSingleNumber: Boolean): String {
    // Anything the pattern does not match entirely, such as a combined "P1Y2M", is returned
    // unchanged.
    val match = billingPeriodPattern.matchEntire(billingPeriod) ?: return billingPeriod
    // "P3M" with multiplier 2 gives 6 months, and "P1W" with multiplier 4 gives 4 weeks.
    val amount = match.groupValues[1].toInt() * multiplier
    // Only the four letters the pattern allows reach here, so the else branch is the year case.
    val unit = when (match.groupValues[2]) {
        "D" -> MeasureUnit.DAY
        "W" -> MeasureUnit.WEEK
        "M" -> MeasureUnit.MONTH
        else -> MeasureUnit.YEAR
    }
    val locale = Locale.getDefault()
    val formatted = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE).format(Measure(amount, unit))
    // Removes the localized "1" and trims, so "1 month" becomes "month"; any other amount keeps
    // its number.
    return if (amount == 1 && !withSingleNumber) formatted.replace(NumberFormat.getInstance(locale).format(1), "").trim() else formatted
}

/** How often the phase bills: "month", "3 months". */
val ProductDetails.PricingPhase.cycle: String
    get() = formatBillingPeriod(billingPeriod, 1, false)

/** How long the whole phase lasts, the billing period times its cycle count: "3 months", "7 days". */
val ProductDetails.PricingPhase.duration: String
    get() = formatBillingPeriod(billingPeriod, maxOf(billingCycleCount, 1), true)
