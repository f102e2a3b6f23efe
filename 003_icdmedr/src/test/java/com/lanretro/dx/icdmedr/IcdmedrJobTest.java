/*
 * Runs an end-to-end collection. An HTTP incident API from stubs/IncidentApiStub.java is started
 * as a child JVM serving the records in data.json, then the collector Application is started with
 * the shipped config pointed at it. The collector's JSON output lines are read and checked. A
 * daemon thread pumps each child's standard output into a blocking queue, so tests can wait with
 * timeouts. The stub has to start first, since the port it prints goes into the collector's host
 * setting. Every child is tracked and destroyed after each test, and checkpoint files in the
 * collector's home let a second run resume where the first stopped.
 */
package com.lanretro.dx.icdmedr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs bin/icdmedr_col_dx's runner with a copy of etc/icdmedr_col_dx.json against the stand-in
 * stubs/IncidentApiStub.java, both as child processes.
 */
class IcdmedrJobTest {

    /**
     * Child JVMs reuse the test's own java binary and class path, so they load the same compiled
     * classes.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CLASS_PATH = System.getProperty("java.class.path");
    /**
     * Z in this pattern prints the offset as +HHMM with no colon, which is how the incidents'
     * created and modified dates are written.
     */
    private static final DateTimeFormatter NUMERIC_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    @TempDir
    Path dir;
    /**
     * Every started child in start order; index 0 is the API server, which the second test relies
     * on when it shuts that server down.
     */
    private final List<Process> processes = new ArrayList<>();
    private Map<String, Object> data;
    private BlockingQueue<String> stubLines;
    private int port;

    private static String ago(long seconds) {
        return Instant.now().minusSeconds(seconds).toString();
    }

    /**
     * Builds a map from alternating key and value arguments, so they must come in pairs; keys must
     * be strings.
     */
    private static Map<String, Object> record(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String numericOffset(long secondsAgo) {
        return ZonedDateTime.now().minusSeconds(secondsAgo).format(NUMERIC_OFFSET);
    }

    @BeforeEach
    void startStub() throws Exception {
        // i-0 was modified 20000 s ago, before the collector's start_date four hours (14400 s)
        // back, so it is expected never to appear; the other records fall inside the window. The
        // incidents list is mutable so the resume test can append to it.
        data = new HashMap<>(Map.of("client_id", "icd-client", "client_secret", "icd-secret",
                "incidents", new ArrayList<>(List.of(
                        record("uuid", "i-1", "type_id", 8075, "created", numericOffset(7200), "modified", numericOffset(3600)),
                        record("uuid", "i-2", "type_id", 8076, "created", numericOffset(7000), "modified", numericOffset(1800)),
                        record("uuid", "i-3", "type_id", 8077, "created", numericOffset(6000), "modified", numericOffset(900)),
                        record("uuid", "i-0", "type_id", 8075, "created", numericOffset(9000), "modified", numericOffset(20000)))),
                "incident_associate", List.of(record("uuid", "a-1", "type_id", 8031, "ref_uid", "i-1", "time", ago(3500))),
                "events", List.of(
                        record("uuid", "e-1", "type_id", 8001, "ref_uid", "p-9", "log_name", "epmp", "time", ago(1200)),
                        record("uuid", "e-2", "type_id", 8004, "time", ago(600)))));
        writeData();
        // Port 0 leaves the choice of port to the server, which reports it on its first line; the
        // ks directory is where the collector's trust store is later read from.
        stubLines = start(List.of(JAVA, "-cp", CLASS_PATH, Paths.get("..", "stubs", "IncidentApiStub.java").toString(),
                "0", dir.resolve("data.json").toString(), dir.resolve("ks").toString()), null);
        // Waits up to 60 s for that first line and fails with whatever arrived, or null, if it is
        // not the listening notice.
        String first = stubLines.poll(60, TimeUnit.SECONDS);
        assertTrue(first != null && first.startsWith("listening on "), String.valueOf(first));
        port = Integer.parseInt(first.substring("listening on ".length()));
    }

    @AfterEach
    void stop() {
        // Reader threads are daemons, so only the child processes need ending here.
        processes.forEach(Process::destroy);
    }

    private void writeData() throws IOException {
        Files.writeString(dir.resolve("data.json"), Json.toString(data));
    }

    /** Starts a process; its standard output lines arrive in the returned queue. */
    private BlockingQueue<String> start(List<String> command, Path stderr) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        // The server's errors go to the test console, while the collector's go to a file the tests
        // search. Redirect.to truncates the file, so it only holds the latest collector run.
        builder.redirectError(stderr == null ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.to(stderr.toFile()));
        Process process = builder.start();
        processes.add(process);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Starts the collector with the shipped config, some sensor settings changed. */
    private BlockingQueue<String> collector(Map<String, Object> changes) throws IOException {
        // Relative paths here and to ../stubs assume the working directory is the module folder.
        Map<String, Object> config = Json.parse(Files.readString(Paths.get("etc", "icdmedr_col_dx.json")));
        @SuppressWarnings("unchecked")
        Map<String, Object> sensor = ((List<Map<String, Object>>) config.get("modules")).get(0);
        // These overrides go in before the caller's changes, so a test can replace any of them,
        // start_date included.
        sensor.putAll(Map.of("home", dir.resolve("home").toString(), "host", "localhost:" + port,
                "start_date", ago(4 * 3600), "idle_interval", 1000, "read_interval", 100, "retry_interval", 100));
        sensor.putAll(changes);
        Files.createDirectories(dir.resolve("home"));
        Path file = dir.resolve("icdmedr_col_dx.json");
        Files.writeString(file, Json.toString(config));
        // The trust store in the ks directory lets the collector's TLS client accept the server's
        // certificate.
        return start(List.of(JAVA, "-Djavax.net.ssl.trustStore=" + dir.resolve("ks/trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", CLASS_PATH,
                "com.lanretro.lib.app.Application", "-c", file.toString()), dir.resolve("stderr.txt"));
    }

    /**
     * Reads exactly count lines, each with up to 30 s to arrive, and keys the data by uuid or, for
     * events, by ref_uid. A repeated id fails the test, so duplicate publishing is caught.
     */
    private static Map<String, Map<String, Object>> take(BlockingQueue<String> lines, int count) throws Exception {
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String line = lines.poll(30, TimeUnit.SECONDS);
            assertTrue(line != null, "only " + byId.keySet() + " came out");
            Map<String, Object> out = Json.parse(line);
            Map<String, Object> record = dataOf(out);
            Object id = record.containsKey("uuid") ? record.get("uuid") : record.get("ref_uid");
            assertNull(byId.put((String) id, record), "repeated " + id);
        }
        return byId;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dataOf(Map<String, Object> line) {
        return (Map<String, Object>) line.get("data");
    }

    @Test
    void collectsEveryFeedPageByPageAndResumesFromTheCheckpoints() throws Exception {
        BlockingQueue<String> out = collector(Map.of());
        Process first = processes.get(processes.size() - 1);
        // Six records come out: i-1 to i-3, a-1, e-1 and e-2, without i-0.
        Map<String, Map<String, Object>> got = take(out, 6);
        assertEquals(List.of("a-1", "e-1", "e-2", "i-1", "i-2", "i-3"), got.keySet().stream().sorted().toList());
        // The event's parent id and log name come out renamed, and dates come out as numbers
        // instead of strings.
        assertEquals("p-9", got.get("e-1").get("ref_orig_uid"));
        assertEquals("epmp", got.get("e-1").get("ref_log_name"));
        assertTrue(got.get("i-1").get("modified") instanceof Number);
        assertTrue(got.get("e-2").get("time") instanceof Number);
        // three incidents in pages of two
        assertTrue(stubLines.stream().anyMatch(l -> l.contains("incidents [") && l.contains("next 2 limit 2: 1 of 3")),
                String.join("\n", stubLines));
        // The pause, longer than the 1000 ms idle interval, leaves time for checkpoints to be
        // written before the collector is destroyed.
        Thread.sleep(1500);
        first.destroy();
        first.waitFor(60, TimeUnit.SECONDS);

        Path home = dir.resolve("home");
        // Each of the three feeds has a checkpoint file with next back at 0.
        assertEquals(Map.of("data_feed", 2), Json.parse(Files.readString(home.resolve("data_feed.json"))));
        for (String feed : List.of("incidents", "aincidents", "events")) {
            Map<String, Object> cursor = Json.parse(Files.readString(home.resolve(feed + "_checkpoint.json")));
            assertEquals(0, cursor.get("next"));
            // the window has moved past the configured start_date
            assertTrue(Instant.parse((String) cursor.get("startDate")).isAfter(Instant.now().minusSeconds(600)), feed);
        }

        @SuppressWarnings("unchecked")
        List<Object> incidents = (List<Object>) data.get("incidents");
        // i-4, modified now, lies after the saved windows, so the restarted collector publishes
        // only it; the 3 s poll then confirms nothing older is repeated.
        incidents.add(record("uuid", "i-4", "type_id", 8078, "modified", numericOffset(0)));
        writeData();
        BlockingQueue<String> again = collector(Map.of());
        assertEquals(List.of("i-4"), List.copyOf(take(again, 1).keySet()));
        assertNull(again.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void refusesAnOldStartDateAWrongSecretAndAnUnreachableServer() throws Exception {
        // A start_date 31 days back stops the collector at startup with a non-zero exit and the
        // same message Constants raises.
        collector(Map.of("start_date", ago(31L * 86400)));
        Process old = processes.get(processes.size() - 1);
        assertTrue(old.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, old.exitValue());
        assertTrue(Files.readString(dir.resolve("stderr.txt")).contains("cannot be older than 30 days"));

        collector(Map.of("client_secret", "wrong"));
        Process refused = processes.get(processes.size() - 1);
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS));
        // A wrong client secret ends the collector with exit code 2.
        assertEquals(2, refused.exitValue(), Files.readString(dir.resolve("stderr.txt")));

        // With the API server stopped the port is closed, and with max_retries 1 the collector
        // gives up and exits with code 1.
        processes.get(0).destroy();
        processes.get(0).waitFor(10, TimeUnit.SECONDS);
        collector(Map.of("max_retries", 1));
        Process unreachable = processes.get(processes.size() - 1);
        assertTrue(unreachable.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, unreachable.exitValue(), Files.readString(dir.resolve("stderr.txt")));
    }
}
