/*
 * Builds a pipeline from a JSON configuration. The constructor first creates one Queue for each
 * distinct source or sink name, then builds each module reflectively with the queues its settings
 * name. run() initialises all modules and starts a thread that copies the stdout queue to the
 * output stream, a daemon thread that parses input lines into queues, and one thread per module,
 * then joins them. The static current instance lets exit() stop every module and briefly wait for
 * pending output before the process ends.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Files;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runner: <code>Application -c config.json</code> makes the modules of the configuration, joins
 * them by named queues, feeds the queue <code>stdin</code> (or the queue a line names) from standard
 * input and writes the queue <code>stdout</code> to standard output, one JSON line a message.
 */
public class Application {
	private static final Logger logger = LoggerFactory.getLogger(Application.class);
	private static final String STDIN = "stdin";
	private static final String STDOUT = "stdout";
	/**
	 * Lets only the first caller of exit() stop the application and call System.exit; later
	 * callers only log their reason.
	 */
	private static final AtomicBoolean exiting = new AtomicBoolean();
	/**
	 * It is set before any module is constructed, so a module constructor that calls exit already
	 * finds this application.
	 */
	private static volatile Application current;

	private final String name;
	private final long started = System.currentTimeMillis();
	private final Map<String, Queue<Message>> queues = new LinkedHashMap<>();
	private final List<Module> modules = new ArrayList<>();
	private final AtomicBoolean stopped = new AtomicBoolean();
	/**
	 * Stays null when no module names a stdout queue; flush() checks this before waiting.
	 */
	private Thread output;

	public Application(Path config) throws IOException, ReflectiveOperationException {
		Map<String, Object> app = Files.readJson(config);
		if (app == null) {
			throw new InvalidConfigError("Empty configuration: " + config);
		}
		this.name = (String) app.get("name");
		List<Map<String, Object>> list = Message.cast(app.getOrDefault("modules", new ArrayList<>()));
		// Every queue must exist before any module is built, because create() looks up sources and
		// writers by name; a module can therefore name a queue that only a later module defines.
		for (Map<String, Object> def : list) {
			queue((String) def.get("source"));
			queue((String) def.get("sink"));
		}
		current = this;
		for (Map<String, Object> def : list) {
			modules.add(create(new SimpleSettings(def, config)));
		}
	}

	private void queue(String name) {
		if (name != null) {
			queues.computeIfAbsent(name, Queue::new);
		}
	}

	/** Makes the module with the constructor that takes the queues its settings name. */
	private Module create(Settings settings) throws ReflectiveOperationException {
		Class<?> type = Class.forName(settings.mustGet("class"));
		Queue<Message> source = queues.get(settings.getString("source"));
		Optional<Sink<Message>> sink = writer(settings.getString("sink"));
		// The constructor searched for is (Settings), then Source if the source queue exists, then
		// Sink if the sink queue exists. For example, a module with only a sink needs a public
		// (Settings, Sink) constructor, or getConstructor throws NoSuchMethodException.
		List<Class<?>> types = new ArrayList<>(List.of(Settings.class));
		List<Object> args = new ArrayList<>(List.of(settings));
		if (source != null) {
			types.add(Source.class);
			args.add(source);
		}
		if (sink.isPresent()) {
			types.add(Sink.class);
			args.add(sink.get());
		}
		Constructor<?> constructor = type.getConstructor(types.toArray(new Class<?>[0]));
		try {
			Module module = (Module) constructor.newInstance(args.toArray());
			module.application = this;
			// Tracking the sink lets Module.terminated() close it when the module stops.
			sink.ifPresent(module::track);
			return module;
		} catch (InvocationTargetException e) {
			// An unchecked error from the module's own constructor, such as InvalidConfigError, is
			// rethrown as itself instead of wrapped.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw e;
		}
	}

	/** A new writer of the named queue; empty when the configuration names no such queue. */
	Optional<Sink<Message>> writer(String name) {
		// Each call makes a new writer on the queue.
		Queue<Message> queue = name == null ? null : queues.get(name);
		return Optional.ofNullable(queue).map(Queue::writer);
	}

	public String name() {
		return name;
	}

	public long started() {
		return started;
	}

	public List<Module> modules() {
		return modules;
	}

	/** Initialises every module in order, runs them and returns when none is left running. */
	public void run(InputStream in, PrintStream out) throws Exception {
		// All init() calls finish before any thread starts, and an exception from one of them ends
		// run() before any thread is started.
		for (Module module : modules) {
			module.init();
		}
		Queue<Message> stdout = queues.get(STDOUT);
		if (stdout != null) {
			output = thread("stdout", () -> write(stdout, out));
		}
		List<Sink<Message>> inputs = new ArrayList<>();
		// The input thread gets a writer for every queue, because an input line can target any
		// queue by name; all of them are closed when the input ends.
		queues.values().forEach(queue -> inputs.add(queue.writer()));
		Thread input = new Thread(() -> read(in, inputs), "stdin");
		// As a daemon, a thread blocked reading standard input does not keep the JVM alive.
		input.setDaemon(true);
		input.start();
		List<Thread> threads = new ArrayList<>();
		for (Module module : modules) {
			threads.add(thread(module.name, () -> {
				try {
					module.run();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					logger.error("{}: stopped by an error", module.name, e);
				} finally {
					// finish() acts at most once per module, so this call and a concurrent stop()
					// close its sinks only once.
					module.finish();
				}
			}));
		}
		for (Thread thread : threads) {
			thread.join();
		}
		if (output != null) {
			output.join();
		}
	}

	private static Thread thread(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.start();
		return thread;
	}

	/** Feeds each line of the input to its queue until the input ends, then closes the writers. */
	private void read(InputStream in, List<Sink<Message>> inputs) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					Map<String, Object> envelope = Json.parse(line);
					// A line is an object such as {"queue":"events","meta":{},"data":{}}; a line
					// without queue goes to stdin.
					String target = (String) envelope.getOrDefault("queue", STDIN);
					Queue<Message> queue = queues.get(target);
					if (queue == null) {
						logger.warn("No queue named {}: {}", target, line);
						continue;
					}
					Map<String, Object> meta = Message.cast(envelope.get("meta"));
					queue.put(new SimpleMessage(envelope.get("data"), meta));
				} catch (IOException | ClassCastException e) {
					logger.warn("Ignored input line that is not a message object: {}", line);
				}
			}
		} catch (IOException e) {
			logger.warn("Standard input failed: {}", e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			inputs.forEach(Sink::close);
		}
	}

	private static void write(Queue<Message> queue, PrintStream out) {
		try {
			// The one-second poll timeout lets the loop recheck the drained state even when no
			// message arrives.
			while (!queue.isDrained()) {
				Message message = queue.poll(1, TimeUnit.SECONDS);
				if (message != null) {
					out.println(Json.toString(Maps.b().p("meta", message.metadata()).p("data", message.data())));
					out.flush();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Shuts every module down once: shutdown(), then terminated(). */
	void stop() {
		// The shutdown hook and exit() share this single pass, and every module is asked to shut
		// down before any of them is finished.
		if (stopped.compareAndSet(false, true)) {
			modules.forEach(Module::shutdown);
			modules.forEach(Module::finish);
		}
	}

	/** Waits a little for the messages that are still on their way to standard output. */
	private void flush() {
		Queue<Message> stdout = queues.get(STDOUT);
		try {
			// It waits at most 50 × 100 ms, that is 5 seconds, and only while the writer thread
			// exists and the stdout queue still holds messages.
			for (int i = 0; output != null && stdout != null && !stdout.isEmpty() && i < 50; i++) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Logs the text, shuts every module down and ends the process with the code. */
	static void exit(int code, String text) {
		if (code == 0) {
			logger.info("Exit: {}", text);
		} else {
			logger.error("Exit {}: {}", code, text);
		}
		// The message is logged before this check, so a caller that loses the race still records
		// its reason.
		if (!exiting.compareAndSet(false, true)) {
			return;
		}
		Application app = current;
		if (app != null) {
			app.stop();
			app.flush();
		}
		System.exit(code);
	}

	public static void main(String[] args) {
		if (args.length != 2 || !"-c".equals(args[0])) {
			System.err.println("Usage: Application -c <config.json>");
			System.exit(2);
		}
		try {
			Application app = new Application(Paths.get(args[1]));
			// The hook stops the modules when the JVM is terminated from outside; after exit() has
			// already stopped them, stop() does nothing.
			Runtime.getRuntime().addShutdownHook(new Thread(app::stop, "shutdown"));
			app.run(System.in, System.out);
			// run() returns only after every module thread and the stdout writer thread have
			// ended.
			System.exit(0);
		} catch (Exception e) {
			logger.error("Failed to start: {}", e.toString(), e);
			// exit() also stops the modules built so far, because current was set before module
			// construction began.
			exit(1, e.toString());
		}
	}
}
