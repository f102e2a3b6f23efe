package com.lanretro.lib.util;

import java.util.UUID;

public final class Uuid {

	private Uuid() {
	}

	/** A new random UUID. */
	public static UUID create() {
		// A version 4 UUID from a cryptographically strong generator.
		return UUID.randomUUID();
	}
}
