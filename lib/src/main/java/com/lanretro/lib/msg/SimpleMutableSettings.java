/*
 * Settings whose map can be changed and that also act as a message, with the settings map as its
 * data and a separate metadata map that starts empty.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Files;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings that can be changed, and handed on as the data of a message.
 */
public class SimpleMutableSettings extends SimpleSettings implements Message {
	private final Map<String, Object> meta = new HashMap<>();

	public SimpleMutableSettings(Map<String, Object> map, Path file) {
		super(map, file);
	}

	public static SimpleMutableSettings load(String path) throws IOException {
		Path file = Paths.get(path);
		Map<String, Object> map = Files.readJson(file);
		// The JSON map is copied into a HashMap, so put writes to a map this object owns; a file
		// holding no JSON gives empty settings rather than the null that SimpleSettings.load
		// returns.
		return new SimpleMutableSettings(map == null ? new HashMap<>() : new HashMap<>(map), file);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	@Override
	public Object data() {
		return map;
	}

	@Override
	public Map<String, Object> metadata() {
		return meta;
	}

	@Override
	public <T> T get(String key) {
		return super.get(key);
	}

	@Override
	public <T> T get(String key, T def) {
		return super.get(key, def);
	}

	@Override
	public String getString(String key) {
		return super.getString(key);
	}

	@Override
	public boolean contains(String key) {
		return super.contains(key);
	}

	/**
	 * Like the overrides above, this uses the settings version: it returns the live map, where
	 * Message's default would return a copy.
	 */
	@Override
	public Map<String, Object> toMap() {
		return super.toMap();
	}
}
