/*
 * Reads each setting through the wrapped Settings and turns it into text before checking it, so a
 * JSON value and its quoted form, such as 5 and "5", are handled alike. An unset key gives the
 * caller's default, which is returned without any check; a value that is present but malformed or
 * out of range throws BadValueException.
 */
package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;

/**
 * Typed, checked access to settings that may be written as JSON values or as text.
 */
public class FlexMap {
	private final Settings settings;

	private FlexMap(Settings settings) {
		this.settings = settings;
	}

	public static FlexMap over(Settings settings) {
		return new FlexMap(settings);
	}

	/** The setting as text, or null when it is not set. */
	public String getString(String key) {
		Object value = settings.get(key);
		return value == null ? null : value.toString();
	}

	public String getRequiredStringNonEmpty(String key) {
		String value = getString(key);
		if (value == null || value.isEmpty()) {
			throw new BadValueException("Missing required setting: " + key);
		}
		return value;
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getString(key);
		if (value == null) {
			return def;
		}
		// Only true and false, in any case and untrimmed, are accepted, so "yes" or " true" throw
		// instead of quietly becoming false as Boolean.parseBoolean alone would.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		throw new BadValueException(String.format("Setting %s is not a boolean: %s", key, value));
	}

	public int getPositiveInteger(String key, int def) {
		long value = getPositiveLong(key, def);
		if (value > Integer.MAX_VALUE) {
			throw new BadValueException(String.format("Setting %s is too large: %d", key, value));
		}
		return (int) value;
	}

	public long getPositiveLong(String key, long def) {
		String text = getString(key);
		if (text == null) {
			return def;
		}
		long value;
		try {
			// Unlike getBoolean, surrounding spaces are allowed here; "12" gives 12, while "0" or
			// "-3" fail the positive check below.
			value = Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new BadValueException(String.format("Setting %s is not a whole number: %s", key, text), e);
		}
		if (value <= 0) {
			throw new BadValueException(String.format("Setting %s must be positive: %d", key, value));
		}
		return value;
	}
}
