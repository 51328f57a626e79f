/*
 * Formats time spans as hours, minutes and seconds through ICU MeasureFormat in the default
 * locale, in narrow or wide form, and treats negative times as unset.
 */
package com.altero.pugpigaudio.util

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {

    /**
     * C.TIME_UNSET and NO_DURATION are both negative, so any negative time counts as unset.
     */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time < 0

    // e.g. "1h 5m" or "3m 25s"
    fun getReadableAbbreviatedTime(duration: Long, unit: TimeUnit): String =
        readableTime(duration, unit, MeasureFormat.FormatWidth.NARROW)

    // e.g. "3 minutes, 25 seconds", for screen readers
    fun getReadableLongTime(duration: Long, unit: TimeUnit): String =
        readableTime(duration, unit, MeasureFormat.FormatWidth.WIDE)

    /**
     * Zero parts are left out; an unset duration gives an empty string.
     */
    private fun readableTime(duration: Long, unit: TimeUnit, width: MeasureFormat.FormatWidth): String {
        if (isUnset(duration)) {
            return ""
        }
        // toSeconds truncates, so 1,999 ms gives 1 second.
        val seconds = unit.toSeconds(duration)
        // 3,725 s splits into 1 h, 2 min and 5 s; a duration under one second has every part at
        // zero, so ifEmpty puts back a single 0-second measure instead of formatting nothing.
        val measures = listOf(
            Measure(seconds / 3600, MeasureUnit.HOUR),
            Measure(seconds / 60 % 60, MeasureUnit.MINUTE),
            Measure(seconds % 60, MeasureUnit.SECOND)
        ).filter { it.number.toLong() > 0 }.ifEmpty { listOf(Measure(0, MeasureUnit.SECOND)) }
        // The locale is read on every call, so a change of device language shows up in the next
        // text.
        return MeasureFormat.getInstance(Locale.getDefault(), width).formatMeasures(*measures.toTypedArray())
    }
}
