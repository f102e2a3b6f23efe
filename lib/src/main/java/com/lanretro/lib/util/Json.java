package com.lanretro.lib.util;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * JSON text from values, and values from lenient JSON text (unquoted names, single quotes).
 */
public final class Json {
	/**
	 * One shared mapper for all calls; configure it only here, before first use.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
			.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			// paths as plain file names, not as file: URIs; logback levels by their name
			.registerModule(new SimpleModule().addSerializer(Path.class, ToStringSerializer.instance)
					.addSerializer(Level.class, ToStringSerializer.instance));

	private Json() {
	}

	/** Pretty, multi-line JSON. */
	public static String format(Object o) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
		} catch (JsonProcessingException e) {
			// Unchecked, so callers need no throws clause and can call this from lambdas.
			throw new UncheckedIOException(e);
		}
	}

	/** Compact, single-line JSON. */
	public static String toString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String mapToString(Map<String, ?> m) {
		return toString(m);
	}

	/** UTF-8 bytes of compact JSON. */
	public static byte[] toBytes(Object o) {
		try {
			return MAPPER.writeValueAsBytes(o);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The value of the JSON text: maps, lists, strings, numbers (Integer when they fit), booleans. */
	@SuppressWarnings("unchecked")
	public static <T> T parse(String text) throws IOException {
		// Objects become LinkedHashMap and arrays ArrayList; whole numbers become Integer, Long or
		// BigInteger by size, and fractions Double. Files.readJson checks for blank text before
		// calling this.
		return (T) MAPPER.readValue(text, Object.class);
	}

	@SuppressWarnings("unchecked")
	public static <T> T parse(InputStream in) throws IOException {
		// Same as parse(String), but the text is read from the stream.
		return (T) MAPPER.readValue(in, Object.class);
	}
}
