package com.lanretro.lib.event;

public final class Normalizer {

	private Normalizer() {
	}

	/** The event id of an event type: type * 100 + id. */
	public static int eventId(int typeId, int id) {
		// Distinct per pair only while id stays within 0..99; e.g. type 3, id 7 gives 307.
		return typeId * 100 + id;
	}
}
