/*
 * Holds a message's data as given and a metadata map of its own; withMeta and message both just
 * call the two-argument constructor.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.util.HashMap;
import java.util.Map;

public class SimpleMessage implements ControlMessage {
	private final Object data;
	private final Map<String, Object> meta;

	public SimpleMessage(Object data) {
		this(data, null);
	}

	public SimpleMessage(Object data, Map<String, Object> meta) {
		this.data = data;
		// The copy keeps later changes to the caller's map out of this message, and null becomes
		// an empty map so metadata() is never null.
		this.meta = meta == null ? new HashMap<>() : new HashMap<>(meta);
	}

	public static Message withMeta(Map<String, Object> data, Map<String, Object> meta) {
		return new SimpleMessage(data, meta);
	}

	public static Message message(Map<String, Object> data, Map<String, Object> meta) {
		return new SimpleMessage(data, meta);
	}

	@Override
	public Object data() {
		return data;
	}

	@Override
	public Map<String, Object> metadata() {
		return meta;
	}

	@Override
	public String toString() {
		// Map.of rejects null values, so null data is written as an empty string.
		return Json.toString(Map.of("meta", meta, "data", data == null ? "" : data));
	}
}
