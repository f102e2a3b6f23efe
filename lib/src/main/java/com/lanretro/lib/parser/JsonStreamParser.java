package com.lanretro.lib.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.InputStream;

public final class JsonStreamParser {

	private JsonStreamParser() {
	}

	/** The JSON value read from the stream; JsonParseException when it is not JSON. */
	public static <T> T to(InputStream in) throws IOException {
		try {
			return Json.parse(in);
		} catch (JsonProcessingException e) {
			// Only JSON errors are wrapped; other IOExceptions from reading the stream pass
			// through unchanged.
			throw new JsonParseException(e.getOriginalMessage(), e);
		}
	}
}
