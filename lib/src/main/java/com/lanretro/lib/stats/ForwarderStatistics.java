package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the events a forwarder has delivered. Once registered, the count lives in the module's
 * statistics map, which the status module reports.
 */
public class ForwarderStatistics {

    private static final Logger logger = LoggerFactory.getLogger(ForwarderStatistics.class);

    /** Number of events stored at the destination and acknowledged. */
    public static final String SUCCESSFUL = "successful";

    private final String name;
    /**
     * The module's own map, shared with the status report; null until register is called.
     */
    private Map<String, Object> statistics;

    public ForwarderStatistics(Settings settings) {
        this.name = settings.getString("name");
    }

    /** Must be called (from the module's init) before the first successful(). */
    public synchronized void register(Map<String, Object> statistics) {
        this.statistics = statistics;
        // Keeps a count already in the map, so registering again does not reset it.
        statistics.putIfAbsent(SUCCESSFUL, 0L);
    }

    public synchronized void successful(int count) {
        // Values under this key must be Long; 5 then 3 gives a total of 8.
        Object total = statistics.merge(SUCCESSFUL, (long) count, (a, b) -> (Long) a + (Long) b);
        logger.debug("{}: {} event(s) forwarded, {} in all", name, count, total);
    }
}
