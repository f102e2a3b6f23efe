/*
 * Checked exception for a configuration that is invalid or missing, with an optional underlying
 * cause.
 */
package com.lanretro.util.app;

/**
 * An invalid or missing configuration.
 */
public class InvalidConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidConfigException(String message) {
		super(message);
	}

	public InvalidConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
