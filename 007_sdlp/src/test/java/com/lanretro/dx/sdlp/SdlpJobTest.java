package com.lanretro.dx.sdlp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rows through the real runner and etc/sdlp_col_dx.json: merged per incident, flushed by the next one or on idle. */
class SdlpJobTest {

	private static final String ROW = "{\"data\": {\"query_id\": 1, \"incident_id\": %d, \"event_type_id\": 1, \"event_date\": 1765500000000,"
			+ " \"detection_date\": 1765500001000, \"policy_name\": \"PCI\", \"recipient_identifier\": \"%s\"}}\n";

	@Test
	void rowsOfAnIncidentAreMergedAndFlushed() throws Exception {
		String rows = String.format(ROW, 7, "a@x.org") + String.format(ROW, 7, "b@x.org") + String.format(ROW, 8, "c@x.org");
		// standard input stays open for longer than merge_timeout (2 s), so the last incident leaves through idle()
		InputStream slowEnd = new InputStream() {
			@Override
			public int read() {
				try {
					Thread.sleep(3500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return -1;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Application(Paths.get("etc/sdlp_col_dx.json")).run(
				new SequenceInputStream(new ByteArrayInputStream(rows.getBytes(StandardCharsets.UTF_8)), slowEnd), new PrintStream(out, true));
		List<Map<String, Object>> events = new ArrayList<>();
		for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
			events.add((Map<String, Object>) Json.<Map<String, Object>>parse(line).get("data"));
		}
		assertEquals(2, events.size());
		assertEquals("7", events.get(0).get("ref_uid"));
		assertEquals("8", events.get(1).get("ref_uid"));
		assertEquals("1DA4BD65-065F-443E-95E2-758B2A159A60", events.get(1).get("product_uid"));
		assertEquals(Map.of("name", "PCI"), events.get(0).get("policy"));
		assertEquals(Map.of("recipients", List.of(Map.of("recipient_identifier", "a@x.org"), Map.of("recipient_identifier", "b@x.org"))),
				events.get(0).get("product_data"));
	}
}
