/*
 * Tests incident translation. The first test runs three JSON rows through an Application built
 * from the job's config and parses each printed line back into its "data" map. The other two call
 * Translator.translateEvent directly on a single row. The first test checks that rows sharing an
 * incident_id come out as one event with their recipients collected in input order. It also checks
 * that the last incident is still emitted once the input is exhausted.
 */
package com.lanretro.dx.sdlp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rows through the real runner and etc/sdlp_col_dx.json: merged per incident, flushed by the next one or at the end of the input. */
class SdlpJobTest {

	/**
	 * One input line per row: String.format fills in query_id, incident_id and
	 * recipient_identifier, so only those vary between rows, and the trailing newline keeps each
	 * row on its own line.
	 */
	private static final String ROW = "{\"data\": {\"query_id\": %d, \"incident_id\": %d, \"event_type_id\": 1, \"event_date\": 1765500000000,"
			+ " \"detection_date\": 1765500001000, \"policy_name\": \"PCI\", \"recipient_identifier\": \"%s\"}}\n";

	@Test
	void rowsOfAnIncidentAreMergedAndFlushed() throws Exception {
		// incident 8 is an Endpoint incident; standard input ends at once, so incident 8 leaves when the input has ended
		String rows = String.format(ROW, 1, 7, "a@x.org") + String.format(ROW, 1, 7, "b@x.org") + String.format(ROW, 2, 8, "c@x.org");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The input is an in-memory stream, so it ends after the third row; the output buffer is
		// only read after run returns.
		new Application(Paths.get("etc/sdlp_col_dx.json")).run(new ByteArrayInputStream(rows.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true));
		List<Map<String, Object>> events = new ArrayList<>();
		// Each printed line is one message whose "data" map is the translated event.
		for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
			events.add((Map<String, Object>) Json.<Map<String, Object>>parse(line).get("data"));
		}
		// Three rows give two events because both incident 7 rows merge into one.
		assertEquals(2, events.size());
		assertEquals("7", events.get(0).get("ref_uid"));
		assertEquals("8", events.get(1).get("ref_uid"));
		assertEquals("Network Incident", events.get(0).get("feature_name"));
		assertEquals("Endpoint Incident", events.get(1).get("feature_name"));
		assertEquals("1DA4BD65-065F-443E-95E2-758B2A159A60", events.get(1).get("product_uid"));
		assertEquals(Map.of("name", "PCI"), events.get(0).get("policy"));
		assertEquals(Map.of("recipients", List.of(Map.of("recipient_identifier", "a@x.org"), Map.of("recipient_identifier", "b@x.org"))),
				events.get(0).get("product_data"));
	}

	@Test
	void aWebServerScanKeepsItsUrlAndAnOldFirstSeen() {
		Map<String, Object> row = new java.util.HashMap<>(Map.of("incident_id", 9, "event_type_id", 18, "detection_date", 1765500000000L,
				"millis_since_first_seen", 3_000_000_000L, "resource_location", "http://intranet.example/docs/a.pdf"));
		Map<String, Object> event = Translator.translateEvent(Translator.DiscoverIncident, row);
		// first_seen is detection_date minus millis_since_first_seen: 1765500000000 − 3000000000 =
		// 1762500000000.
		assertEquals(1765500000000L - 3_000_000_000L, event.get("first_seen"));
		assertEquals(Map.of("text", "http://intranet.example/docs/a.pdf", "scheme", "http", "host", "intranet.example", "path", "/docs/a.pdf"),
				((Map<?, ?>) event.get("file")).get("url"));
	}

	@Test
	void anHttpIncidentWithoutAFileComponentKeepsItsUrl() {
		// The row and its components list are mutable copies, since Map.of and List.of give
		// immutable collections.
		Map<String, Object> row = new java.util.HashMap<>(Map.of("incident_id", 10, "event_type_id", 3,
				"recipients", List.of(Map.of("recipient_identifier", "http://upload.example/in")),
				"components", new ArrayList<>(List.of(Map.of("component_type", 1, "component_name", "header")))));
		Map<String, Object> event = Translator.translateEvent(Translator.NetworkIncident, row);
		// With no file component, "file" holds only the url parsed from the HTTP recipient
		// identifier.
		assertEquals(Map.of("url", Map.of("text", "http://upload.example/in", "scheme", "http", "host", "upload.example", "path", "/in")),
				event.get("file"));
	}
}
