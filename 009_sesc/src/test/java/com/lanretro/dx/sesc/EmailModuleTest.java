/*
 * End-to-end tests that run the collector in a separate JVM against a feed server started from
 * stubs/EmailFeedStub.java in another JVM. Before each test the sample feeds are copied to a
 * temporary directory, a free port is picked and the server is started. Each test then writes a
 * config with one module per feed and reads the collector's stdout lines as events. Those lines
 * are matched against the server's log of requests. One test instead drives the private
 * handleSuccess through reflection in this JVM to check interrupt handling.
 */
package com.lanretro.dx.sesc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector as bin/sesc_col_dx starts it (Application with a copy of etc/sesc_col_dx.json),
 * polling stubs/EmailFeedStub.java with the sample data of etc/feeds.
 */
class EmailModuleTest {

    /**
     * A fresh directory per test holds the feed copies, each module's home, the generated config
     * and the error log.
     */
    @TempDir
    Path dir;
    /**
     * Set by startStub and used in every module url of the generated config.
     */
    int port;
    Process stub;
    /**
     * The server's stdout lines, one per line printed; tests read them in order, so each line is
     * seen only once.
     */
    final BlockingQueue<String> stubLog = new LinkedBlockingQueue<>();
    /**
     * Every process from start, so stop can destroy all of them, including a restarted collector.
     */
    final List<Process> started = new ArrayList<>();

    @BeforeEach
    void startStub() throws IOException, InterruptedException {
        // Tests append to the copies, so the files under etc/feeds stay unchanged.
        Path feeds = Files.createDirectories(dir.resolve("feeds"));
        try (var files = Files.list(Path.of("etc/feeds"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, feeds.resolve(f.getFileName()));
            }
        }
        // Binding port 0 lets the system choose a free port; closing the socket leaves it free for
        // the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server is launched from its source file with the port, user "collector", password
        // "secret", the feeds directory and "2".
        stub = start(stubLog, null, "../stubs/EmailFeedStub.java", "" + port, "collector", "secret",
            feeds.toString(), "2");
        // The first printed line signals readiness; polling removes it, so later reads start with
        // the first request.
        assertNotNull(stubLog.poll(60, TimeUnit.SECONDS), "stand-in started");
    }

    @AfterEach
    void stop() {
        started.forEach(Process::destroy);
    }

    /**
     * Uses the same java executable and class path as this JVM. Standard error is inherited or
     * written to err, and a daemon thread copies stdout lines into out.
     */
    Process start(BlockingQueue<String> out, Path err, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
            ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectError(err == null ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.to(err.toFile()));
        Process p = pb.start();
        started.add(p);
        Thread reader = new Thread(() -> lines(p.getInputStream(), out));
        // A daemon thread cannot keep the test JVM alive while it blocks on a process that is
        // still running.
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    /**
     * Copies lines until end of stream or an IOException, either of which ends the thread.
     */
    static void lines(InputStream in, BlockingQueue<String> out) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.add(line);
            }
        } catch (IOException e) {
            // the process ended
        }
    }

    /** A copy of etc/sesc_col_dx.json with one EmailModule per feed, each given the settings. */
    Path config(Map<String, Object> settings, String... feeds) throws IOException {
        // The first module of the real config is taken as a template. Each feed's copy is inserted
        // at index 0, so the generated modules come first, in reverse feed order.
        Map<String, Object> app = Json.parse(Files.readString(Path.of("etc/sesc_col_dx.json")));
        List<Map<String, Object>> modules = Message.cast(app.get("modules"));
        Map<String, Object> email = modules.remove(0);
        for (String feed : feeds) {
            Map<String, Object> m = new HashMap<>(email);
            Path home = Files.createDirectories(dir.resolve("home-" + feed));
            // Each module gets its own name, home directory and data_feed, plus a url whose path
            // is the feed name.
            m.putAll(Map.of("name", feed, "home", home.toString(), "data_feed", feed,
                "url", "http://localhost:" + port + "/" + feed, "idle_interval", 500, "read_interval", 0));
            // Applied last, so test settings override both the template and the per-feed values.
            m.putAll(settings);
            modules.add(0, m);
        }
        Path config = dir.resolve("sesc_col_dx.json");
        Files.writeString(config, Json.toString(app));
        return config;
    }

    Process collector(Path config, BlockingQueue<String> out, Path err) throws IOException {
        return start(out, err, "com.lanretro.lib.app.Application", "-c", config.toString());
    }

    /**
     * Takes exactly n lines, waiting up to 30 seconds for each; a timeout fails with the index of
     * the missing event.
     */
    static List<Map<String, Object>> events(BlockingQueue<String> out, int n) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        while (events.size() < n) {
            String line = out.poll(30, TimeUnit.SECONDS);
            assertNotNull(line, "event " + events.size() + " of " + n);
            events.add(Message.cast(Json.<Map<String, Object>>parse(line).get("data")));
        }
        return events;
    }

    /** The stand-in's log up to the first line that contains the text. */
    List<String> stubLogUntil(String text) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // A 30-second silence ends the loop, and the error then lists every line seen.
        for (String line; (line = stubLog.poll(30, TimeUnit.SECONDS)) != null; ) {
            lines.add(line);
            if (line.contains(text)) {
                return lines;
            }
        }
        throw new AssertionError("no " + text + " in " + lines);
    }

    @Test
    void resetThenPagesThenNothingNewThenResumesAfterRestart() throws Exception {
        Path config = config(Map.of(), "all");
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        Process collector = collector(config, out, null);

        // With one module for "all", the sample file gives five events.
        List<Map<String, Object>> events = events(out, 5);
        assertEquals(List.of(8034, 8036, 8013, 8013, 8039),
            events.stream().map(e -> e.get("type_id")).toList());
        // The log shows a reset request, then cookie positions 1→3 (206, more to fetch) and 3→5,
        // then a 204 once nothing is new: four lines in all.
        List<String> log = stubLogUntil("-> 204");
        assertTrue(log.get(0).matches("GET /all\\?reset=2024-01-01T00:00:00Z -> 200 set position=1.*"), log.get(0));
        assertTrue(log.get(1).matches("GET /all cookie position=1 -> 206 set position=3.*"), log.get(1));
        assertTrue(log.get(2).matches("GET /all cookie position=3 -> 200 set position=5.*"), log.get(2));
        assertEquals(4, log.size());
        // The position is saved in the module home, which the restart below depends on.
        assertTrue(Files.exists(dir.resolve("home-all/.cookies")));
        // After the 204 no further event arrives within a second.
        assertNull(out.poll(1, TimeUnit.SECONDS));

        collector.destroy();
        collector.waitFor();
        // The collector is fully stopped before one click-time item is appended to the copied
        // feed.
        Files.writeString(dir.resolve("feeds/all.jsonl"), "{\"xMsgRef\": \"ref-1008\", \"clicktimeInfo\": "
            + "{\"url\": \"http://x.example/\", \"action\": \"ALLOWED\", \"timestamp\": 1704096000}}\n",
            StandardOpenOption.APPEND);
        // The same config and output queue are reused, so the new collector must resume from the
        // saved position 5 rather than reset, and emit only the new item.
        collector(config, out, null);
        assertEquals("ref-1008", events(out, 1).get(0).get("email_uid"));
        List<String> resumed = stubLogUntil("set position=6");
        // The last line up to position 6 must be the request that carried the saved position 5.
        assertTrue(resumed.get(resumed.size() - 1).startsWith("GET /all cookie position=5 -> 200"), resumed.toString());
    }

    @Test
    void everyFeedIsTranslatedWithProductAndOriginalData() throws Exception {
        // Seven modules, one per feed, each with retain_original_data set.
        Path config = config(Map.of("retain_original_data", true),
            "all", "malware", "spam", "clicktime", "isolation", "ec_reports", "delivery");
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        collector(config, out, null);

        Map<String, List<Map<String, Object>>> byKind = new HashMap<>();
        // Events are grouped by email uid and type id; the exact map below also forbids any extra
        // kind.
        for (Map<String, Object> e : events(out, 11)) {
            assertEquals("E0CD35AC-7326-4139-98F4-98CC77B9D444", e.get("product_uid"));
            byKind.computeIfAbsent(e.get("email_uid") + "/" + e.get("type_id"), k -> new ArrayList<>()).add(e);
        }
        assertEquals(Map.of("ref-1001/8034", 1, "ref-1001/8036", 1, "ref-1001/8013", 2, "ref-1003/8013", 2,
            "ref-1004/8039", 2, "ref-1006/8034", 1, "ref-1007/8035", 1, "ref-1005/8019", 1),
            byKind.entrySet().stream().collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, x -> x.getValue().size())));
        Map<String, Object> first = byKind.get("ref-1001/8034").get(0);
        Map<String, Object> second = byKind.get("ref-1001/8036").get(0);
        // The detection item's leftovers appear as product_data, and orig_data appears, only on
        // the first event of that item; the second event of the same item has neither.
        assertEquals(Map.of("emailInfo", Map.of("mailboxGroup", "finance"),
            "incidents", List.of(Map.of("incidentRef", "inc-7"))), first.get("product_data"));
        assertTrue(((String) first.get("orig_data")).contains("\"fileName\":\"invoice.pdf.exe\""));
        assertNull(second.get("product_data"));
        assertNull(second.get("orig_data"));
        for (String kind : List.of("ref-1006/8034", "ref-1007/8035", "ref-1005/8019", "ref-1004/8039")) {
            assertNotNull(byKind.get(kind).get(0).get("orig_data"), kind);
        }
        assertEquals(Map.of("deliveryHost", "mx.partner.example"), byKind.get("ref-1005/8019").get(0).get("product_data"));
    }

    @Test
    void wrongPasswordAndResetDateWithoutOffsetEndTheProgram() throws Exception {
        Path err = dir.resolve("err.log");
        // With the wrong password the server answers 401. The collector must exit with code 1
        // within 30 seconds and log the status, a hint and the user name.
        Process collector = collector(config(Map.of("password", "wrong"), "all"), new LinkedBlockingQueue<>(), err);
        assertTrue(collector.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, collector.exitValue());
        String log = Files.readString(err);
        assertTrue(log.contains("401") && log.contains("Double-check settings") && log.contains("Username: collector"), log);

        // Redirect.to truncates err, so the check below sees only this second run's output.
        collector = collector(config(Map.of("reset_date", "2024-01-01T00:00:00"), "all"), new LinkedBlockingQueue<>(), err);
        assertTrue(collector.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, collector.exitValue());
        assertTrue(Files.readString(err).contains("Could not parse \"reset_date\": 2024-01-01T00:00:00"));
    }

    @Test
    void anInterruptWhileEventsArePutStopsPollingWithoutSavingCookies() throws Exception {
        // The module settings come from a generated config, so home and url match the other tests;
        // the module runs in this JVM, writing to a queue named stdout.
        Map<String, Object> app = Json.parse(Files.readString(config(Map.of(), "all")));
        Map<String, Object> settings = Message.<List<Map<String, Object>>>cast(app.get("modules")).get(0);
        EmailModule module = new EmailModule(new SimpleSettings(settings), new Queue<>("stdout"));
        module.init();
        // A 206 page means more data is waiting; it carries the second line of all.jsonl as a
        // one-element array.
        BasicHttpResponse page = new BasicHttpResponse(HttpVersion.HTTP_1_1, 206, "Partial Content");
        page.setEntity(new StringEntity("[" + Files.readAllLines(Path.of("etc/feeds/all.jsonl")).get(1) + "]", "UTF-8"));
        Method handleSuccess = EmailModule.class.getDeclaredMethod("handleSuccess", String.class, boolean.class, HttpResponse.class);
        handleSuccess.setAccessible(true);

        // The interrupt flag is set before the call, so putting the page's events into the queue
        // meets the interrupt.
        Thread.currentThread().interrupt();
        Object pollAgain = handleSuccess.invoke(module, "test", false, page);
        // The flag must still be set after the call; Thread.interrupted also clears it so it does
        // not leak into later code on this thread.
        assertTrue(Thread.interrupted());
        // Despite the 206, the module must not poll again, and no cookie file may be written.
        assertEquals(false, pollAgain);
        assertFalse(Files.exists(dir.resolve("home-all/.cookies")));
    }
}
