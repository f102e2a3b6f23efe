package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A module that delivers the messages of its source somewhere outside the application. It takes
 * every message available on its source as one {@link MessageBatch} and hands it to
 * {@link #forward(MessageBatch)}, then to {@link #checkpoint(MessageBatch)}. After {@link #timeout()}
 * seconds without a message it calls {@link #idle()}.
 * <p>
 * A batch's acknowledgement function marks that batch, and every batch taken before it, as
 * delivered. When the source has ended, the module calls {@link #idle()} at once and then every
 * {@link #timeout()} seconds until every message taken is acknowledged, and only then finishes.
 * A RuntimeException from forward, checkpoint or idle ends the program.
 */
public abstract class ForwarderModule extends Module {
	/**
	 * The loop re-checks shutdown, drain and the idle timer at least every 200 ms.
	 */
	private static final long POLL_MS = 200;

	protected final Source<Message> source;

	/** Messages taken from the source (only the module's thread changes it). */
	private long taken = 0;
	/** Messages acknowledged; an acknowledgement may come from any thread. */
	private final AtomicLong acknowledged = new AtomicLong();

	protected ForwarderModule(Settings settings, Source<Message> source) {
		super(settings);
		this.source = ensure(source);
	}

	/** Seconds without a message before idle() is called. */
	protected int timeout() {
		return 1;
	}

	protected void idle() {
	}

	/** Delivers the batch; it calls the batch's ackFn() once the batch is stored. */
	protected abstract void forward(MessageBatch batch);

	/** Called after forward with the same batch, to record local progress. */
	protected abstract void checkpoint(MessageBatch batch);

	// The other forms a forwarder may take its input in. This base hands every message over as a
	// MessageBatch, so it calls none of them.

	protected abstract void forward(Collection<Map<String, Object>> data, Map<String, Object> meta);

	protected abstract void forward(MessageList messageList);

	protected abstract void forward(Map<String, Object> data, Map<String, Object> meta);

	@Override
	public void run() throws Exception {
		long last = System.nanoTime();
		boolean ended = false;
		try {
			while (!isShutdown() && !Thread.currentThread().isInterrupted()) {
				MessageList messages = take();
				if (!messages.isEmpty()) {
					MessageBatch batch = batch(messages);
					forward(batch);
					checkpoint(batch);
					// The idle timer counts from the last forwarded batch.
					last = System.nanoTime();
					continue;
				}
				boolean drained = source.isDrained();
				// Ends only when the source is drained and every message taken is acknowledged; an
				// unacknowledged batch keeps the module running until shutdown.
				if (drained && acknowledged.get() >= taken) {
					break;
				}
				// The first pass after draining calls idle at once and sets ended; then idle runs
				// every timeout() seconds.
				if ((drained && !ended) || System.nanoTime() - last >= TimeUnit.SECONDS.toNanos(timeout())) {
					ended = drained;
					idle();
					last = System.nanoTime();
				}
			}
		} catch (RuntimeException e) {
			// The program ends; the finally still closes this module's sinks.
			initiateAbnormalExit("Forwarding failed: %s", Exceptions.details(e));
		} finally {
			finish();
		}
	}

	/** Waits a little for a message, then takes every other message already on the source. */
	private MessageList take() throws InterruptedException {
		MessageList messages = new MessageList();
		Message message = source.poll(POLL_MS, TimeUnit.MILLISECONDS);
		while (message != null) {
			messages.add(message);
			// Without a timeout, so only the messages already there are added to the batch.
			message = source.poll();
		}
		return messages;
	}

	private MessageBatch batch(MessageList messages) {
		taken += messages.size();
		// Batches of 3 and 2 acknowledge up to 3 and 5; Math::max keeps 5 if the second is
		// acknowledged first.
		long upTo = taken;
		return new MessageBatch(messages, () -> acknowledged.accumulateAndGet(upTo, Math::max));
	}
}
