package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message on a queue: data (a Map, a List, a String or null) and metadata (never null).
 */
public interface Message {

	/** Unchecked cast to the type the caller expects. */
	@SuppressWarnings("unchecked")
	static <T> T cast(Object o) {
		// Nothing is checked here; a wrong type fails with ClassCastException where the result is
		// used.
		return (T) o;
	}

	Object data();

	/** The metadata; a mutable map, never null. */
	Map<String, Object> metadata();

	default <T> T metadata(String key) {
		return cast(metadata().get(key));
	}

	/** The data, parsed as JSON when it is a String. */
	default Object decode() throws IOException {
		Object data = data();
		// Only String data is parsed; maps, lists and null are returned as they are.
		return data instanceof String ? Json.parse((String) data) : data;
	}

	/** The data as a new mutable map; empty when the data is not a map. */
	default Map<String, Object> toMap() {
		// The copy is shallow: nested maps and lists are still shared with the message.
		return new LinkedHashMap<>(fields());
	}

	/** The data as a map, for reading. */
	default Map<String, Object> fields() {
		Object data = data();
		// List, String or null data reads as empty, so get() returns null and contains() false
		// instead of throwing.
		return data instanceof Map ? cast(data) : Collections.emptyMap();
	}

	default <T> T get(String key) {
		return cast(fields().get(key));
	}

	default <T> T get(String key, T def) {
		Object value = fields().get(key);
		// A key present with a null value also gives def.
		return value == null ? def : cast(value);
	}

	default String getString(String key) {
		Object value = fields().get(key);
		return value == null ? null : value.toString();
	}

	default boolean contains(String key) {
		return fields().containsKey(key);
	}
}
