package com.lanretro.lib.msg;

import java.util.ArrayList;

/**
 * The messages a forwarder took from its source in one go, in the order they arrived.
 */
public class MessageList extends ArrayList<Message> {

    /**
     * ArrayList is Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
