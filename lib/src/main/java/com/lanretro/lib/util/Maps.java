package com.lanretro.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for the String-keyed maps that carry messages and events.
 */
public final class Maps {

	private Maps() {
	}

	/**
	 * A map that can be filled in one chained expression.
	 */
	public static class FMap<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;

		/** Puts the entry, null values included, and returns this map. */
		public FMap<K, V> p(K key, V value) {
			put(key, value);
			return this;
		}

		/** Puts the entry only when the value is not null, and returns this map. */
		public FMap<K, V> o(K key, V value) {
			if (value != null) {
				put(key, value);
			}
			return this;
		}
	}

	public static FMap<String, Object> b() {
		return new FMap<>();
	}

	/**
	 * A shallow copy; nested maps and lists are shared with base.
	 */
	public static FMap<String, Object> b(Map<String, ?> base) {
		FMap<String, Object> map = new FMap<>();
		map.putAll(base);
		return map;
	}

	/** Puts the entry only when the value is not null; returns the same map. */
	public static Map<String, Object> put(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
		return map;
	}

	public static Map<String, Object> create(String key, Object value) {
		// Immutable, so put on the result throws UnsupportedOperationException; a null value is
		// allowed.
		return Collections.singletonMap(key, value);
	}

	public static Map<String, Object> of(String k1, Object v1, String k2, Object v2) {
		return b().p(k1, v1).p(k2, v2);
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** The value at the nested path, or null when any level is missing or not a map. */
	public static Object getIn(Map<String, ?> map, String... path) {
		// An empty path returns the map itself.
		Object value = map;
		for (String key : path) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	/**
	 * The value of the key itself when the map holds it, else the value found by descending along
	 * the dot-separated parts of the key; null when neither is there.
	 */
	public static Object getNestedLenient(Map<String, ?> map, String key) {
		if (map.containsKey(key)) {
			return map.get(key);
		}
		// On {"a": {"b": 1}}, "a.b" gives 1; a literal "a.b" key takes precedence over the nested
		// value.
		return getIn(map, key.split("\\."));
	}

	public static Map<String, Object> project(Map<String, ?> src, String... keys) {
		// Keys absent from src are left out, and a key present with a null value is kept. Order is
		// not preserved.
		Map<String, Object> map = new HashMap<>();
		for (String key : keys) {
			if (src.containsKey(key)) {
				map.put(key, src.get(key));
			}
		}
		return map;
	}

	public static Map<String, Object> toLowerCase(Map<String, ?> src) {
		Map<String, Object> map = new LinkedHashMap<>();
		// Keys that differ only in case collapse into one; the one later in src's iteration order
		// wins.
		src.forEach((key, value) -> map.put(key.toLowerCase(Locale.ROOT), value));
		return map;
	}

	/**
	 * Turns keys such as <code>a$b</code>, <code>a$b$c</code> and <code>a$b[0]</code> into nested
	 * maps and lists; entries under the same prefix are merged into one map.
	 */
	public static Map<String, Object> unflatten(Map<String, ?> flat) {
		Map<String, Object> result = new LinkedHashMap<>();
		flat.forEach((key, value) -> {
			// {"a$b": 1, "a$c[1]": 2} gives {"a": {"b": 1, "c": [null, 2]}}.
			String[] parts = key.split("\\$");
			Map<String, Object> node = result;
			for (int i = 0; i < parts.length - 1; i++) {
				node = child(node, parts[i]);
			}
			putPart(node, parts[parts.length - 1], value);
		});
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> child(Map<String, Object> node, String part) {
		Object existing = node.get(part);
		if (existing instanceof Map) {
			// A map that is not a LinkedHashMap, possibly immutable, is replaced by a copy before
			// it gets new entries. LinkedHashMap values are extended in place.
			if (!(existing instanceof LinkedHashMap)) {
				existing = new LinkedHashMap<>((Map<String, Object>) existing);
				node.put(part, existing);
			}
			return (Map<String, Object>) existing;
		}
		// A non-map value already at this name is replaced by the new map.
		Map<String, Object> map = new LinkedHashMap<>();
		node.put(part, map);
		return map;
	}

	@SuppressWarnings("unchecked")
	private static void putPart(Map<String, Object> node, String part, Object value) {
		int bracket = part.indexOf('[');
		// A part starting with "[" is a plain key. An index that is not a number throws
		// NumberFormatException.
		if (bracket > 0 && part.endsWith("]")) {
			String name = part.substring(0, bracket);
			int index = Integer.parseInt(part.substring(bracket + 1, part.length() - 1));
			Object existing = node.get(name);
			// A non-list value under the name is replaced, and gaps up to the index are filled
			// with null.
			List<Object> list = existing instanceof List ? (List<Object>) existing : new ArrayList<>();
			while (list.size() <= index) {
				list.add(null);
			}
			list.set(index, value);
			node.put(name, list);
		} else if (value instanceof Map && node.get(part) instanceof Map) {
			// A map value is merged into the map already built from other keys rather than
			// replacing it.
			child(node, part).putAll((Map<String, Object>) value);
		} else {
			node.put(part, value);
		}
	}
}
