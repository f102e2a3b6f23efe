/*
 * Runs the rows of the /rows.jsonl resource through an Application built from the SEPM config and
 * checks the printed events. Every event must have the shared product uid, a non-null orig_data
 * and no key containing "$". Single events are then checked by position, so the expected indexes
 * follow the row order of the resource, less the one dropped row.
 */
package com.lanretro.dx.sepm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rows of each query type through the real runner and etc/sepm_col_dx.json. */
class SepmJobTest {

	@Test
	void rowsOfEachQueryTypeComeOutTranslated() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The rows come from the test class path; the output is read after run returns.
		new Application(Paths.get("etc/sepm_col_dx.json")).run(getClass().getResourceAsStream("/rows.jsonl"), new PrintStream(out, true));
		List<Map<String, Object>> events = new ArrayList<>();
		for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
			// Each output line is a message whose "data" map is one event.
			Map<String, Object> message = Json.parse(line);
			events.add((Map<String, Object>) message.get("data"));
		}
		// ten rows: the EXT notification with an old feature version is dropped
		assertEquals(9, events.size());
		// These checks hold for each of the nine events, whatever its query type.
		for (Map<String, Object> event : events) {
			assertEquals("C384F963-DD83-48B4-BB71-A1EB51F7950F", event.get("product_uid"));
			assertNotNull(event.get("orig_data"));
			assertFalse(event.keySet().stream().anyMatch(key -> key.contains("$")));
		}
		// The first event is the security row: the user is split into name and domain, and the
		// file path gives name, path and parent folder.
		Map<String, Object> security = events.get(0);
		assertEquals(Map.of("name", "bob", "domain", "CORP"), security.get("user"));
		assertEquals(2, security.get("count"));
		assertEquals(Map.of("sep_event_id", 201), security.get("product_data"));
		assertEquals(Map.of("name", "x.exe", "path", "C:\\Windows\\x.exe", "folder", "C:\\Windows"),
				((Map<?, ?>) security.get("actor")).get("file"));
		// Indexes 1 to 8 assume the output order matches the resource rows with the dropped
		// notification removed.
		assertEquals(8040, events.get(1).get("type_id"));
		assertEquals(List.of(4), ((Map<?, ?>) events.get(1).get("policy")).get("state_ids"));
		assertEquals(Map.of("type_id", 1), events.get(2).get("threat"));
		assertEquals("APP_CONTROL_LITE", events.get(3).get("feature_name"));
		assertEquals(Map.of("name", "eve"), ((Map<?, ?>) events.get(3).get("actor")).get("user"));
		assertEquals("Virus found", events.get(4).get("status_detail"));
		assertEquals("Agent System Log", events.get(5).get("feature_name"));
		assertEquals("Server System Log", events.get(6).get("feature_name"));
		// The server system log event takes device_time and device_uid from its row.
		assertEquals(1765500007000L, events.get(6).get("device_time"));
		assertEquals("S-1", events.get(6).get("device_uid"));
		assertEquals(20, events.get(7).get("type_id"));
		assertEquals("root", events.get(7).get("user_name"));
		assertEquals("sepm1", events.get(7).get("device_name"));
		// a newer feature version (minor 10) passes the payload through
		assertEquals("Threat found", events.get(8).get("message"));
	}
}
