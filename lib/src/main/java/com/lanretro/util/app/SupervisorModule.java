/*
 * Base for modules that answer control requests: every incoming message reaches the subclass as a
 * ControlMessage, and the helpers send error replies through the inherited put.
 */
package com.lanretro.util.app;

import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.msg.ControlMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.util.Map;

/**
 * A module that answers control requests: each message is handed to
 * {@link #consume(ControlMessage)}.
 */
public abstract class SupervisorModule extends RunnableModule {

	protected SupervisorModule(Settings settings, Source<Message> source, Sink<Message> sink) {
		super(settings, source, sink);
	}

	/**
	 * Final, so subclasses handle only the ControlMessage overload.
	 */
	@Override
	protected final void consume(Message message) throws InterruptedException {
		// A message that is not already a ControlMessage is rewrapped as a SimpleMessage built
		// from its data and metadata.
		consume(message instanceof ControlMessage ? (ControlMessage) message
				: new SimpleMessage(message.data(), message.metadata()));
	}

	protected abstract void consume(ControlMessage message) throws InterruptedException;

	protected void badRequest(String text, Message request) throws InterruptedException {
		put(badRequestMessage(text, request));
	}

	protected void missingRequiredParameters(Message request, String... names) throws InterruptedException {
		// For example, names "a" and "b" give "Missing required parameter(s): [a, b]".
		badRequest("Missing required parameter(s): " + Strings.arrayToString(names), request);
	}

	protected void serverError(String text, Map<String, Object> meta) throws InterruptedException {
		put(message(Maps.create("message", text), meta, 500));
	}
}
