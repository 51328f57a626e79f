/*
 * Joins a Period (years, months, days) and a Duration (seconds, nanos) into one TemporalAmount
 * whose methods consult both parts. Instances are immutable and compare equal only when both parts
 * match.
 */
package com.altero.pugpigbolt.util;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A calendar period plus a clock duration, such as "P1M" or "P1DT12H". toString gives the ISO-8601
 * form that TimeUtils.temporalAmountFromString reads back.
 */
public final class DateComponents implements TemporalAmount {
    public static final DateComponents ZERO = new DateComponents(Period.ZERO, Duration.ZERO);

    private final Period period;
    private final Duration duration;

    DateComponents(Period period, Duration duration) {
        this.period = period;
        this.duration = duration;
    }

    @Override
    public long get(TemporalUnit unit) {
        // A unit that neither part holds makes Duration.get throw
        // UnsupportedTemporalTypeException.
        return period.getUnits().contains(unit) ? period.get(unit) : duration.get(unit);
    }

    @Override
    public List<TemporalUnit> getUnits() {
        List<TemporalUnit> units = new ArrayList<>(period.getUnits());
        units.addAll(duration.getUnits());
        return units;
    }

    @Override
    public Temporal addTo(Temporal temporal) {
        // The period is applied first, so month and day arithmetic happens before the clock time
        // moves; the reverse order can give a different result near month ends.
        return duration.addTo(period.addTo(temporal));
    }

    @Override
    public Temporal subtractFrom(Temporal temporal) {
        return duration.subtractFrom(period.subtractFrom(temporal));
    }

    @Override
    public boolean equals(Object other) {
        // Compared part by part, so P1D and PT24H are unequal.
        return other instanceof DateComponents && period.equals(((DateComponents) other).period)
                && duration.equals(((DateComponents) other).duration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(period, duration);
    }

    @Override
    public String toString() {
        if (duration.isZero()) {
            return period.toString();
        }
        // Drops the leading P of the Duration form: P1D with PT12H gives P1DT12H, a zero period
        // with PT30M gives PT30M, and both zero give P0D.
        return (period.isZero() ? "P" : period.toString()) + duration.toString().substring(1);
    }
}
