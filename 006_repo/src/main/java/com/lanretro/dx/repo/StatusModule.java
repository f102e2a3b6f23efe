package com.lanretro.dx.repo;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

/**
 * Status module for Repository Service
 */
public class StatusModule extends ApplicationStatusModule {

    /**
     * Create a StatusModule instance.
     * 
     * @param settings application settings
     * @param in queue to listen for commands on
     * @param out queue to send events with status information on
     */
    public StatusModule(Settings settings, Source<Message> in, Sink<Message> out) {
        // All command listening and status reporting come from ApplicationStatusModule; this class
        // adds no behaviour of its own.
        super(settings, in, out);
    }
}
