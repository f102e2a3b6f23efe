package com.lanretro.lib.app;

/**
 * A configuration that a module cannot run with.
 */
public class InvalidConfigError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so Application.create rethrows it as it is when a module constructor throws it.
	 */
	public InvalidConfigError(String message) {
		super(message);
	}
}
