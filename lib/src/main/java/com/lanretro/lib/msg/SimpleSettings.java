/*
 * Settings backed by a map that is read directly on each call, never copied, plus the file the map
 * came from, which only folder() uses. Nested settings keep the same file, so folder() gives the
 * same answer at any depth.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Files;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

public class SimpleSettings implements Settings {
	protected final Map<String, Object> map;
	private final Path file;

	public SimpleSettings(Map<String, Object> map) {
		this(map, null);
	}

	public SimpleSettings(Map<String, Object> map, Path file) {
		this.map = map;
		this.file = file;
	}

	/** The settings held by the JSON file; null when it holds no JSON. */
	public static SimpleSettings load(String path) throws IOException {
		Path file = Paths.get(path);
		Map<String, Object> map = Files.readJson(file);
		return map == null ? null : new SimpleSettings(map, file);
	}

	@Override
	public String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public String getString(String key, String def) {
		String value = getString(key);
		return value == null ? def : value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// The cast is unchecked: a value of another type shows up as a ClassCastException where
		// the caller uses it.
		return (T) map.get(key);
	}

	@Override
	public <T> T get(String key, T def) {
		// A key that is present with a null value also gives def.
		T value = get(key);
		return value == null ? def : value;
	}

	@Override
	public String mustGet(String key) {
		String value = getString(key);
		// Only an absent or null setting fails; an empty string is returned as it is.
		if (value == null) {
			throw new IllegalArgumentException("Missing required setting: " + key);
		}
		return value;
	}

	@Override
	public Optional<Path> home() {
		String home = getString("home");
		return home == null ? Optional.empty() : Optional.of(Paths.get(home).toAbsolutePath().normalize());
	}

	@Override
	public Optional<Path> folder() {
		return file == null ? Optional.empty() : Optional.ofNullable(file.toAbsolutePath().normalize().getParent());
	}

	@Override
	public Settings getSettings(String key) {
		Object value = map.get(key);
		// The nested map is wrapped, not copied, so a change through either view shows in the
		// other; a key that holds a list or text gives null.
		return value instanceof Map ? new SimpleSettings(Message.cast(value), file) : null;
	}

	@Override
	public Map<String, Object> toMap() {
		return map;
	}

	@Override
	public boolean contains(String key) {
		return map.containsKey(key);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
