package com.lanretro.lib.msg;

/**
 * A request to a supervisor; its "id" selects the command.
 */
public interface ControlMessage extends Message {

	/** The data's "id", or 0 when it has none. */
	default int id() {
		Object id = get("id");
		// Any Number is accepted and truncated, so 2.9 gives 2. Text such as "2" gives 0.
		return id instanceof Number ? ((Number) id).intValue() : 0;
	}
}
