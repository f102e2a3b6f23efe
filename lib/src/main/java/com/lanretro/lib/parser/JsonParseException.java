package com.lanretro.lib.parser;

import java.io.IOException;

/**
 * Text that is not valid JSON.
 */
public class JsonParseException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, bad JSON is caught wherever read failures are handled.
	 */
	public JsonParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
