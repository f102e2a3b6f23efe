/*
 * Status module for this collector with no behaviour of its own; it hands the settings and its
 * inbound and outbound message queues to ApplicationStatusModule.
 */
package com.lanretro.dx.icdmedr;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {

    public StatusModule(final Settings config,
                        final Source<Message> inQueue,
                        final Sink<Message> outQueue) {
        super(config, inQueue, outQueue);
    }
}
