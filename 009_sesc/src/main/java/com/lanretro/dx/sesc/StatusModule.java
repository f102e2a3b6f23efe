/*
 * Status module that passes its settings, message input source and output sink unchanged to
 * ApplicationStatusModule and adds no behaviour of its own.
 */
package com.lanretro.dx.sesc;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule
{
    public StatusModule(Settings settings, Source<Message> input,
            Sink<Message> messageout)
    {
        super(settings, input, messageout);
    }
}
