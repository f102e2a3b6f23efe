/*
 * Tests drive Application end to end. The run helper writes a lenient JSON config to a temp
 * folder, feeds newline-separated JSON messages as standard input, and parses each non-empty
 * output line back into a map. The nested module classes are named by class in that config, and
 * each has a different constructor: Greeter takes settings and a sink, Collector takes settings, a
 * source and a sink, and Quitter takes settings alone. The idle test runs a RunnableModule on its
 * own thread against a bare Queue. The exit test starts a separate JVM and reads its exit code and
 * output.
 */
package com.lanretro.lib.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

	/** Has only the (Settings, Sink) constructor; says hello in init. */
	public static class Greeter extends SimpleModule {
		private final Sink<Message> sink;

		public Greeter(Settings settings, Sink<Message> sink) {
			super(settings);
			this.sink = sink;
		}

		@Override
		public void init() throws Exception {
			super.init();
			sink.put(new SimpleMessage(Maps.create("hello", settings.getString("who"))));
		}
	}

	/** Drops data marked "drop"; passes the rest on. */
	public static class Collector extends CollectorModule {
		public Collector(Settings settings, Source<Message> source, Sink<Message> sink) {
			super(settings, source, sink);
		}

		@Override
		protected String ProductUUID() {
			return "P-1";
		}

		@Override
		protected Map<String, Object> translate(Map<String, Object> data) {
			// A null result drops the message. That is why the first test sees no output for the
			// input line {"data": {"drop": 1}} and counts three output lines, not four.
			return data.containsKey("drop") ? null : data;
		}
	}

	/** Exits with code 2 from init. */
	public static class Quitter extends SimpleModule {
		public Quitter(Settings settings) {
			super(settings);
		}

		@Override
		public void init() {
			// The exit test expects the child JVM to end with this code, 2, and its log to hold
			// "quit: bye", the module name "quit" followed by the reason.
			initiateExit(2, "bye");
		}
	}

	private static List<Map<String, Object>> run(Path dir, String config, String... lines) throws Exception {
		Path file = dir.resolve("app.json");
		Files.writeString(file, config);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The input ends with a newline, so the last message line is terminated like the others.
		String input = String.join("\n", lines) + "\n";
		// The output is read only after run returns, so the test relies on run ending once the
		// given input is exhausted.
		new Application(file).run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true));
		List<Map<String, Object>> result = new ArrayList<>();
		// Empty lines, such as the one after the final newline, are skipped rather than parsed.
		for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
			if (!line.isEmpty()) {
				result.add(Json.parse(line));
			}
		}
		return result;
	}

	@Test
	void queuesChooseConstructorsAndRepliesCarryStatus(@TempDir Path dir) throws Exception {
		// The third input line carries "queue": "status", which routes it to the status module's
		// source queue instead of stdin. The other two lines reach the collector, and the greeter
		// writes its hello on its own during init.
		List<Map<String, Object>> out = run(dir, "{name: 'demo', modules: ["
				+ "{class: 'com.lanretro.lib.app.ApplicationTest$Greeter', name: 'greeter', sink: 'stdout', who: 'world'},"
				+ "{class: 'com.lanretro.lib.app.ApplicationTest$Collector', name: 'col', source: 'stdin', sink: 'stdout', uuid: 'c-9'},"
				+ "{class: 'com.lanretro.lib.app.ApplicationStatusModule', name: 'status', source: 'status', sink: 'stdout'}]}",
				"{\"data\": {\"drop\": 1}}",
				"{\"meta\": {\"m\": 1}, \"data\": {\"a\": 2}}",
				"{\"queue\": \"status\", \"meta\": {\"reply_to\": \"x\"}, \"data\": {}}");
		assertEquals(3, out.size());
		// The greeter's message has an empty meta.
		assertTrue(out.contains(Map.of("meta", Map.of(), "data", Map.of("hello", "world"))));
		// The collector passes meta through unchanged. It adds product_uid from ProductUUID,
		// collector_name from the module name and collector_uid from the uuid setting.
		assertTrue(out.contains(Map.of("meta", Map.of("m", 1), "data",
				Map.of("a", 2, "product_uid", "P-1", "collector_name", "col", "collector_uid", "c-9"))));
		Map<String, Object> status = out.stream().filter(m -> ((Map<?, ?>) m.get("meta")).containsKey("reply_to")).findFirst().get();
		// The reply echoes reply_to and adds status 200. Its data holds the application's name,
		// "demo".
		assertEquals(Map.of("reply_to", "x", "status", 200), status.get("meta"));
		assertEquals("demo", ((Map<?, ?>) status.get("data")).get("name"));
	}

	@Test
	void idleIsCalledAfterTheTimeoutWithoutMessages() throws Exception {
		AtomicInteger idles = new AtomicInteger();
		Queue<Message> queue = new Queue<>("in");
		Sink<Message> writer = queue.writer();
		RunnableModule module = new RunnableModule(new SimpleSettings(Map.of("name", "m")), queue, null) {
			@Override
			protected void consume(Message message) {
				// No message is ever written, so -100 would only show up if consume ran
				// unexpectedly.
				idles.set(-100);
			}

			@Override
			protected void idle() {
				idles.incrementAndGet();
			}
		};
		Thread thread = new Thread(() -> {
			try {
				module.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		// One idle call at 1.6 s and none at 0.6 s place the idle timeout between those two times.
		Thread.sleep(600);
		assertEquals(0, idles.get());
		Thread.sleep(1000);
		assertEquals(1, idles.get());
		// Closing the writer is what ends run. The join waits at most 5 s, and the queue must then
		// be drained.
		writer.close();
		thread.join(TimeUnit.SECONDS.toMillis(5));
		assertTrue(!thread.isAlive() && queue.isDrained());
	}

	@Test
	void initiateExitEndsTheProcessWithItsCode(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("quit.json");
		Files.writeString(file, "{name: 'q', modules: [{class: 'com.lanretro.lib.app.ApplicationTest$Quitter', name: 'quit'}]}");
		// The child runs this JVM's java binary with the same class path. It gets the config
		// through -c, and redirectErrorStream merges stderr into the captured output.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Application.class.getName(), "-c", file.toString())
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(2, process.waitFor());
		assertTrue(log.contains("quit: bye"), log);
	}
}
