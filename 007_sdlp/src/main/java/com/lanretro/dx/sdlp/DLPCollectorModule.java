package com.lanretro.dx.sdlp;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.Collections;
import java.util.Map;

public class DLPCollectorModule extends CollectorModule {
    private final Translator translator;

    public DLPCollectorModule(final Settings config, final Source<Message> inbox, final Sink<Message> outbox) {
        super(config, inbox, outbox);
        // merge_timeout is given in seconds; the translator expects milliseconds
        translator = new Translator(config.get("merge_timeout", 2) * 1000, retainRawData);
    }

    @Override
    protected final String ProductUUID() {
        // Fixed identifier, the same for every instance; the method is final so subclasses cannot
        // report a different product.
        return "1DA4BD65-065F-443E-95E2-758B2A159A60";
    }

    @Override
    protected Map<String, Object> translate(Map<String, Object> rawEvent) {
        return translator.translate(rawEvent);
    }

    @Override
    protected void drained() throws InterruptedException {
        // the input has ended: let merge_timeout pass so idle() flushes the incident still cached
        Thread.sleep(settings.get("merge_timeout", 2) * 1000L);
        idle();
    }

    @Override
    protected final void idle() throws InterruptedException {
        // flush any event the translator finished merging while no input arrived
        translator.idle().ifPresent(data -> {
            try {
                // A merged event flushed on idle carries an empty metadata map.
                put(data, Collections.emptyMap());
            } catch (InterruptedException e) {
                // The lambda passed to ifPresent cannot throw InterruptedException, so the
                // interrupt flag is restored here instead; idle() itself then returns normally and
                // the interrupt is left for the caller to see.
                Thread.currentThread().interrupt();
            }
        });
    }
}
