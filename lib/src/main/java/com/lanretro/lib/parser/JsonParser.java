package com.lanretro.lib.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanretro.lib.util.Json;

import java.io.IOException;

public final class JsonParser {

	private JsonParser() {
	}

	/** The value of the JSON text, or null for a null text. */
	public static <T> T to(String json) throws JsonParseException {
		// A null text gives null without calling Json.
		if (json == null) {
			return null;
		}
		try {
			return Json.parse(json);
		} catch (JsonProcessingException e) {
			// getOriginalMessage leaves out the location that Jackson appends to getMessage.
			throw new JsonParseException(e.getOriginalMessage(), e);
		} catch (IOException e) {
			throw new JsonParseException(e.getMessage(), e);
		}
	}
}
