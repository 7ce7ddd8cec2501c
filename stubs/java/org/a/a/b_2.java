/*
 * Stand-in for a date-time library's DateTime class (kept under the obfuscated name the app
 * calls), written for this project from the app's calls; it hands the work on to java.time in the
 * default time zone and locale.
 */
package org.a.a;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

public class b_2 {
    private final ZonedDateTime dateTime;

    /** The given local date and time (month 1 to 12) in the default time zone. */
    public b_2(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute) {
        dateTime = LocalDateTime.of(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute)
                .atZone(ZoneId.systemDefault());
    }

    /** The instant of the given milliseconds since 1970 in the default time zone. */
    public b_2(long millis) {
        dateTime = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
    }

    /** Milliseconds since 1970. */
    public long a() {
        return dateTime.toInstant().toEpochMilli();
    }

    /** The month of the year. */
    public Property r_() {
        return new Property(dateTime.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()));
    }

    /** The day of the month. */
    public Property b() {
        return new Property(String.valueOf(dateTime.getDayOfMonth()));
    }

    /** The day of the week. */
    public Property c() {
        return new Property(dateTime.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()));
    }

    /** One field of the date. */
    public static class Property {
        private final String text;

        Property(String text) {
            this.text = text;
        }

        /** The field as text in the default locale. */
        public String g() {
            return text;
        }
    }
}
