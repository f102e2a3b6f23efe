/*
 * Exposes the inherited application status module in this package, passing settings, inbox and
 * outbox unchanged to the parent constructor and adding no behavior.
 */
package com.lanretro.dx.sdlp;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
    public StatusModule(Settings settings, Source<Message> inbox, Sink<Message> outbox) {
        super(settings, inbox, outbox);
    }
}
