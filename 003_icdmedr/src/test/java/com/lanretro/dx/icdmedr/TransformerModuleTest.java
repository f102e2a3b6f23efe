/*
 * Checks TransformerModule.translate on single records. Date strings become epoch milliseconds and
 * empty or null fields are dropped. Event ids move under ref_ names, and with retain_original_data
 * the input is kept as JSON in orig_data. The module gets throwaway in and out queues, since only
 * translate is called.
 */
package com.lanretro.dx.icdmedr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.util.Json;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TransformerModuleTest {

    private static Map<String, Object> translate(boolean retain, Map<String, Object> record) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("retain_original_data", retain);
        // translate is given a copy, so the test's own map is left unchanged for comparison with
        // orig_data.
        return new TransformerModule(new SimpleSettings(settings), new Queue<>("in"), new Queue<>("out"))
                .translate(new HashMap<>(record));
    }

    private static long millis(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @Test
    void incidentsKeepTheirIdsAndGetNumericOffsetDatesDecoded() throws Exception {
        Map<String, Object> record = new HashMap<>(Map.of("uuid", "i-1", "type_id", 8075,
                "created", "2026-12-01T03:53:17.250+0000", "modified", "2026-12-01T09:00:00.000+0530",
                "time", "2026-12-01T04:00:00.000Z", "summary", "", "log_time", "kept"));
        Map<String, Object> out = translate(true, record);

        // Offsets without a colon are decoded: 09:00 at +0530 is 03:30 UTC.
        assertEquals(millis("2026-12-01T03:53:17.250Z"), out.get("created"));
        assertEquals(millis("2026-12-01T03:30:00Z"), out.get("modified"));
        assertEquals(millis("2026-12-01T04:00:00Z"), out.get("time"));
        assertEquals("i-1", out.get("uuid"));
        // For an incident log_time stays the original string, while the empty summary is removed.
        assertEquals("kept", out.get("log_time"));
        assertFalse(out.containsKey("summary"));
        assertEquals(record, Json.parse((String) out.get("orig_data")));
    }

    @Test
    void eventsKeepTheParentIdsUnderRefNames() {
        Map<String, Object> record = new HashMap<>(Map.of("uuid", "e-1", "type_id", 8001, "ref_uid", "p-9",
                "log_name", "epmp", "log_time", "2026-12-01T04:00:00Z", "time", "2026-12-01T04:00:00Z",
                "end_time", "2026-12-01T04:05:00Z"));
        record.put("device_name", null);
        Map<String, Object> out = translate(false, record);

        // uuid becomes ref_uid, ref_uid becomes ref_orig_uid, and log_name and log_time gain a
        // ref_ prefix with log_time still a string. The null device_name is dropped, and with
        // retain false there is no orig_data.
        assertEquals(Map.of("ref_uid", "e-1", "type_id", 8001, "ref_orig_uid", "p-9", "ref_log_name", "epmp",
                "ref_log_time", "2026-12-01T04:00:00Z", "time", millis("2026-12-01T04:00:00Z"),
                "end_time", millis("2026-12-01T04:05:00Z")), out);
    }
}
