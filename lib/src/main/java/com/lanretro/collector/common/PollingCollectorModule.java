package com.lanretro.collector.common;

import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A collector that polls its data feed: after init, {@link #pollDataFeed(String)} runs again and
 * again, idle_interval ms (default 5 minutes) after the end of the previous poll, until shutdown.
 * read_interval (ms, default 1 second) is the pause between the reads of one poll, for the
 * subclass to use.
 */
public abstract class PollingCollectorModule extends SimpleModule implements Module.Producer {

	protected final CollectorSettings collectorSettings;
	protected final long readIntervalMilliseconds;
	protected final long idleIntervalMilliseconds;

	private final Sink<Message> sink;
	/**
	 * Lets shutdown wake run from its idle wait at once, instead of after the whole idle interval.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);

	protected PollingCollectorModule(String productUuid, Settings settings, Sink<Message> sink) {
		super(settings);
		this.sink = ensure(sink);
		this.collectorSettings = new CollectorSettings(settings, productUuid);
		// The value is read as a Number and narrowed with longValue, so a decimal is truncated:
		// 1500.9 gives 1500.
		this.readIntervalMilliseconds = settings.<Number>get("read_interval", 1_000).longValue();
		// 5 * 60 * 1000 = 300000 ms.
		this.idleIntervalMilliseconds = settings.<Number>get("idle_interval", 5 * 60 * 1000).longValue();
	}

	/**
	 * One poll; context (module name and poll number) labels its log lines.
	 */
	protected abstract void pollDataFeed(String context) throws InterruptedException;

	@Override
	public void run() throws Exception {
		// isShutdown is checked only between polls, so a shutdown during a poll takes effect after
		// that poll returns. Poll numbers start at 1.
		for (long poll = 1; !isShutdown(); poll++) {
			pollDataFeed(name + " poll " + poll);
			// The wait is true when shutdown counts the latch down, and the loop ends; false after
			// the full interval, and the next poll starts.
			if (stopped.await(idleIntervalMilliseconds, TimeUnit.MILLISECONDS)) {
				break;
			}
		}
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Without this, a shutdown during the wait would only be seen after the interval.
		stopped.countDown();
	}

	/** Puts the event, already enriched, on the sink. */
	protected void putEvent(Map<String, Object> event) throws InterruptedException {
		sink.put(new SimpleMessage(event));
	}
}
