/*
 * Calls each translator directly on a sample item of its feed and checks chosen fields of the
 * result. It also checks what is left in the input map, because the translators remove what they
 * map and prune emptied parts. Expected values come from the files in etc/feeds, so changing a
 * sample line changes these tests.
 */
package com.lanretro.dx.sesc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Each translator on an item of its feed, from the sample data in etc/feeds. */
class EmailTranslatorsTest {

    /** The first item of the feed's file dated in 2024 (the samples start with an older one). */
    static Map<String, Object> item(String feed) throws IOException {
        // Returns the first line not containing the skipped text, parsed; a file with no such line
        // fails with the feed's name.
        for (String line : Files.readAllLines(Path.of("etc/feeds", feed + ".jsonl"))) {
            if (!line.contains("1672531200")) {
                return Json.parse(line);
            }
        }
        throw new IllegalStateException(feed);
    }

    /**
     * Nested lookup, one key per level, via Maps.getIn.
     */
    static Object at(Map<String, Object> map, String... path) {
        return Maps.getIn(map, path);
    }

    @Test
    void detectionGivesAnEventPerIncidentAndLeavesTheRest() throws IOException {
        Map<String, Object> data = item("all");
        // The one-argument form leaves the source null, so each event's feature_name comes from
        // its own incident.
        List<Maps.FMap<String, Object>> events = EmailDetection.translate(data);

        // Two incidents give two events: the first has a fileName (file detection, 8034), the
        // second a url (URL detection, 8036).
        assertEquals(2, events.size());
        Map<String, Object> file = events.get(0);
        Map<String, Object> url = events.get(1);
        assertEquals(List.of(8034, 12, 4, 1704070800000L, "Anti-Malware", "ref-1001"),
            List.of(file.get("type_id"), file.get("id"), file.get("severity_id"), file.get("device_time"),
                file.get("feature_name"), file.get("email_uid")));
        assertEquals("invoice.pdf.exe", at(file, "file", "name"));
        assertEquals(Map.of("name", "Trojan.Gen.2", "detection_method", "Signature"), file.get("threat"));
        assertEquals(List.of(8036, 1, 1, "Anti-Phishing", "login.sender.example"),
            List.of(url.get("type_id"), url.get("id"), url.get("severity_id"), url.get("feature_name"),
                at(url, "url", "host")));
        // One email map, built from emailInfo and pruned of empty values, is shared by both
        // events.
        assertEquals(Map.of("header_message_id", "<1001@sender.example>", "header_subject", "Invoice 42",
            "header_from", "billing@sender.example", "header_to", List.of("bob@corp.example"),
            "smtp_from", "bounce@sender.example", "smtp_to", List.of("bob@corp.example"),
            "smtp_hello", "mail.sender.example", "size", 48213, "sender_ip", "127.0.0.1", "direction_id", 1),
            file.get("email"));
        // Only fields no mapping consumed remain: a mailbox group and an incident reference.
        assertEquals(Map.of("emailInfo", Map.of("mailboxGroup", "finance"),
            "incidents", List.of(Map.of("incidentRef", "inc-7"))), data);
    }

    @Test
    void malwareAndSpamTagTheirSource() throws IOException {
        Map<String, Object> data = item("malware");
        Map<String, Object> event = EmailMalware.translate(data).get(0);
        assertEquals(List.of(8034, 1, "Anti-Malware"),
            List.of(event.get("type_id"), event.get("id"), event.get("feature_name")));
        // The malware item is fully consumed, so pruning leaves an empty map.
        assertEquals(Map.of(), data);

        data = item("spam");
        event = EmailSpam.translate(data).get(0);
        assertEquals(List.of(8035, 16, 1, "Anti-Spam"),
            List.of(event.get("type_id"), event.get("id"), event.get("severity_id"), event.get("feature_name")));
        // The spam incident keeps its score, which no mapping reads.
        assertEquals(Map.of("incidents", List.of(Map.of("score", 9))), data);
    }

    @Test
    void clickTimeIsAUrlActivityWithItsCategory() throws IOException {
        Map<String, Object> data = item("clicktime");
        Map<String, Object> event = EmailClickTime.translate(data);
        assertEquals(List.of(8013, 1, 1704074400000L, "bob@corp.example", "ref-1001", 18, "/reset", "u=bob"),
            List.of(event.get("type_id"), event.get("id"), event.get("device_time"), event.get("user_name"),
                event.get("email_uid"), at(event, "url", "category_id"), at(event, "url", "path"),
                at(event, "url", "query")));
        assertEquals(Map.of("clicktimeInfo", Map.of("browser", "Firefox")), data);

        // An unknown category name gives 0 and stays in the data.
        data = Json.parse("{'clicktimeInfo': {'url': 'http://x.example/', 'category': 'Odd', 'action': 'SENT'}}");
        // Action "SENT" is not a known action either, so dispositionId gives 0 and puts the action
        // back next to the category.
        event = EmailClickTime.translate(data);
        assertEquals(List.of(0, 0), List.of(event.get("id"), at(event, "url", "category_id")));
        // Only the url key was consumed from clicktimeInfo.
        assertEquals(Map.of("clicktimeInfo", Map.of("category", "Odd", "action", "SENT")), data);
    }

    @Test
    void isolationIsAnIsolatedUrlActivity() throws IOException {
        Map<String, Object> data = item("isolation");
        Map<String, Object> event = EmailIsolation.translate(data);
        // The port 8443 comes from the parsed url, and the location is built from the log's
        // country.
        assertEquals(List.of(8013, 5, "Email Threat Isolation", "page_view", "carol@corp.example", 8443, 56,
            Map.of("country", "Germany")),
            List.of(event.get("type_id"), event.get("id"), event.get("feature_name"), event.get("message"),
                event.get("user_name"), at(event, "url", "port"), at(event, "url", "category_id"),
                event.get("location")));
        assertEquals(Map.of("fireglass_log", Map.of("sessionId", "s-55")), data);
    }

    @Test
    void analyticsTakesTheEmailFromTheItemItself() throws IOException {
        Map<String, Object> data = item("ec_reports");
        Map<String, Object> event = EmailAnalytics.translate(data);
        // The email fields are read from the top level of the item, not from an emailInfo map.
        assertEquals(List.of(8039, 4, 1, "Email Threat Analytics", "Impersonation", "Urgent wire transfer", 1),
            List.of(event.get("type_id"), event.get("id"), event.get("severity_id"), event.get("feature_name"),
                at(event, "threat", "name"), at(event, "email", "header_subject"),
                at(event, "email", "direction_id")));
        assertEquals(Map.of("riskScore", 87), data);
    }

    @Test
    void deliveryCarriesStatusTlsAndAuthentication() throws IOException {
        Map<String, Object> data = item("delivery");
        Map<String, Object> event = EmailDelivery.translate(data);
        assertEquals(List.of(8019, 2, 1704085200000L, "250 2.0.0 OK queued", "TLSv1.3", "pass", 2, 10240),
            List.of(event.get("type_id"), event.get("id"), event.get("device_time"), event.get("status_detail"),
                at(event, "tls", "protocol"), at(event, "email_auth", "dmarc"),
                at(event, "email", "direction_id"), at(event, "email", "size")));
        // Delivery events carry no severity, since EmailDelivery sets none.
        assertNull(event.get("severity_id"));
        // The delivery host is not mapped, so it is left in the data.
        assertEquals(Map.of("deliveryHost", "mx.partner.example"), data);
    }
}
