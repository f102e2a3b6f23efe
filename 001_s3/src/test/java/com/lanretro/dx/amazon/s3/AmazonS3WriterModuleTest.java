/*
 * Drives the S3 writer module end to end against a stub S3 server that runs as a separate Java
 * process on a free localhost port and prints one line per stored object. The startup hook reads
 * the port from the stub's first output line and feeds each later line into a shared queue.
 * nextStored polls that queue, checks the key, size, encoding, tags and metadata of an upload, and
 * returns the stored file. Each end-to-end test writes a temp copy of etc/s3_fwd_dx.json with its
 * first module rewritten by s3, runs the Application on a background thread with input typed
 * through a pipe, and then inspects standard output and the stored objects. Other tests call the
 * module, its pair parser and its buffer directly, some of them through reflection.
 */
package com.lanretro.dx.amazon.s3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the S3 stand-in (stubs/S3Stub.java), started here on a free localhost port. */
class AmazonS3WriterModuleTest {

    /**
     * Falls back to the working directory when the basedir property is unset, and is made absolute
     * so that etc/ and ../stubs resolve the same way for every test.
     */
    private static final Path BASE = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();
    /**
     * Regex for the object key that the stub reports: the events/icdx/icdx_ prefix, a run of
     * digits, an underscore and a 36-character hex-and-dash token (the length of a UUID in text
     * form); each test appends the extensions.
     */
    private static final String KEY = "events/icdx/icdx_\\d+_[0-9a-f-]{36}";
    /**
     * Tail that every stored line must carry; the braces are escaped because the whole string is
     * used inside a regex.
     */
    private static final String TAGS_AND_METADATA = " tags=env=test&source=icdx metadata=\\{origin=s3_fwd_dx, site=lab\\}";

    /**
     * Static, so JUnit creates one directory for the whole class; it holds the stub's storage root
     * (tmp/s3) and every temp config copy.
     */
    @TempDir
    static Path tmp;
    private static Process stub;
    /**
     * Port that the stub chose; port 0 is passed at start so that it picks a free one and reports
     * it.
     */
    private static int port;
    /**
     * Lines the stub printed after its first, added by a daemon reader thread; the queue is shared
     * by all tests, so a line one test leaves unconsumed would be seen by the next nextStored
     * call.
     */
    private static final BlockingQueue<String> stored = new LinkedBlockingQueue<>();

    /**
     * Types lines into the program's standard input; run closes the stream after type returns, and
     * that ends the input.
     */
    interface Input {
        void type(PrintStream input) throws Exception;
    }

    @BeforeAll
    static void startStub() throws Exception {
        // Runs S3Stub.java as a single-file source program on the current JVM, passing port 0 and
        // the storage directory; stderr is merged into stdout so that the reader sees one stream.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                BASE.resolve("../stubs/S3Stub.java").toString(), "0", tmp.resolve("s3").toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), UTF_8));
        // The first line must read "listening on <port>"; anything else makes parseInt throw, and
        // every test in the class then fails.
        port = Integer.parseInt(out.readLine().replace("listening on ", ""));
        // Drains the rest of the stub's output into stored; as a daemon thread it cannot keep the
        // JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(stored::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /** The S3 module of etc/s3_fwd_dx.json, pointed at the stand-in, with the changes (key, value; null removes). */
    private static Map<String, Object> s3(Object... changes) throws Exception {
        // Reads the config afresh on each call, so changes never leak between tests; the endpoint
        // override is applied first, so a change naming aws_s3_endpoint_url replaces it, as the
        // debug and failing-endpoint tests need.
        Map<String, Object> module = modules(config()).get(0);
        module.put("aws_s3_endpoint_url", "http://localhost:" + port);
        // changes holds key/value pairs; an odd count makes changes[i + 1] throw. Example:
        // s3("use_compression", false, "aws_region", null) sets one key and removes the other.
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) {
                module.remove((String) changes[i]);
            } else {
                module.put((String) changes[i], changes[i + 1]);
            }
        }
        return module;
    }

    private static Map<String, Object> config() throws Exception {
        return Json.parse(Files.readString(BASE.resolve("etc/s3_fwd_dx.json")));
    }

    private static List<Map<String, Object>> modules(Map<String, Object> config) {
        // Every method in this class treats index 0 of this list as the S3 module.
        return Message.cast(config.get("modules"));
    }

    /** A temp copy of etc/s3_fwd_dx.json with its S3 module replaced. */
    private static Path configWith(Map<String, Object> s3) throws Exception {
        Map<String, Object> config = config();
        // Only the first module is swapped; the other modules are kept exactly as parsed from the
        // file.
        modules(config).set(0, s3);
        // A new file on each call, so no two calls share a config file.
        Path file = Files.createTempFile(tmp, "s3_fwd_dx", ".json");
        Files.writeString(file, Json.toString(config));
        return file;
    }

    /** Runs the program with the input typed, and returns its standard output once it has ended. */
    private static String run(Map<String, Object> s3, Input input) throws Exception {
        // Built before the thread starts, so a bad setting throws here on the test thread.
        Application app = new Application(configWith(s3));
        PipedOutputStream typed = new PipedOutputStream();
        // The test thread writes into this pipe while the program thread reads from it as stdin.
        PipedInputStream stdin = new PipedInputStream(typed);
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        // An exception from app.run only ends this thread; the test sees it as missing output or
        // as a program that has ended.
        Thread program = new Thread(() -> {
            try {
                app.run(stdin, new PrintStream(stdout, true, UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        program.start();
        // Closing the stream after type returns ends the input; a callback can wait for uploads
        // first, while the input is still open.
        try (PrintStream in = new PrintStream(typed, true, UTF_8)) {
            input.type(in);
        }
        // Waits at most 60 seconds; the next assertion fails the test if the program is still
        // running after that.
        program.join(60_000);
        assertTrue(!program.isAlive(), "program still running");
        return stdout.toString(UTF_8);
    }

    /** The object the stand-in stores within the seconds: its line must match the pattern; returns its file. */
    private static Path nextStored(int seconds, String pattern) throws InterruptedException {
        // null on timeout fails the assertion, with "null" as its message.
        String line = stored.poll(seconds, SECONDS);
        assertTrue(line != null && line.matches(pattern), String.valueOf(line));
        // The second space-separated word is the object key, which is also its path under the
        // storage root. Example: "stored events/icdx/icdx_1_<uuid>.ndjson size=17 ..." resolves to
        // tmp/s3/events/icdx/icdx_1_<uuid>.ndjson.
        return tmp.resolve("s3").resolve(line.split(" ")[1]);
    }

    private static String gunzip(Path file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    void typedEventsAreUploadedAfterTheIdleTimeoutAndCounted() throws Exception {
        // A 2-second idle timeout makes the upload happen while the input is still open;
        // nextStored waits up to 30 seconds for it.
        String out = run(s3("idle_timeout_seconds", 2), in -> {
            in.println("{\"data\": {\"event\": \"login\", \"user\": \"alice\"}}");
            in.println("{\"data\": {\"event\": \"logout\", \"user\": \"bob\"}}");
            // the input stays open: the idle timeout uploads
            Path object = nextStored(30, "stored " + KEY + "\\.ndjson\\.gz size=\\d+ encoding=gzip" + TAGS_AND_METADATA);
            // Each message's data object is stored as one compact JSON line followed by a newline.
            assertEquals("{\"event\":\"login\",\"user\":\"alice\"}\n{\"event\":\"logout\",\"user\":\"bob\"}\n", gunzip(object));
            // A status request with a reply_to, typed after the upload, should make the program
            // print the statistics checked below.
            in.println("{\"queue\": \"status\", \"meta\": {\"reply_to\": \"t\"}, \"data\": {}}");
        });
        assertTrue(out.contains("\"statistics\":{\"s3\":{\"successful\":2}}"), out);
    }

    @Test
    void theEndOfInputUploadsWhatIsBufferedBeforeTheProgramEnds() throws Exception {
        // With 600-second timeouts no timer can fire during the run, so only the end of input can
        // trigger the upload; turning compression off leaves the object as plain text.
        run(s3("use_compression", false, "idle_timeout_seconds", 600, "max_age_seconds", 600),
                in -> in.println("{\"data\": {\"event\": \"last\"}}"));
        // size=17 is {"event":"last"} (16 bytes) plus its newline; the upload is expected before
        // the program ends, so a 1-second wait is enough.
        Path object = nextStored(1, "stored " + KEY + "\\.ndjson size=17 encoding=-" + TAGS_AND_METADATA);
        assertEquals("{\"event\":\"last\"}\n", Files.readString(object));
    }

    @Test
    void debugWriteToFilesWritesUnderOutputWithoutS3() throws Exception {
        // Resolved against the working directory, not BASE; it is emptied first so that the
        // single-file count below cannot see earlier runs.
        Path output = Paths.get("output").toAbsolutePath();
        if (Files.exists(output)) {
            try (Stream<Path> old = Files.walk(output)) {
                // Reverse order deletes children before their directories, so each directory is
                // empty when its turn comes; failed deletes are ignored.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The endpoint names localhost port 1 instead of the stub, so nothing reaches the stored
        // queue; max_age 600 leaves the end of input as the trigger.
        run(s3("debug_write_to_files", true, "aws_s3_endpoint_url", "http://localhost:1", "max_age_seconds", 600),
                in -> in.println("{\"data\": {\"event\": \"file\"}}"));
        try (Stream<Path> files = Files.list(output.resolve("icdx"))) {
            List<Path> written = files.toList();
            assertEquals(1, written.size());
            assertTrue(written.get(0).getFileName().toString().matches("icdx_\\d+_[0-9a-f-]{36}\\.ndjson\\.gz"), written.toString());
            assertEquals("{\"event\":\"file\"}\n", gunzip(written.get(0)));
        }
    }

    @Test
    void eachBadSettingStopsTheStartWithItsMessage() throws Exception {
        // Each row gives a setting, its bad value and a fragment of the expected message; a null
        // value removes the setting, so the last row expects a message that names the missing
        // aws_region.
        Object[][] cases = {
                {"buffer_threshold_size_mb", 4, "is less than the minimum allowed value (5 megabytes): 4"},
                {"buffer_threshold_size_mb", 256, "is greater than the maximum allowed value (255 megabytes): 256"},
                {"max_age_seconds", 9, "is less than than minimum allowed value (10 seconds): 9"},
                {"idle_timeout_seconds", 86401, "is greater than than maximum allowed value (86400 seconds): 86401"},
                {"aws_s3_object_tags", "env=test,owner=", "contains bad key-value \"owner=\": \"env=test,owner=\""},
                {"aws_s3_object_user_metadata", "origin=café", "does not conform to US-ASCII: \"origin=café\""},
                {"aws_s3_object_key_prefix", "/icdx/", "cannot start with a slash: \"/icdx/\""},
                {"aws_s3_object_key_prefix", "icdx?", "contains unsafe characters: \"icdx?\""},
                {"aws_region", null, "aws_region"},
        };
        for (Object[] c : cases) {
            Path config = configWith(s3(c[0], c[1]));
            // The exception must come from the Application constructor; the key=value text labels
            // whichever row fails.
            BadValueException e = assertThrows(BadValueException.class, () -> new Application(config), c[0] + "=" + c[1]);
            assertTrue(e.getMessage().contains((String) c[2]), e.getMessage());
        }
    }

    @Test
    void parsePairsTrimsKeepsDuplicatesAndRejectsEmptyParts() throws Exception {
        // parsePairs is private; it is found by its exact parameter list and invoked with a null
        // receiver, so it must be static.
        Method parse = AmazonS3WriterModule.class.getDeclaredMethod("parsePairs", String.class, String.class, String.class, BiConsumer.class);
        parse.setAccessible(true);
        List<String> pairs = new ArrayList<>();
        // Expected trace: the input splits on commas, key and value are trimmed, and each part
        // splits at its first '=', so c gets "d=e"; the repeated key a reaches the consumer twice,
        // in input order.
        parse.invoke(null, " a = b ,c=d=e,a=f", "k", "Tags", (BiConsumer<String, String>) (k, v) -> pairs.add(k + "|" + v));
        assertEquals(List.of("a|b", "c|d=e", "a|f"), pairs);
        // Rejected in turn: a part with no '=', an empty key, an empty value, and an empty part
        // between two commas.
        for (String bad : new String[] {"a", "=x", "x=", "a=b,,c=d"}) {
            // Reflection wraps the thrown BadValueException in InvocationTargetException, so the
            // check looks at getCause.
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> parse.invoke(null, bad, "k", "Tags", (BiConsumer<String, String>) (k, v) -> { }), bad);
            assertTrue(e.getCause() instanceof BadValueException, bad);
        }
    }

    @Test
    void theBufferRefusesWritesWhileItIsReadUntilReset() throws Exception {
        PromiscuousByteArrayOutputStream buffer = new PromiscuousByteArrayOutputStream(8);
        buffer.write(new byte[] {1, 2}, 0, 2);
        // Once an input stream has been taken, both write forms must throw until reset, while the
        // reader still returns the bytes written earlier.
        var read = buffer.getInputStream();
        assertThrows(IllegalStateException.class, () -> buffer.write(3));
        assertThrows(IllegalStateException.class, () -> buffer.write(new byte[] {3}, 0, 1));
        assertArrayEquals(new byte[] {1, 2}, read.readAllBytes());
        // After reset, writes are accepted again and the buffer holds only the new byte.
        buffer.reset();
        buffer.write(4);
        assertArrayEquals(new byte[] {4}, buffer.toByteArray());
    }

    /**
     * A one-message batch whose acknowledgement appends its name to acks, so the test can see
     * which batches were acknowledged; pad sets its size.
     */
    private static MessageBatch batch(List<String> acks, String name, String pad) {
        MessageList messages = new MessageList();
        messages.add(new SimpleMessage(Map.of("event", name, "pad", pad)));
        return new MessageBatch(messages, () -> acks.add(name));
    }

    @Test
    void batchesAreAcknowledgedAndCountedOnlyOnceStored() throws Exception {
        List<String> acks = new ArrayList<>();
        // Built directly, without Application, on a stdin queue; both modules here are initialised
        // before the first forward.
        AmazonS3WriterModule module = new AmazonS3WriterModule(new SimpleSettings(s3("use_compression", false)), new Queue<>("stdin"));
        module.init();
        // A small batch stays buffered, so nothing is acknowledged yet.
        module.forward(batch(acks, "small", ""));
        assertEquals(List.of(), acks);
        // past the 5 MB threshold: uploaded at once; the last batch's ack covers both
        module.forward(batch(acks, "large", "x".repeat(5 * 1024 * 1024)));
        // Only the large batch's acknowledgement runs, yet the statistics count both messages as
        // successful.
        assertEquals(List.of("large"), acks);
        assertEquals(2L, module.statistics().get("successful"));
        nextStored(1, "stored " + KEY + "\\.ndjson size=\\d+ encoding=-" + TAGS_AND_METADATA);
        module.shutdown();
        // the max-age timer's thread ends with the module
        Field scheduler = AmazonS3WriterModule.class.getDeclaredField("maxAgeScheduler");
        scheduler.setAccessible(true);
        // awaitTermination is true only if the executor has shut down and its tasks have ended
        // within 5 seconds.
        assertTrue(((ExecutorService) scheduler.get(module)).awaitTermination(5, SECONDS));

        int closed;
        // Binding port 0 and then closing the socket gives a localhost port that most likely has
        // no listener, so the upload fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AmazonS3WriterModule failing = new AmazonS3WriterModule(
                new SimpleSettings(s3("aws_s3_endpoint_url", "http://localhost:" + closed)), new Queue<>("stdin"));
        failing.init();
        failing.forward(batch(acks, "lost", ""));
        // idle forces the upload, which must throw; the lost batch is never acknowledged and the
        // successful count stays 0.
        assertThrows(RuntimeException.class, failing::idle);
        assertEquals(List.of("large"), acks);
        assertEquals(0L, failing.statistics().get("successful"));
        failing.shutdown();
    }
}
