package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

/**
 * A module without a source of its own: it works in init(), or runs until shut down when it is a
 * {@link Module.Producer}.
 */
public class SimpleModule extends Module {

	/**
	 * No source or sink is given, so this module only has its settings to work from.
	 */
	public SimpleModule(Settings settings) {
		super(settings);
	}
}
