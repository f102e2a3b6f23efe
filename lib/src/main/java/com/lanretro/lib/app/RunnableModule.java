package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module that consumes the messages of its source, one at a time, and may put messages on its
 * sink. After {@link #timeout()} seconds without a message it calls {@link #idle()}.
 */
public abstract class RunnableModule extends Module {
	private static final Logger logger = LoggerFactory.getLogger(RunnableModule.class);
	/**
	 * Each poll waits at most this long, so shutdown, interrupt, drain and idle are rechecked
	 * about every 200 ms. idle() can therefore run up to one poll late.
	 */
	private static final long POLL_MS = 200;

	protected final Source<Message> source;
	protected final Sink<Message> sink;

	protected RunnableModule(Settings settings, Source<Message> source, Sink<Message> sink) {
		super(settings);
		this.source = source;
		// A null sink is allowed; put() then drops every message.
		this.sink = sink == null ? null : track(sink);
	}

	protected abstract void consume(Message message) throws InterruptedException;

	/** Seconds without a message before idle() is called. */
	protected int timeout() {
		return 1;
	}

	protected void idle() throws InterruptedException {
	}

	/** Called once when the source has ended, before the module stops. */
	protected void drained() throws InterruptedException {
	}

	@Override
	public void run() throws Exception {
		// This is the time of the last message or idle() call. nanoTime is used because only
		// differences are compared.
		long last = System.nanoTime();
		try {
			while (!isShutdown() && !Thread.currentThread().isInterrupted()) {
				Message message = source.poll(POLL_MS, TimeUnit.MILLISECONDS);
				if (message != null) {
					try {
						consume(message);
					} catch (RuntimeException e) {
						logger.error("{}: failed to handle message {}", name, message, e);
					}
					// This is reset after a failed message too, so idle time always counts from
					// the last message taken.
					last = System.nanoTime();
				} else if (source.isDrained()) {
					drained();
					break;
				} else if (System.nanoTime() - last >= TimeUnit.SECONDS.toNanos(timeout())) {
					idle();
					// Resetting here makes idle() repeat once per timeout while quiet, rather than
					// on every empty poll.
					last = System.nanoTime();
				}
			}
		} finally {
			// Runs however the loop ends: shutdown, interrupt, drain or exception.
			finish();
		}
	}

	/** Puts the message on the sink; without a sink it is dropped. */
	protected void put(Message message) throws InterruptedException {
		if (sink != null) {
			sink.put(message);
		}
	}

	/** A reply: the body with a copy of meta that has "status" added. */
	protected Message message(Object body, Map<String, Object> meta, int status) {
		return reply(body, meta, status);
	}

	private static Message reply(Object body, Map<String, Object> meta, int status) {
		// The copy leaves the request's metadata unchanged; null meta gives a map holding only
		// status.
		Map<String, Object> replyMeta = meta == null ? new HashMap<>() : new HashMap<>(meta);
		replyMeta.put("status", status);
		return new SimpleMessage(body, replyMeta);
	}

	protected Message okReplyMessage(String text, Map<String, Object> meta) {
		return message(Maps.create("message", text), meta, 200);
	}

	protected Message badRequestMessage(String text, Map<String, Object> meta) {
		return message(Maps.create("message", text), meta, 400);
	}

	protected Message badRequestMessage(String text, Message request) {
		return badRequestMessage(text, request.metadata());
	}

	public static Message serverErrorMessage(String text, Message request) {
		return reply(Maps.create("message", text), request.metadata(), 500);
	}

	/** Puts a reply without data and with status 204. */
	protected void noContent(Map<String, Object> meta) throws InterruptedException {
		put(message(null, meta, 204));
	}
}
