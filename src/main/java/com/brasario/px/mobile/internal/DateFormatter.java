/*
 * Formats and parses UTC timestamps with milliseconds, keeping one SimpleDateFormat per thread
 * because that class must not be shared across threads.
 */
package com.brasario.px.mobile.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates with milliseconds in UTC, such as 2026-08-01T12:30:00.250Z.
 */
final class DateFormatter {

    private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Locale.US keeps the digits ASCII on any device. The quoted Z is literal text, so
            // parsing takes the zone from setTimeZone, not from the string.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    private DateFormatter() {
    }

    static String format(Date date) {
        return FORMAT.get().format(date);
    }

    static Date parse(String dateText) {
        try {
            return FORMAT.get().parse(dateText);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO 8601 date: " + dateText, e);
        }
    }
}
