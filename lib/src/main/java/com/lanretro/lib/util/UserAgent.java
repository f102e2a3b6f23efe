package com.lanretro.lib.util;

public final class UserAgent {

	private UserAgent() {
	}

	/** The User-Agent header value of outgoing requests: product, version and Java runtime. */
	public static String get() {
		// Read from the jar manifest; null when running from plain classes, hence the "1.0"
		// fallback.
		String version = UserAgent.class.getPackage().getImplementationVersion();
		return "lanretro-dx/" + (version == null ? "1.0" : version) + " (Java " + System.getProperty("java.version") + ")";
	}
}
