package com.lanretro.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Exceptions {

	private Exceptions() {
	}

	/** The exception's simple class name and its message, e.g. "UnknownHostException: x". */
	public static String friendlyMessage(Throwable t) {
		String message = t.getMessage();
		// Falls back to the class name alone when the message is null, e.g.
		// "NullPointerException".
		return message == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + message;
	}

	/** The full stack trace as text. */
	public static String details(Throwable t) {
		StringWriter out = new StringWriter();
		// The text includes the causes as well.
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
