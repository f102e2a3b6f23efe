/*
 * Adds nothing to ApplicationStatusModule; it only passes the settings and both queues straight to
 * the superclass constructor.
 */
package com.lanretro.dx.atp;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {

  public StatusModule(Settings config, Source<Message> inQueue, Sink<Message> outQueue) {
    super(config, inQueue, outQueue);
  }
}
