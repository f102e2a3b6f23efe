package com.lanretro.lib.msg;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * The settings of a module: its object in the configuration.
 */
public interface Settings {

	/** The setting as text, or null when it is not set. */
	String getString(String key);

	/**
	 * Gives def when the setting is not set.
	 */
	String getString(String key, String def);

	<T> T get(String key);

	<T> T get(String key, T def);

	/** The setting as text; IllegalArgumentException when it is not set. */
	String mustGet(String key);

	/** The "home" setting as a path, resolved against the working directory. */
	Optional<Path> home();

	/** The folder of the file the settings were read from. */
	Optional<Path> folder();

	/** The nested object under the key as settings, or null when there is none. */
	Settings getSettings(String key);

	/** The live map behind these settings. */
	Map<String, Object> toMap();

	/**
	 * True for a key that is present, whatever its value.
	 */
	boolean contains(String key);
}
