package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A part of an application. The runner makes every module, calls {@link #init()} on each, then
 * {@link #run()} on a thread of its own.
 */
public abstract class Module {

	/** A module that produces messages on its own and runs until the process is stopped. */
	public interface Producer {
	}

	protected final String name;
	protected final Settings settings;
	private final Map<String, Object> statistics = new ConcurrentHashMap<>();
	private final List<Sink<Message>> sinks = new CopyOnWriteArrayList<>();
	private final AtomicBoolean finished = new AtomicBoolean();
	/**
	 * Count 0 means shut down; a second countDown changes nothing.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Set by the runner after the constructor returns; null until then.
	 */
	Application application;

	protected Module(Settings settings) {
		this.settings = settings;
		// Defaults to the simple class name.
		this.name = settings.getString("name", getClass().getSimpleName());
	}

	public void init() throws Exception {
	}

	/** The module's work; by default a producer waits here until it is shut down. */
	public void run() throws Exception {
		if (this instanceof Producer) {
			// A producer's thread blocks here until shutdown.
			stopped.await();
		}
	}

	/** Asks the module to stop. */
	public void shutdown() {
		stopped.countDown();
	}

	protected boolean isShutdown() {
		return stopped.getCount() == 0;
	}

	/** Called once when the module has stopped; closes the sinks it writes to. */
	protected void terminated() {
		sinks.forEach(Sink::close);
	}

	final void finish() {
		// finish is called from the module's thread and from Application.stop; terminated runs
		// only once.
		if (finished.compareAndSet(false, true)) {
			terminated();
		}
	}

	/** The named queue of the configuration as a sink of this module. */
	public Optional<Sink<Message>> getSink(String name) {
		// A sink got here is tracked and closed by terminated; empty without an application or for
		// an unknown queue.
		return application == null ? Optional.empty() : application.writer(name).map(this::track);
	}

	final Sink<Message> track(Sink<Message> sink) {
		sinks.add(sink);
		return sink;
	}

	/** Live counters of this module; the status module reports them. */
	public Map<String, Object> statistics() {
		return statistics;
	}

	protected <T> T ensure(T value) {
		// A null queue fails at construction with "missing queue".
		return Objects.requireNonNull(value, "missing queue");
	}

	/** Tells the sink that this module will put nothing more. */
	protected void sendShutdownMessage(Sink<Message> sink) {
		if (sink != null) {
			sink.close();
		}
	}

	/** Ends the program with the code: every module is shut down first. */
	public void initiateExit(int code, String text) {
		Application.exit(code, name + ": " + text);
	}

	public void initiateAbnormalExit(String format, Object... args) {
		// Without args the text is used as it is, so a '%' in it is not read as a format.
		initiateExit(1, args.length == 0 ? format : String.format(format, args));
	}
}
