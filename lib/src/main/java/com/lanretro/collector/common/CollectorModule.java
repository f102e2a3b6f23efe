package com.lanretro.collector.common;

import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collector: the data of each message is translated; a non-null result is enriched and put
 * with the message's metadata.
 */
public abstract class CollectorModule extends TransformerModule<Message, Message> {
	private static final Logger logger = LoggerFactory.getLogger(CollectorModule.class);

	private final CollectorSettings collectorSettings;
	protected final boolean retainRawData;

	protected CollectorModule(Settings config, Source<Message> source, Sink<Message> sink) {
		super(config, source, sink);
		// ProductUUID() runs here, inside the super constructor chain, before the subclass's own
		// field initialisers, so an implementation must not read them.
		this.collectorSettings = new CollectorSettings(config, ProductUUID());
		this.retainRawData = collectorSettings.isRetainOriginalData();
	}

	protected abstract String ProductUUID();

	/** The event for the data, or null to drop it. */
	protected abstract Map<String, Object> translate(Map<String, Object> data);

	@Override
	protected void consume(Message message) throws InterruptedException {
		Object data;
		// A decode failure drops only this message, and consumption goes on with the next one.
		try {
			data = message.decode();
		} catch (IOException e) {
			logger.warn("{}: dropped a message that is not JSON: {}", name, message);
			return;
		}
		if (!(data instanceof Map)) {
			logger.warn("{}: dropped a message whose data is not an object: {}", name, message);
			return;
		}
		// translate gets a copy of the top-level map in the same key order, so it may add or
		// remove keys; nested values are shared.
		Map<String, Object> event = translate(new LinkedHashMap<>(Message.<Map<String, Object>>cast(data)));
		if (event != null) {
			put(event, message.metadata());
		}
	}

	/** Enriches the event and puts it with the metadata. */
	protected void put(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException {
		// enrichEvent changes and returns the same map that translate produced.
		put(SimpleMessage.message(collectorSettings.enrichEvent(data), meta));
	}
}
