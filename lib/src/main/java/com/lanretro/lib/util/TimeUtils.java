package com.lanretro.lib.util;

import java.time.Instant;
import java.time.ZonedDateTime;

public final class TimeUtils {

	private TimeUtils() {
	}

	public static int seconds(long millis) {
		// Truncates toward zero, so 1999 ms gives 1.
		return (int) (millis / 1000);
	}

	public static String currentIso8601Time() {
		// UTC ending in Z; fraction digits appear only when they are nonzero.
		return Instant.now().toString();
	}

	/**
	 * Epoch milliseconds of an ISO-8601 text with an offset (<code>Z</code>, <code>+hh:mm</code>, or a zone in brackets);
	 * other values are returned unchanged. A text that is not such a time throws
	 * DateTimeParseException.
	 */
	public static Object decodeTime(Object value) {
		if (!(value instanceof String)) {
			return value;
		}
		// Text without an offset throws, since ZonedDateTime.parse requires one.
		return ZonedDateTime.parse((String) value).toInstant().toEpochMilli();
	}
}
