package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

/**
 * A module that turns the messages of its source into messages on its sink.
 *
 * @param <I> the type of the messages taken
 * @param <O> the type of the messages put
 */
public abstract class TransformerModule<I extends Message, O extends Message> extends RunnableModule {

	/**
	 * A null sink is passed on unchanged, and put() then drops every message.
	 */
	protected TransformerModule(Settings settings, Source<Message> source, Sink<Message> sink) {
		super(settings, source, sink);
	}
}
