package com.lanretro.dx.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.lanretro.lib.event.Normalizer;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Marker;

/**
 * Base appender for events in an ICDX-compatible meta-format.
 * 
 * <p>
 * Standard {@link ILoggingEvent}s are converted into ICDX-compatible events. Security audit events
 * are recognised by one of the following {@link Marker}s:
 * <ul>
 * <li>audit/login</li>
 * <li>audit/apikey-login</li>
 * <li>audit/logout</li>
 * <li>audit/apikey-logout</li>
 * <li>audit/create</li>
 * <li>audit/update</li>
 * <li>audit/delete</li>
 * </ul>
 * </p>
 * 
 * <p>
 * For the create, update and delete events the MDC fields <code>name</code>, <code>type</code>,
 * <code>data</code>, <code>uid</code> and <code>version</code> are collected into an
 * <code>entity</code> field. The remaining MDC fields are forwarded with the event.
 * </p>
 */
public class IcdxAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
	private static final String ICDXProductName = "Symantec Integrated Cyber Defense Exchange";

	/**
	 * Subclasses should implement this method to publish events. The default destination simply
	 * sends the event to the standard output stream on the same line.
	 * 
	 * @param data The event to send.
	 */
	protected void append(Map<String, Object> data) {
		System.out.println(Json.toString(data)); //NOSONAR
	}

	/**
	 * Convert the {@link ILoggingEvent} to a {@link Map} compatible with ICDX.
	 * 
	 * @param event The event to convert.
	 */
	@Override
	protected void append(ILoggingEvent event) {
		// A copy of the MDC map (logback's own is read-only) is passed on and changed in place:
		// cleanupPropertyMap may drop or rename keys, and newEvent removes status_id and the entity
		// fields from it.
		Map<String, Object> data = newEvent(event, cleanupPropertyMap(new HashMap<>(event.getMDCPropertyMap())));
		Long time = event.getTimeStamp();
		data.put("device_ip", Localhost.address);
		data.put("device_name", Localhost.hostname);
		data.put("device_os_name", Localhost.os_name);
		data.put("device_os_ver", Localhost.os_version);
		data.put("device_os_bits", Localhost.os_arch);
		data.put("device_time", time);
		data.put("time", time);
		data.put("message", event.getFormattedMessage());
		data.put("severity_id", severity(event.getLevel().levelInt));
		data.put("log_level", event.getLevel());
		data.put("subfeature_name", event.getLoggerName());
		data.put("status_thread_name", event.getThreadName());

		IThrowableProxy proxy = event.getThrowableProxy();
		if (proxy != null) {
			data.put("status_detail", proxy.getClassName());
			data.put("status_exception", proxy.getMessage());
			data.put("status_stack_trace", Arrays.toString(proxy.getStackTraceElementProxyArray()));
		}

		append(data);
	}

	/**
	 * Casting and other fancy stuff can go here. By default, it does nothing.
	 * 
	 * @param map
	 * @return The original property map.
	 */
	protected Map<String, String> cleanupPropertyMap(Map<String, String> map) {
		return map;
	}

	/**
	 * Factory method to create ICDX compatible events. Event parameters that do not match are also
	 * forwarded.
	 * 
	 * @param event
	 * @param meta
	 * @return The new event.
	 */
	private static Map<String, Object> newEvent(ILoggingEvent event, Map<String, String> meta) {

		Map<String, Object> data = new HashMap<>(32); // It's not often we have all the fields, but
														// it's best
														// to be prepared

		data.put("version", "1.0");
		data.put("product_name", ICDXProductName);

		// The context name is read as "path:uid:name". For example, "collectors/syslog:42:main"
		// gives feature_path "collectors/syslog", feature_type "collectors", feature_uid "42" and
		// feature_name "main".
		String context = event.getLoggerContextVO().getName();
		int i = context.indexOf(':');
		// A name that starts with ':' also fails this test and falls through to the else branch.
		if (i > 0) {
			String path = context.substring(0, i);
			data.put("feature_path", path);
			data.put("feature_version", getFeatureVersion(path));
			Maps.put(data, "feature_type", featureType(path)); // Could be null
			i++;

			// Without a second ':' only the path fields are set, and feature_uid and feature_name
			// stay absent.
			int j = context.indexOf(':', i);
			if (j > 0 && context.length() - j > 0) {
				data.put("feature_uid", context.substring(i, j));
				data.put("feature_name", context.substring(j + 1));
			}
		} else if (!context.contains("default")) {
			data.put("feature_name", context);
		}

		// status_id is removed here so that the putAll in event() cannot overwrite the converted
		// value with the raw string.
		String status = meta.remove("status_id");
		if (status != null) {
			data.put("status_id", asStatus(status));
		}

		// Each marker selects category_id, type_id and id. Unmarked events use 3/1/4 and unknown
		// markers use 3/1/0.
		Marker marker = event.getMarker();
		if (marker == null) {
			return event(data, meta, 3, 1, 4);
		}

		switch (marker.getName()) {
		// Application lifecycle
		case "app/start":
			return event(data, meta, 3, 2, 3);
		case "app/stop":
			return event(data, meta, 3, 2, 4);

		// Touch
		case "audit/login":
			return event(data, meta, 4, 20, 1);
		case "audit/logout":
			return event(data, meta, 4, 20, 2);
		case "audit/apikey-login":
			return event(data, meta, 4, 20, 3);
		case "audit/apikey-logout":
			return event(data, meta, 4, 20, 4);

		// Audit
		case "audit/create":
			// The entity must be built before event() runs, because the removals keep these MDC
			// keys out of the top-level putAll. Otherwise "version" and "type" would overwrite the
			// event's own fields.
			data.put("entity", entity(meta));
			return event(data, meta, 4, 21, 1);
		case "audit/update":
			data.put("entity", entity(meta));
			return event(data, meta, 4, 21, 2);
		case "audit/delete":
			data.put("entity", entity(meta));
			return event(data, meta, 4, 21, 3);
		default:
			// This "type" can still be replaced by an MDC entry of the same name, since meta is
			// merged last.
			data.put("type", marker.getName());
			return event(data, meta, 3, 1, 0);
		}
	}

	/**
	 * Integer text becomes an Integer. Anything else, including values outside the int range, is
	 * kept as the original string.
	 */
	private static Object asStatus(String status) {
		try {
			return Integer.valueOf(status);
		} catch (NumberFormatException ignore) { // NOSONAR
			return status;
		}
	}

	/**
	 * For example, "collectors/syslog" gives "collectors". With no '/', or with '/' as the first
	 * character, the result is null.
	 */
	private static String featureType(String path) {
		int p = path.indexOf('/');
		return p > 0 ? path.substring(0, p) : null;
	}

	/**
	 * Meta is merged after the fixed fields, so any MDC key with the same name replaces them.
	 */
	private final static Map<String, Object> event(Map<String, Object> data, Map<String, String> meta, int category, int type,
			int id) {
		data.put("category_id", category);
		data.put("type_id", type);
		data.put("id", id);
		data.put("event_id", Normalizer.eventId(type, id));
		data.putAll(meta);

		return data;
	}

	private static Map<String, Object> entity(Map<String, String> meta) {
		Map<String, Object> data = new HashMap<>(8); // Should not need more than this

		Maps.put(data, "name", meta.remove("name"));
		Maps.put(data, "type", meta.remove("type"));
		Maps.put(data, "data", meta.remove("data"));
		Maps.put(data, "uid", meta.remove("uid"));
		Maps.put(data, "version", meta.remove("version"));

		return data;
	}

	/**
	 * DEBUG and TRACE, and any other level, map to 0. ERROR maps to 4, not 3.
	 */
	private final static int severity(int level) {
		switch (level) {
		case Level.INFO_INT:
			return 1;
		case Level.WARN_INT:
			return 2;
		case Level.ERROR_INT:
			return 4;
		default:
			return 0;
		}
	}

	// read from icdx.json and return the version of feature specified by featurePath.
	private static String getFeatureVersion(final String featurePath) {
		if (featurePath.isEmpty()) {
			return "";
		}
		// At least two '/'-separated segments are needed, and the last one is the lookup key. For
		// example, "collectors/syslog" looks up "syslog".
		final String[] splitFeaturePath = featurePath.split("/");

		if (splitFeaturePath.length < 2) {
			return "";
		}
		final String featureName = splitFeaturePath[splitFeaturePath.length - 1];

		final String home = System.getenv("SYMC_HOME");
		if (home == null) {
			return "";
		}
		try {
			// The file is read again on every call, which means once for every event whose context
			// name carries a path.
			Path path = Paths.get(home, "portal_dx/icdx.json");
			Settings settings = SimpleSettings.load(path.toString());
			if (null == settings) {
				return "";
			}

			// Sections are searched in the order collectors, core, forwarders, others, and the
			// first non-null value wins. If no section has the key, null is returned instead of
			// "".
			String version = getVersionHelper("collectors", featureName, settings);
			if (null == version) {
				version = getVersionHelper("core", featureName, settings);
			}
			if (null == version) {
				version = getVersionHelper("forwarders", featureName, settings);
			}
			if (null == version) {
				version = getVersionHelper("others", featureName, settings);
			}

			return version;
		} catch (IOException e) {
			return "";
		}
	}

	private static String getVersionHelper(final String settingType, final String featureName, final Settings settings) {
		final Settings featureSettings = settings.getSettings(settingType);
		return featureSettings.get(featureName);
	}

}
