/*
 * Checks this module's logback appenders in two ways: through the example logback.xml loaded into
 * a fresh LoggerContext, and through a bare IcdxAppender whose append is overridden to collect the
 * event maps it builds. Events get their fields from MDC values, markers, the logger level and the
 * context name. The tests read the resulting JSON from captured standard output, from a UDP
 * datagram received on a loopback socket, or from the collected maps. Each test instance opens its
 * own socket and hands its port to the configuration as icdx.port, and close clears MDC and stops
 * the context so that nothing carries into the next test.
 */
package com.lanretro.dx.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.lanretro.lib.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

class AppendersTest {
	/**
	 * Port 0 lets the system pick a free port, which is read back later with getLocalPort.
	 */
	private final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private LoggerContext context;

	AppendersTest() throws Exception {
		// This bounds receive, so a datagram that never arrives fails the test after five seconds
		// instead of hanging it.
		udp.setSoTimeout(5000);
	}

	@AfterEach
	void close() {
		// MDC is bound to the thread, so without this the values put by one test would show up in
		// the next one's events.
		MDC.clear();
		udp.close();
		if (context != null) {
			context.stop();
		}
	}

	/** The example's logback.xml, sending to this test's UDP port. */
	private Logger configured() throws Exception {
		context = new LoggerContext();
		// The context must use the same adapter as the static MDC class, or the tests' MDC.put
		// calls would not reach its events.
		context.setMDCAdapter(MDC.getMDCAdapter());
		// The property is set before doConfigure so that the configuration can substitute the port
		// while it is being read.
		context.putProperty("icdx.port", String.valueOf(udp.getLocalPort()));
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure("example/logback.xml");
		return context.getLogger("job");
	}

	@Test
	void icdxAppenderPrintsTheEventAsOneJsonLine() throws Exception {
		Logger logger = configured();
		MDC.put("name", "syslog");
		MDC.put("type", "collector");
		MDC.put("uid", "7f3c");
		MDC.put("version", "3");
		MDC.put("tenant", "t1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The event is expected on System.out, so stdout is swapped for a buffer and restored in
		// finally, which keeps a failing log call from leaving it redirected.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			logger.info(MarkerFactory.getMarker("audit/create"), "Created {}", "syslog");
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(1, lines.length);
		Map<String, Object> event = Json.parse(lines[0]);
		// The four MDC keys name, type, uid and version are gathered into entity while tenant
		// stays at the top level, and the event's own version stays "1.0" rather than taking the
		// MDC version.
		assertEquals(Map.of("name", "syslog", "type", "collector", "uid", "7f3c", "version", "3"), event.get("entity"));
		assertEquals("1.0", event.get("version"));
		assertEquals("t1", event.get("tenant"));
		// The audit/create marker gives category 4, type 21 and id 1, and event_id is type_id *
		// 100 + id, so 21 * 100 + 1 = 2101.
		assertEquals(List.of(4, 21, 1, 2101, 1), List.of(event.get("category_id"), event.get("type_id"), event.get("id"),
				event.get("event_id"), event.get("severity_id")));
		assertEquals("Created syslog", event.get("message"));
		assertEquals("INFO", event.get("log_level"));
		assertEquals("job", event.get("subfeature_name"));
		assertEquals(List.of("collectors/example_col_dx", "collectors", "42", "main", "1.0-3"),
				List.of(event.get("feature_path"), event.get("feature_type"), event.get("feature_uid"),
						event.get("feature_name"), event.get("feature_version")));
	}

	@Test
	void withoutSymcHomeTheExampleStillLogsWithAnEmptyVersion() throws Exception {
		// Runs Example.java in a child JVM through the single-file source launcher, with this
		// test's classpath and the same configuration, so the child's environment can be changed
		// without touching this process.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dlogback.configurationFile=example/logback.xml",
				"-Dicdx.port=" + udp.getLocalPort(), "example/Example.java");
		// Removing SYMC_HOME is the case under test: the child must still exit 0, print its three
		// events, and give an empty feature_version.
		pb.environment().remove("SYMC_HOME");
		Process example = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Standard output is read to the end before waitFor so that the child cannot block on a
		// full pipe, and standard error is discarded for the same reason.
		String[] lines = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
		assertEquals(0, example.waitFor());
		assertEquals(3, lines.length);
		assertEquals("", Json.<Map<String, Object>>parse(lines[0]).get("feature_version"));
	}

	@Test
	void networkAppenderSendsTheEventAsOneDatagram() throws Exception {
		Logger logger = configured();
		MDC.put("jti", "session-1");
		MDC.put("user_id", "admin");
		MDC.put("password", "secret");
		logger.warn("Login");
		// 65536 bytes is more than any UDP payload, so the JSON in the datagram is never cut off.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		udp.receive(packet);
		Map<String, Object> event = Json.parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
		assertEquals("Login", event.get("message"));
		assertEquals(2, event.get("severity_id"));
		assertEquals("session-1", event.get("session_uid"));
		assertEquals("admin", event.get("user_name"));
		// The network appender renames jti to session_uid and user_id to user_name, and it drops
		// password.
		assertFalse(event.containsKey("password") || event.containsKey("jti") || event.containsKey("user_id"));
	}

	/** The events that a plain IcdxAppender makes in a context of that name. */
	private static List<Map<String, Object>> events(String contextName, Consumer<Logger> calls) {
		LoggerContext context = new LoggerContext();
		context.setMDCAdapter(MDC.getMDCAdapter());
		context.setName(contextName);
		List<Map<String, Object>> events = new ArrayList<>();
		IcdxAppender appender = new IcdxAppender() {
			@Override
			protected void append(Map<String, Object> data) {
				events.add(data);
			}
		};
		appender.setContext(context);
		appender.start();
		Logger logger = context.getLogger("rules");
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		calls.accept(logger);
		return events;
	}

	@Test
	void markerSelectsCategoryTypeAndId() {
		// A null marker gives the app defaults 3/1/4 = 104, and an unmatched job/run falls back to
		// 3/1/0 = 100 while keeping its name as type. audit/delete with no entity values in MDC
		// gives an empty entity, and context "default" gives no feature_name.
		String[] markers = { null, "app/start", "app/stop", "audit/login", "audit/logout", "audit/apikey-login",
				"audit/apikey-logout", "audit/update", "audit/delete", "job/run" };
		List<Map<String, Object>> events = events("default", logger -> {
			for (String marker : markers) {
				logger.info(marker == null ? null : MarkerFactory.getMarker(marker), "m");
			}
		});
		List<List<Object>> ids = new ArrayList<>();
		for (Map<String, Object> event : events) {
			ids.add(List.of(event.get("category_id"), event.get("type_id"), event.get("id"), event.get("event_id")));
		}
		assertEquals(List.of(List.of(3, 1, 4, 104), List.of(3, 2, 3, 203), List.of(3, 2, 4, 204), List.of(4, 20, 1, 2001),
				List.of(4, 20, 2, 2002), List.of(4, 20, 3, 2003), List.of(4, 20, 4, 2004), List.of(4, 21, 2, 2102),
				List.of(4, 21, 3, 2103), List.of(3, 1, 0, 100)), ids);
		assertEquals("job/run", events.get(9).get("type"));
		assertEquals(Map.of(), events.get(8).get("entity"));
		assertNull(events.get(0).get("feature_name"));
	}

	@Test
	void levelGivesSeverityAndStatusFieldsAreConverted() {
		List<Map<String, Object>> events = events("syslog", logger -> {
			logger.debug("d");
			// A status_id of numeric text is stored as the integer 12, while "n/a" stays a string;
			// it is also still in MDC for the warn and error events.
			MDC.put("status_id", "12");
			logger.info("i");
			MDC.put("status_id", "n/a");
			logger.warn("w");
			logger.error("e", new IllegalStateException("disk full"));
		});
		List<Object> severities = new ArrayList<>();
		events.forEach(event -> severities.add(event.get("severity_id")));
		// debug, info, warn and error map to 0, 1, 2 and 4, so no level here produces 3.
		assertEquals(List.of(0, 1, 2, 4), severities);
		assertEquals(12, events.get(1).get("status_id"));
		assertEquals("n/a", events.get(2).get("status_id"));
		// The exception's class name goes to status_detail and its message goes to
		// status_exception.
		assertEquals("java.lang.IllegalStateException", events.get(3).get("status_detail"));
		assertEquals("disk full", events.get(3).get("status_exception"));
		assertEquals("syslog", events.get(0).get("feature_name"));
	}

	@Test
	void contextNameGivesFeatureFields() {
		// The colon-separated name "core:5:main" gives path, uid and name, with an empty version
		// and no feature_type. "forwarders/absent_dx:1" gives type forwarders, a null version and
		// no uid key.
		Map<String, Object> core = events("core:5:main", logger -> logger.info("m")).get(0);
		assertEquals(List.of("core", "", "5", "main"),
				List.of(core.get("feature_path"), core.get("feature_version"), core.get("feature_uid"), core.get("feature_name")));
		assertFalse(core.containsKey("feature_type"));
		Map<String, Object> unknown = events("forwarders/absent_dx:1", logger -> logger.info("m")).get(0);
		assertEquals("forwarders", unknown.get("feature_type"));
		assertNull(unknown.get("feature_version"));
		assertFalse(unknown.containsKey("feature_uid"));
	}

	@Test
	void networkAppenderDropsExcludedNamesAndRenames() {
		NetworkAppender appender = new NetworkAppender();
		Map<String, String> mdc = Map.of("jti", "s1", "user_id", "", "password", "p", "keep", "k");
		// Without exclusions jti becomes session_uid, and the empty user_id is dropped rather than
		// renamed. setExcluded takes comma-separated names with spaces allowed, and an unknown
		// name such as other changes nothing.
		assertEquals(Map.of("session_uid", "s1", "password", "p", "keep", "k"), appender.cleanupPropertyMap(new HashMap<>(mdc)));
		appender.setExcluded("password, other");
		assertEquals(Map.of("session_uid", "s1", "keep", "k"), appender.cleanupPropertyMap(new HashMap<>(mdc)));
	}
}
