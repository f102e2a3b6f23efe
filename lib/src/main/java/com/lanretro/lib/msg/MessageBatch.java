package com.lanretro.lib.msg;

import java.util.Iterator;
import java.util.Map;

/**
 * A list of messages handed to a forwarder as one unit: iterating it gives each message's data
 * as a map. Its acknowledgement function tells the forwarder that the batch, and every batch
 * taken before it, has been stored at its destination.
 */
public class MessageBatch implements Iterable<Map<String, Object>> {

    /**
     * Acknowledges a batch and every batch taken before it.
     */
    public interface AcknowledgementFunction {
        void ack();
    }

    private final MessageList messages;
    private final AcknowledgementFunction ackFn;

    public MessageBatch(MessageList messages, AcknowledgementFunction ackFn) {
        this.messages = messages;
        this.ackFn = ackFn;
    }

    /**
     * Messages whose data is not a map are counted too; they iterate as empty maps.
     */
    public int size() {
        return messages.size();
    }

    public AcknowledgementFunction ackFn() {
        return ackFn;
    }

    @Override
    public Iterator<Map<String, Object>> iterator() {
        // Each next() copies that message's data map, so changing the map leaves the message as it
        // was.
        Iterator<Message> it = messages.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                // remove() is not overridden, so it throws UnsupportedOperationException.
                return it.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                return it.next().toMap();
            }
        };
    }
}
