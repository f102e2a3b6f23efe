/*
 * Reads the host name, address and OS properties once, when the class loads, into public
 * constants.
 */
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about this machine, read once.
 */
public final class Localhost {
	public static final String hostname;
	public static final String address;
	public static final String os_name = System.getProperty("os.name");
	public static final String os_version = System.getProperty("os.version");
	public static final String os_arch = System.getProperty("os.arch");

	static {
		// Locals let each final field be assigned once, whichever branch runs.
		String name;
		String ip;
		try {
			InetAddress local = InetAddress.getLocalHost();
			name = local.getHostName();
			ip = local.getHostAddress();
		} catch (UnknownHostException e) {
			// When the local host cannot be resolved, falls back to "localhost" and the loopback
			// address.
			name = "localhost";
			ip = InetAddress.getLoopbackAddress().getHostAddress();
		}
		hostname = name;
		address = ip;
	}

	private Localhost() {
	}
}
