/*
 * Checks Translator.translate one record at a time: each test parses a JSON literal with
 * JsonParser, translates it and asserts on the resulting map, including keys that must be renamed,
 * nested or removed. Incident notifications are chosen by a string type, the other families by a
 * numeric type_id. Records whose type the translator does not handle, or whose type_id is not a
 * number, give null instead of a map.
 */
package com.lanretro.dx.atp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The translator rules, one record (or a few) per event family that Translator handles. */
class TranslatorTest {

  /**
   * Text blocks hold JSON, so a doubled backslash in the Java source is an escaped backslash in
   * the JSON and a single one in the parsed string.
   */
  private static Map<String, Object> tr(String json) throws Exception {
    return Translator.translate(JsonParser.to(json));
  }

  /**
   * Walks nested maps key by key; a missing key halfway gives null, and the next step throws
   * NullPointerException.
   */
  private static Object in(Map<String, Object> map, String... path) {
    Object o = map;
    for (String key : path) {
      o = ((Map<?, ?>) o).get(key);
    }
    return o;
  }

  @Test
  void incidentEvents() throws Exception {
    Map<String, Object> created = tr("""
        {"type": "incidents_created", "uuid": "inc-1", "atp_incident_id": 77, "summary": "Bad thing",
         "recommended_action": "Isolate", "priority_level": 3, "atp_rule_id": 9, "updated": 1,
         "time": "2021-03-04T05:06:07.890Z", "log_name": "epmp_incident", "ref_uid": "r-1"}""");
    assertEquals(8075, created.get("type_id"));
    assertEquals(4, created.get("id"));
    assertEquals(1, created.get("category_id"));
    assertEquals("Bad thing", created.get("message"));
    assertEquals("Isolate", created.get("remediation"));
    // priority_level 3 gives priority_id 4 and severity_id 5; the update below takes level 2 to
    // priority 2 and severity 4.
    assertEquals(4, created.get("priority_id"));
    assertEquals(5, created.get("severity_id"));
    assertEquals("inc-1", created.get("incident_uid"));
    // The numeric atp_incident_id comes back as the string "77".
    assertEquals("77", created.get("ref_incident_uid"));
    // The ISO-8601 UTC time becomes epoch milliseconds as a long; the same conversion applies to
    // the modified and first_seen fields below.
    assertEquals(1614834367890L, created.get("time"));
    assertEquals("epmp_incident", created.get("ref_log_name"));
    assertEquals("r-1", created.get("ref_orig_uid"));
    // uuid has moved to incident_uid and ref_uid to ref_orig_uid; the source-only fields are
    // dropped.
    assertFalse(created.containsKey("atp_rule_id") || created.containsKey("updated") || created.containsKey("uuid")
        || created.containsKey("ref_uid"));

    Map<String, Object> closed = tr("""
        {"type": "incidents_updated", "rest_op": "replace", "state": 4, "resolution": 2, "uuid": "inc-1"}""");
    // A replace with state 4 is treated as a close: type 8077, id 2, state_id 5 and severity 1,
    // with the raw state and rest_op removed.
    assertEquals(8077, closed.get("type_id"));
    assertEquals(2, closed.get("id"));
    assertEquals(5, closed.get("state_id"));
    assertEquals(1, closed.get("severity_id"));
    assertFalse(closed.containsKey("state") || closed.containsKey("rest_op"));

    // An update that is not a close keeps the state and sets the priority; priority 2 is Major.
    Map<String, Object> updated = tr("""
        {"type": "incidents_updated", "rest_op": "replace", "state": 2, "priority_level": 2, "summary": "S"}""");
    assertEquals(8076, updated.get("type_id"));
    assertEquals(2, updated.get("priority_id"));
    assertEquals(4, updated.get("severity_id"));
    assertEquals("S", updated.get("message"));

    Map<String, Object> comment = tr("""
        {"type": "incidents_updated", "rest_op": "add_comment", "comment": "looked at it",
         "incident_responder_name": "bob", "user_id": 5, "uuid": "inc-2"}""");
    // An add_comment update takes the comment as its message and the operation name as
    // status_detail; the responder name becomes user_name and user_id is dropped.
    assertEquals(8076, comment.get("type_id"));
    assertEquals("looked at it", comment.get("message"));
    assertEquals("add_comment", comment.get("status_detail"));
    assertEquals("bob", comment.get("user_name"));
    assertEquals("inc-2", comment.get("incident_uid"));
    assertFalse(comment.containsKey("user_id"));

    // The association keeps only the listed fields; event_uuid becomes ref_uid.
    Map<String, Object> assoc = tr("""
        {"type": "incidentevents_created", "incident": "inc-1", "event_uuid": "ev-9", "event_desc": "linked",
         "device_name": "host1", "uuid": "x", "file": {"name": "a.exe"}}""");
    assertEquals(8078, assoc.get("type_id"));
    assertEquals("linked", assoc.get("message"));
    assertEquals("inc-1", assoc.get("incident_uid"));
    assertEquals("ev-9", assoc.get("ref_uid"));
    assertEquals("host1", assoc.get("device_name"));
    assertFalse(assoc.containsKey("file") || assoc.containsKey("type"));
  }

  @Test
  void incidentPriorityFallbacks() throws Exception {
    // Without priority_level, both ids default to 1.
    Map<String, Object> missing = tr("{\"type\": \"incidents_created\"}");
    assertEquals(1, missing.get("priority_id"));
    assertEquals(1, missing.get("severity_id"));

    // A non-numeric level is kept as given and sets no priority_id, while severity still defaults
    // to 1.
    Map<String, Object> invalid = tr("{\"type\": \"incidents_created\", \"priority_level\": \"high\"}");
    assertEquals("high", invalid.get("priority_level"));
    assertFalse(invalid.containsKey("priority_id"));
    assertEquals(1, invalid.get("severity_id"));
  }

  @Test
  void systemActivityEvents() throws Exception {
    // The actor is built from event_actor: family_id goes under file.content_type,
    // signature_level_id moves into file, and session.admin becomes is_admin.
    Map<String, Object> process = tr("""
        {"type_id": 8001, "operation": 1, "user_sid": "S-1", "enriched_data": {"category_name": "Process Launch"},
         "event_actor": {"file": {"name": "cmd.exe", "family_id": 3}, "signature_level_id": 2,
                         "session": {"admin": true}},
         "process": {"file": {"path": "c:\\\\tmp\\\\x.exe", "modified": "2021-03-04T05:06:07.890Z"}}}""");
    // The message is the actor file name, "launched" and the process file path.
    assertEquals("cmd.exe launched c:\\tmp\\x.exe", process.get("message"));
    assertEquals(1, process.get("id"));
    assertEquals(5, process.get("category_id"));
    assertEquals("Process Launch", process.get("status_detail"));
    assertEquals(3, in(process, "actor", "file", "content_type", "family_id"));
    assertEquals(2, in(process, "actor", "file", "signature_level_id"));
    assertEquals(true, in(process, "actor", "session", "is_admin"));
    assertEquals(1614834367890L, in(process, "process", "file", "modified"));
    assertFalse(process.containsKey("event_actor") || process.containsKey("user_sid") || process.containsKey("operation"));

    Map<String, Object> session = tr("""
        {"type_id": 8000, "operation": 2, "session": {"user": {"name": "alice"}}}""");
    // Operation 2 on this record gives "<user name> logged off", and the name is also copied to
    // user_name.
    assertEquals("alice logged off", session.get("message"));
    assertEquals("alice", session.get("user_name"));

    Map<String, Object> module = tr("""
        {"type_id": 8002, "operation": 1, "event_actor": {"file": {"name": "a.exe"}}, "file": {"path": "m.dll"}}""");
    assertEquals("a.exe loaded m.dll", module.get("message"));
    assertEquals("m.dll", in(module, "module", "path"));
    assertFalse(module.containsKey("file"));

    Map<String, Object> regValue = tr("""
        {"type_id": 8006, "operation": 2, "reg_value": {"path": "HKLM\\\\Run", "data": "x.exe"}}""");
    // With no event_actor the actor name is empty, hence the leading space in the message.
    assertEquals(" set registry value HKLM\\Run: x.exe", regValue.get("message"));

    Map<String, Object> network = tr("""
        {"type_id": 8007, "operation": 1, "event_actor": {"file": {"name": "a.exe"}},
         "device_name": "host1", "target_ip": "127.0.0.1", "target_port": [443], "source_port": 5000,
         "data_source_url": "https://localhost/p?q=1", "external_ip": "x"}""");
    // Only list-valued ports are used: target_port [443] appears in the message, while the scalar
    // source_port is not copied.
    assertEquals("a.exe connected to 127.0.0.1:443", network.get("message"));
    Map<String, Object> connection = Message.cast(network.get("connection"));
    assertEquals("host1", connection.get("src_name"));
    // data_source_url is split into host and query under connection.url.
    assertEquals("localhost", in(connection, "url", "host"));
    assertEquals("q=1", in(connection, "url", "query"));
    assertFalse(connection.containsKey("src_port")); // a scalar port is not taken
    assertFalse(network.containsKey("target_ip") || network.containsKey("external_ip"));

    Map<String, Object> monitored = tr("""
        {"type_id": 8015, "operation": 1, "event_actor": {"file": {"name": "a.exe"}}, "monitor_data": "d",
         "monitor_source": "s", "ref_event_name": "Firewall Config Changed"}""");
    // Monitored records take id 4, move monitor_data and monitor_source to data and source, and
    // end the message with ref_event_name.
    assertEquals(4, monitored.get("id"));
    assertEquals("d", monitored.get("data"));
    assertEquals("s", monitored.get("source"));
    assertEquals("a.exe logged Firewall Config Changed", monitored.get("message"));

    Map<String, Object> amsi = tr("""
        {"type_id": 8018, "event_actor": {"app_name": "PowerShell_C:\\\\x", "file": {"name": "powershell.exe"}},
         "amsi_data": "d", "attacks": [{"technique_name": "T1 name"}, {"technique_name": "T2 name"}]}""");
    // The technique names of attacks, joined with ", ", form the message; app_name is removed from
    // the actor.
    assertEquals("PowerShell activity: T1 name, T2 name", amsi.get("message"));
    assertEquals("d", amsi.get("data"));
    assertFalse(((Map<?, ?>) amsi.get("actor")).containsKey("app_name"));

    Map<String, Object> analysed = tr("""
        {"type_id": 8018, "event_actor": {"app_name": "powershell_1"}, "analysis": "{\\"activities\\": [\\"Download\\"]}"}""");
    assertEquals("PowerShell activity: Download", analysed.get("message"));

    // 8008 lies in the range but has no translation.
    assertNull(tr("{\"type_id\": 8008, \"operation\": 1}"));
  }

  @Test
  void reputationLookup() throws Exception {
    // A scheme-less data_source_url gains http as its scheme and is split into parts; the referer
    // is kept whole as url.referrer, and the parent_* fields nest under parent.file.
    Map<String, Object> ev = tr("""
        {"type_id": 4096, "uuid": "u-1", "sep_installed": true, "data_source_ip": "127.0.0.1", "data_direction": 1,
         "file": {"name": "a.exe", "reputation_band": 6, "file_age": 1, "prevalence_band": 2, "prevalence": 10,
                  "targeted_attack": false, "first_seen": "2021-03-04T05:06:07.890Z"},
         "data_source_url": "localhost/dl/a.exe?x=1", "data_source_url_referer": "http://localhost/ref",
         "parent_file_name": "p.exe", "parent_file_sha2": "abc", "parent_installer_url": "http://localhost/inst"}""");
    assertEquals(5, ev.get("type_id"));
    assertEquals(3, ev.get("category_id"));
    assertEquals(4, ev.get("id"));
    assertEquals(1, ev.get("severity_id"));
    assertEquals("Reputation request for a.exe", ev.get("message"));
    assertEquals("u-1", ev.get("ref_uid"));
    Map<String, Object> file = Message.cast(ev.get("file"));
    // reputation_band 6 gives rep_score_band 1, and file_age 1 gives rep_discovered_band 366; in
    // the suspicious-file case file_age 4 gives 5, so the band differs from the age itself.
    assertEquals(1, file.get("rep_score_band"));
    assertEquals(366, file.get("rep_discovered_band"));
    assertEquals(2, file.get("rep_prevalence_band"));
    assertEquals(10, file.get("rep_prevalence"));
    assertEquals(1614834367890L, file.get("rep_discovered_date"));
    assertEquals("http", in(file, "url", "scheme"));
    assertEquals("/dl/a.exe", in(file, "url", "path"));
    assertEquals("http://localhost/ref", in(file, "url", "referrer"));
    assertFalse(file.containsKey("targeted_attack") || file.containsKey("first_seen") || file.containsKey("file_age"));
    assertEquals("p.exe", in(ev, "parent", "file", "name"));
    assertEquals("abc", in(ev, "parent", "file", "sha2"));
    assertEquals("/inst", in(ev, "parent", "file", "url", "path"));
    assertFalse(ev.containsKey("sep_installed") || ev.containsKey("data_source_ip") || ev.containsKey("data_direction")
        || ev.containsKey("uuid") || ev.containsKey("parent_file_name"));
  }

  @Test
  void securityEvents() throws Exception {
    // The connection map gathers the host, direction and addresses, takes the first element of
    // each port list, and turns the protocol string "6" into the number 6.
    Map<String, Object> ips = tr("""
        {"type_id": 4098, "operation": 14, "host_name": "host1", "data_direction": 2, "source_ip": "127.0.0.1",
         "target_ip": "127.0.0.2", "source_port": [5000], "target_port": [80], "intrusion": {"protocol_id": "6"},
         "signature_id": "123", "signature_name": "Sig", "categories": ["Worm", "foo", "worm"],
         "scan": {"signatures_version": "v1"}, "file": {"name": "a.exe"},
         "data_source_url_referer": "http://localhost/r", "infected": true, "session": {"user": {"name": "carol"}}}""");
    assertEquals(8040, ips.get("type_id"));
    assertEquals(14, ips.get("id"));
    assertEquals(1, ips.get("category_id"));
    assertEquals(2, ips.get("severity_id"));
    assertEquals("carol", ips.get("user_name"));
    assertEquals(Map.of("src_name", "host1", "direction_id", 2, "src_ip", "127.0.0.1", "dst_ip", "127.0.0.2",
        "src_port", 5000, "dst_port", 80, "protocol_id", 6), ips.get("connection"));
    // The signature_id string "123" becomes the number 123.
    assertEquals(123, in(ips, "threat", "id"));
    assertEquals("Sig", in(ips, "threat", "name"));
    // The categories Worm, foo and worm yield exactly [0, 71], so the two spellings of worm count
    // only once.
    assertEquals(List.of(0, 71), in(ips, "threat", "classification_ids"));
    assertEquals("v1", ips.get("content_ver"));
    // The referer URL is parsed into actor.file.url, and the top-level file and the flags are
    // removed.
    assertEquals("localhost", in(ips, "actor", "file", "url", "host"));
    assertFalse(ips.containsKey("file") || ips.containsKey("infected") || ips.containsKey("categories"));
    // without categories the event is still translated, with no classification
    Map<String, Object> bare = tr("{\"type_id\": 4098, \"signature_name\": \"Sig\"}");
    assertEquals(Map.of("name", "Sig"), bare.get("threat"));

    Map<String, Object> suspicious = tr("""
        {"type_id": 4099, "file": {"name": "s.exe", "file_health": 1, "reputation_band": 1, "file_age": 4}}""");
    // file_health is dropped; reputation_band 1 gives rep_score_band 9 and file_age 4 gives
    // rep_discovered_band 5.
    assertEquals(8031, suspicious.get("type_id"));
    assertEquals(1, suspicious.get("severity_id"));
    assertEquals("Suspicious file s.exe detected", suspicious.get("message"));
    assertEquals(Map.of("name", "s.exe", "rep_score_band", 9, "rep_discovered_band", 5), suspicious.get("file"));

    Map<String, Object> sonar = tr("""
        {"type_id": 4100, "file": {"name": "bad.exe"},
         "bash": {"disposition": "3 - bad", "virus_id": 5, "virus_name": "SONAR.Heur", "signature_version": "s1"}}""");
    // The bash virus fields become the threat's id and name, signature_version becomes
    // content_ver, and the file moves under actor.
    assertEquals(8027, sonar.get("type_id"));
    assertEquals(2, sonar.get("severity_id"));
    assertEquals("SONAR reported malicious file bad.exe with heuristic signature SONAR.Heur", sonar.get("message"));
    assertEquals(Map.of("id", 5, "name", "SONAR.Heur"), sonar.get("threat"));
    assertEquals("s1", sonar.get("content_ver"));
    assertEquals("bad.exe", in(sonar, "actor", "file", "name"));
    assertFalse(sonar.containsKey("file") || sonar.containsKey("bash"));

    Map<String, Object> sonarUrl = tr("""
        {"type_id": 4100, "file": {"sha2": "abc"}, "data_source_url_domain": "evil.localhost", "bash": {}}""");
    // Without a file name the message uses the sha2 and the URL domain; with neither file nor bash
    // it is a fixed text.
    assertEquals("SONAR reported that abc contacted malicious URL evil.localhost", sonarUrl.get("message"));
    assertEquals("SONAR Report Data", tr("{\"type_id\": 4100}").get("message"));

    // Malware wins over the rest of the AV categories; only the process command line stays as actor.
    Map<String, Object> av = tr("""
        {"type_id": 4102, "scan": {"signatures_version": "v2"}, "threat": {"name": "W32", "detection_engine": 1},
         "av": {"threat_categories": "15, 3, 0"}, "process": {"cmd_line": "x.exe -y", "pid": 4},
         "event_actor": {"file": {"name": "old.exe"}}}""");
    assertEquals(8031, av.get("type_id"));
    assertEquals(2, av.get("severity_id"));
    assertEquals("v2", av.get("content_ver"));
    assertEquals(Map.of("name", "W32", "type_id", 1), av.get("threat"));
    assertEquals(Map.of("cmd_line", "x.exe -y"), av.get("actor"));
    // The same categories without 0, and with no detection_engine, give threat type_id 5.
    assertEquals(5, in(tr("{\"type_id\": 4102, \"threat\": {}, \"av\": {\"threat_categories\": \"15, 3\"}}"),
        "threat", "type_id"));

    assertEquals(8050, tr("{\"type_id\": 4112}").get("type_id"));
    // 4117 gets type 8031 and id 14 even with no other fields.
    Map<String, Object> sandbox = tr("{\"type_id\": 4117}");
    assertEquals(8031, sandbox.get("type_id"));
    assertEquals(14, sandbox.get("id"));

    // threat.risk becomes risk_id, and category_id becomes a one-element Object array rather than
    // the List used for the 4098 record.
    Map<String, Object> avDetection = tr("{\"type_id\": 4353, \"threat\": {\"risk\": 3, \"category_id\": 2}}");
    assertEquals(8050, avDetection.get("type_id"));
    assertEquals(3, in(avDetection, "threat", "risk_id"));
    assertArrayEquals(new Object[]{2}, (Object[]) in(avDetection, "threat", "classification_ids"));
    // A missing risk gives risk_id -1.
    assertEquals(-1, in(tr("{\"type_id\": 4353, \"threat\": {}}"), "threat", "risk_id"));
  }

  @Test
  void unknownOrBrokenRecordsGiveNull() throws Exception {
    // An unknown type_id, an unknown string type and a type_id given as a string each give null.
    assertNull(tr("{\"type_id\": 1234, \"uuid\": \"u\"}"));
    assertNull(tr("{\"type\": \"something_else\"}"));
    assertNull(tr("{\"type_id\": \"4096\"}"));
  }
}
