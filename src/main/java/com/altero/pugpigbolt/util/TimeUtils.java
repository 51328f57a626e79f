/*
 * Parses ISO-8601 period strings into amounts and tests them against the clock. Amounts are added
 * to zoned times, so calendar parts such as months follow the calendar.
 */
package com.altero.pugpigbolt.util;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;

public class TimeUtils {
    /**
     * Parses an ISO-8601 period with an optional time part ("P1W", "P1M", "PT12H", "P1DT2H");
     * returns null when the value is null or malformed.
     */
    public static TemporalAmount temporalAmountFromString(String value) {
        if (value == null) {
            return null;
        }
        try {
            // The first 'T' splits the date from the time. "P1DT2H" gives P1D and PT2H; in "PT12H"
            // the 'T' is at index 1, so the date part is zero.
            int timeIndex = value.indexOf('T');
            if (timeIndex < 0) {
                return new DateComponents(Period.parse(value), Duration.ZERO);
            }
            Period period = timeIndex == 1 ? Period.ZERO : Period.parse(value.substring(0, timeIndex));
            // Duration.parse needs a leading P, so it gets "P" plus the time part.
            return new DateComponents(period, Duration.parse("P" + value.substring(timeIndex)));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * False for a zero or negative amount.
     */
    public static boolean isPositive(TemporalAmount amount) {
        ZonedDateTime now = ZonedDateTime.now();
        // The amount is tested by adding it to the current time, so a mixed amount counts by its
        // total effect.
        return now.plus(amount).isAfter(now);
    }

    /**
     * True once since + amount is not after now, counted in the device's time zone.
     */
    public static boolean hasElapsedAmountSinceInstant(TemporalAmount amount, Instant since) {
        return !ZonedDateTime.ofInstant(since, ZoneId.systemDefault()).plus(amount).toInstant().isAfter(Instant.now());
    }
}
