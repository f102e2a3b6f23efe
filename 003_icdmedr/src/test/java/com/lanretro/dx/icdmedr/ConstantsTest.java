/*
 * Checks the date rules in Constants that bound the collector's first time window. A start date
 * must parse as an ISO timestamp with a zone. It must lie no more than 30 days back and not in the
 * future, and the first window's end is derived from it. Test dates are built relative to the
 * current UTC clock, so the assertions hold whenever the suite runs.
 */
package com.lanretro.dx.icdmedr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.flex.BadValueException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class ConstantsTest {

    /**
     * Returns an ISO-8601 zoned timestamp the given amount before now; a negative amount gives a
     * time in the future, as the one-hour-ahead case uses.
     */
    private static String ago(long amount, ChronoUnit unit) {
        return ZonedDateTime.now(ZoneOffset.UTC).minus(amount, unit).toString();
    }

    @Test
    void startDateMustLieWithinTheLast30Days() {
        String yesterday = ago(1, ChronoUnit.DAYS);
        assertEquals(yesterday, Constants.initStartDate(yesterday, 1000));

        BadValueException old = assertThrows(BadValueException.class,
                () -> Constants.initStartDate(ago(31, ChronoUnit.DAYS), 1000));
        assertTrue(old.getMessage().contains("cannot be older than 30 days"), old.getMessage());
        assertThrows(BadValueException.class, () -> Constants.initStartDate(ago(-1, ChronoUnit.HOURS), 1000));
        // A timestamp with no zone or offset fails while parsing, so the parse exception comes
        // through instead of a BadValueException.
        assertThrows(DateTimeParseException.class, () -> Constants.initStartDate("2024-01-01T00:00:00", 1000));
    }

    @Test
    void thirtyDayLimitAllowsTheInitialDelayPlusGrace() {
        // cutoff: 30 days plus 1000 + 10000 ms back
        assertFalse(Constants.isBefore30Days(ago(30L * 86400 + 5, ChronoUnit.SECONDS), 1000));
        // 30 days plus 5 s lies inside the 11 s allowance and is not too old, while 30 days plus
        // 20 s lies beyond it and is.
        assertTrue(Constants.isBefore30Days(ago(30L * 86400 + 20, ChronoUnit.SECONDS), 1000));
    }

    @Test
    void firstWindowEndsNowOrOneDelayAfterARecentStart() {
        ZonedDateTime end = ZonedDateTime.parse(Constants.initEndDate(ago(1, ChronoUnit.HOURS), 60_000, 1000));
        // A start an hour back yields an end at about the current time, checked to within five
        // seconds of the clock.
        assertTrue(ChronoUnit.SECONDS.between(end, ZonedDateTime.now(ZoneOffset.UTC)) < 5);

        // A start in the future yields the start plus 60000 ms, 10:00 to 10:01, written with
        // milliseconds and a Z suffix.
        assertEquals("2030-01-01T10:01:00.000Z", Constants.initEndDate("2030-01-01T10:00:00Z", 60_000, 60_000));
        // a start with an offset: the end is given in UTC
        assertEquals("2030-01-01T10:01:00.000Z", Constants.initEndDate("2030-01-01T12:00:00+02:00", 60_000, 60_000));
    }
}
