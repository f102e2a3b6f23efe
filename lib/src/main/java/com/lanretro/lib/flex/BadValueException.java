package com.lanretro.lib.flex;

/**
 * A setting or value that is missing or out of its bounds.
 */
public class BadValueException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	/**
	 * It is unchecked, so the FlexMap getters throw it without a throws clause.
	 */
	public BadValueException(String message) {
		super(message);
	}

	public BadValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
