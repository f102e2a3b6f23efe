/*
 * Gives this package a status module that only passes its settings, message source and message
 * sink to the inherited constructor.
 */
package com.lanretro.dx.amazon.s3;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
	public StatusModule(Settings s, Source<Message> input,
			Sink<Message> output) {
		super(s, input, output);
	}
}
