/*
 * Handles each request by gathering the application's data at that moment and putting one reply,
 * built with the request's metadata, onto the sink.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;

/**
 * Answers every message with the application's status: name, pid, start time and the statistics
 * of its modules.
 */
public class ApplicationStatusModule extends RunnableModule {

	public ApplicationStatusModule(Settings settings, Source<Message> source, Sink<Message> sink) {
		super(settings, source, sink);
	}

	@Override
	protected void consume(Message request) throws InterruptedException {
		Maps.FMap<String, Object> statistics = Maps.b();
		for (Module module : application.modules()) {
			// Modules with an empty statistics map are left out of the reply.
			if (!module.statistics().isEmpty()) {
				statistics.p(module.name, module.statistics());
			}
		}
		// The runner sets application right after construction; started is the runner's start time
		// in epoch milliseconds.
		put(message(Maps.b().p("name", application.name()).p("pid", ProcessHandle.current().pid())
				.p("started", application.started()).p("statistics", statistics), request.metadata(), 200));
	}
}
