/*
 * Parses ISO 8601 timestamps that carry an offset into Date, and formats a Date relative to now.
 */
package com.altero.pugpig.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtils {

    /**
     * Accepts an offset date-time such as "2024-05-01T10:00:00.000Z"; anything else gives null.
     */
    public static Date parseISO8601DateTime(String iso8601) {
        try {
            // A local date-time with no offset or Z suffix does not parse and gives null.
            return new Date(OffsetDateTime.parse(iso8601).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static String relativeTimeString(Date date) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }
}
