package com.lanretro.lib.event;

/**
 * Event severities and their ids.
 */
public enum Severity {
	Unknown(0), Info(1), Warning(2), Minor(3), Major(4), Critical(5);

	/**
	 * Matches ordinal() for every constant, from Unknown 0 to Critical 5.
	 */
	public final int value;

	Severity(int value) {
		this.value = value;
	}
}
