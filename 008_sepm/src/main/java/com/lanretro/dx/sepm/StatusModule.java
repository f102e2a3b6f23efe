/*
 * Passes its settings, message source and message sink straight to ApplicationStatusModule and
 * adds no behaviour of its own.
 */
package com.lanretro.dx.sepm;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
	
	public StatusModule(Settings config, Source<Message> source, Sink<Message> sink) {
		super(config, source, sink);
	}

}
