/*
 * Runs the atp_col_dx program through Application with its config from etc/, feeding JSON lines on
 * standard input and parsing every output line back as JSON. The first test tells replies from
 * translated events by the presence of meta.status and checks both. The second makes a temp copy
 * of the config with one flag switched on and checks that unknown records are passed through.
 */
package com.lanretro.dx.atp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of atp_col_dx through the runner and the real etc/atp_col_dx.json: lines in, lines out. */
class AtpCollectorJobTest {

  /**
   * One request with a reply_to and an agent version, holding an incident, an event with type_id
   * 4096 and a record of unknown type 1234; newlines are removed so that it is typed as a single
   * line.
   */
  private static final String BATCH = """
      {"meta": {"user-agent": "Agent/4.1", "reply_to": "r1"}, "data": {"version": 1, "notifications": [
        {"type": "incidents_created", "records": [{"uuid": "inc-1", "summary": "Bad thing", "priority_level": 3}]},
        {"type": "events", "records": [{"type_id": 4096, "uuid": "ev-1", "file": {"name": "a.exe"}},
                                       {"type_id": 1234, "uuid": "odd"}]}]}}""".replace("\n", "");

  private static List<Map<String, Object>> run(Path config, String... lines) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The trailing newline ends the last line as well.
    byte[] in = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    // Run synchronously on the test thread; the output is read only after run returns.
    new Application(config).run(new ByteArrayInputStream(in), new PrintStream(out, true, StandardCharsets.UTF_8));
    List<Map<String, Object>> result = new ArrayList<>();
    for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
      result.add(Json.parse(line));
    }
    return result;
  }

  /**
   * A missing part gives a NullPointerException, so every line read here must have both meta and
   * data.
   */
  private static Object at(Map<String, Object> line, String part, String key) {
    return ((Map<?, ?>) line.get(part)).get(key);
  }

  @Test
  void answersBatchesAndTranslatesEachRecord() throws Exception {
    // Six inputs, one per reply case: the full batch, an older agent version, an auth_check
    // notification, no notifications, version 2, and data that is not an object.
    List<Map<String, Object>> out = run(Path.of("etc/atp_col_dx.json"), BATCH,
        "{\"meta\": {\"user-agent\": \"Agent/3.2\"}, \"data\": {\"version\": 1, \"notifications\": [{\"type\": \"events\", "
            + "\"records\": [{\"type_id\": 4117}]}]}}",
        "{\"meta\": {\"user-agent\": \"Agent/4.1\"}, \"data\": {\"version\": 1, \"notifications\": [{\"type\": \"auth_check\"}]}}",
        "{\"meta\": {}, \"data\": {\"version\": 1}}",
        "{\"meta\": {}, \"data\": {\"version\": 2, \"notifications\": []}}",
        "{\"meta\": {}, \"data\": \"not json\"}");

    // Replies carry the request headers and a status; events carry only product_ver.
    List<Map<String, Object>> replyLines = out.stream().filter(l -> at(l, "meta", "status") != null)
        .collect(Collectors.toList());
    List<String> replies = replyLines.stream()
        .map(l -> at(l, "meta", "status") + " " + at(l, "data", "message")).collect(Collectors.toList());
    // The first batch reports 3 events, so the unknown record is counted here even though no event
    // is output for it.
    assertEquals(List.of("200 Processed 3 event(s)", "200 Processed 1 event(s)", "200 auth_check", "200 No notifications",
        "412 Unexpected message version - expected 1 but got 2"), replies.subList(0, 5));
    assertTrue(replies.get(5).startsWith("400 Unable to decode message. "));
    // The reply_to of the request comes back on its reply.
    assertEquals("r1", at(replyLines.get(0), "meta", "reply_to"));

    // toMap throws on a repeated key, so every expected event must have its own type_id.
    Map<Object, Map<String, Object>> events = out.stream().filter(l -> at(l, "meta", "status") == null)
        .map(l -> Message.<Map<String, Object>>cast(l.get("data")))
        .collect(Collectors.toMap(e -> e.get("type_id"), e -> e));
    assertEquals(3, events.size()); // the unknown record 1234 is dropped

    // The incident translates to 8075, type_id 4096 to 5 and the second line's 4117 to 8031;
    // product_ver is the version in the user-agent of the line the record arrived in.
    Map<String, Object> incident = events.get(8075);
    assertEquals("Bad thing", incident.get("message"));
    assertEquals("4.1", incident.get("product_ver"));
    assertEquals("Symantec Endpoint Detection and Response", incident.get("product_name"));
    assertEquals("A50EE697-3B5A-474A-9F93-1E2D1AFF2AB2", incident.get("product_uid"));
    // orig_data holds the raw record as a JSON string, with the type of its notification added.
    Map<String, Object> orig = Json.parse((String) incident.get("orig_data"));
    assertEquals(Map.of("uuid", "inc-1", "summary", "Bad thing", "priority_level", 3, "type", "incidents_created"), orig);

    assertEquals("Reputation request for a.exe", events.get(5).get("message"));
    assertEquals("ev-1", events.get(5).get("ref_uid"));
    Map<String, Object> atp = events.get(8031);
    assertEquals("3.2", atp.get("product_ver"));
    assertEquals("Symantec Advanced Threat Protection", atp.get("product_name"));
  }

  @Test
  void acceptAllEventsPassesUnknownRecordsThrough(@TempDir Path dir) throws Exception {
    Path config = dir.resolve("atp_col_dx.json");
    // Switches the flag by plain text replacement, so the file must contain exactly this spacing;
    // if it does not, the copy is unchanged and the count check fails.
    Files.writeString(config, Files.readString(Path.of("etc/atp_col_dx.json"))
        .replace("\"accept_all_events\": false", "\"accept_all_events\": true"));

    List<Map<String, Object>> out = run(config, BATCH);

    // As received: only the type that the collector supplies from its notification is added.
    Map<String, Object> odd = Map.of("type_id", 1234, "uuid", "odd", "type", "events");
    assertTrue(out.stream().anyMatch(l -> odd.equals(l.get("data")) && "4.1".equals(at(l, "meta", "product_ver"))));
    // One reply and all three records, the unknown one included.
    assertEquals(4, out.size());
  }
}
