/*
 * Runs the launcher Application in-process on its own thread, writing one JSON request per line
 * into a pipe and collecting reply lines through a custom PrintStream. Each request's "id" picks a
 * job. The tests check reply statuses such as 202 for accepted work, 204 for a finished change and
 * 409 for a clash. They also watch the effects on the temporary apps folder, the child processes
 * and the supervisor's log. Helpers build service folders, configs and a template linked as home.
 * Starts, stops and restarts finish after the reply, so waitFor polls for them. Launcher.close
 * stops every running process before closing the input, so test children do not outlive the test.
 */
package com.lanretro.dx.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The launcher's jobs, run through the real runner with a copy of etc/launcher_dx.json whose
 * apps and download folders are in a temporary home.
 */
class LauncherJobsTest {
    /**
     * Class path handed to child JVMs and written into the generated launcher script.
     */
    static final String CP = System.getProperty("java.class.path");

    @TempDir
    Path tmp;

    /** The runner on its own thread, fed and read one JSON line at a time. */
    final class Launcher implements AutoCloseable {
        /**
         * The test writes requests here; the connected PipedInputStream below is the runner's
         * input.
         */
        final PipedOutputStream input = new PipedOutputStream();
        /**
         * Complete output lines, without their newline, in the order printed.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread thread;

        Launcher() throws Exception {
            // The shipped config with the first module's home and download folders moved into the
            // temporary directory, written under launcher/etc there.
            Map<String, Object> config = Json.parse(Files.readString(Paths.get("etc/launcher_dx.json")));
            List<Map<String, Object>> modules = Message.cast(config.get("modules"));
            modules.get(0).put("home", tmp.resolve("apps").toString());
            modules.get(0).put("download", tmp.resolve("download").toString());
            Application app = new Application(write(tmp.resolve("launcher/etc/launcher_dx.json"), Json.toString(config)));
            // A 64 KiB pipe buffer, so a request line fits without the writer blocking on the
            // runner.
            PipedInputStream in = new PipedInputStream(input, 65536);
            PrintStream out = new PrintStream(new OutputStream() {
                final StringBuilder line = new StringBuilder();
                @Override
                public synchronized void write(int b) {
                    if (b == '\n') {
                        lines.add(line.toString());
                        line.setLength(0);
                    } else {
                        line.append((char) b);
                    }
                }
            }, true, StandardCharsets.UTF_8);
            thread = new Thread(() -> {
                try {
                    app.run(in, out);
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so failures are rethrown unchecked
                    // and end only this thread.
                    throw new IllegalStateException(e);
                }
            });
            thread.start();
        }

        /** Sends a request and returns its reply: {"meta": {..., "status": n}, "data": ...}. */
        Map<String, Object> ask(Map<String, Object> data) throws Exception {
            // Wraps the data as {meta: {reply_to: "t"}, data} and takes the next printed line as
            // its reply, so requests must go one at a time; it waits up to 20 s.
            input.write((Json.toString(Map.of("meta", Map.of("reply_to", "t"), "data", data)) + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
            String line = lines.poll(20, TimeUnit.SECONDS);
            assertTrue(line != null, "no reply to " + data);
            return Json.parse(line);
        }

        List<Map<String, Object>> running() throws Exception {
            // Job 3 returns the running processes under data.list.
            return Message.cast(((Map<?, ?>) ask(Map.of("id", 3)).get("data")).get("list"));
        }

        @Override
        public void close() throws Exception {
            // Kills each running process with job 13 by pid. Closing the input then ends the
            // runner's input stream, and the join waits up to 10 s for it to return.
            for (Map<String, Object> process : running()) {
                ask(Map.of("id", 13, "pid", process.get("pid")));
            }
            input.close();
            thread.join(10_000);
        }
    }

    static int status(Map<String, Object> reply) {
        return (Integer) ((Map<?, ?>) reply.get("meta")).get("status");
    }

    static <T> T data(Map<String, Object> reply, String key) {
        return Message.cast(((Map<?, ?>) reply.get("data")).get(key));
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Polls every 100 ms up to 100 times, about 10 s, then checks once more so a miss fails with a
     * message.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 10 s");
    }

    static String read(Path file) {
        try {
            // A missing or unreadable file reads as empty, so waitFor conditions stay false until
            // it is written.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** A service folder "svc" with one configuration and its work directory. */
    Path service(String uuid, String config) throws IOException {
        // The .metadata file marks svc as a folder. The instance's config goes to svc/<uuid>.json
        // with its work directory at svc/<uuid>, in the relaxed single-quoted form the launcher
        // reads.
        write(tmp.resolve("apps/svc/.metadata"), "{name: 'svc'}");
        Files.createDirectories(tmp.resolve("apps/svc").resolve(uuid));
        return write(tmp.resolve("apps/svc").resolve(uuid + ".json"), config);
    }

    /** A template folder linked as apps/svc/home. */
    Path template() throws IOException {
        Path home = tmp.resolve("tmpl");
        // The template runs /bin/sleep, copies static as is and renders etc/main.tmpl to
        // etc/main.conf. #{.name;json} writes the name quoted, and #{host;blank_on_null} writes
        // nothing when host is absent.
        write(home.resolve(".metadata"), "{name: 'T', cmd_line: ['/bin/sleep', '20'], config: {"
                + "'$copy': [{source: 'static', dest: 'static'}],"
                + "main: [{source: 'etc/main.tmpl', dest: 'etc/main.conf'}]}}");
        write(home.resolve("static/x.txt"), "x");
        write(home.resolve("etc/main.tmpl"), "port=#{port}\nname=#{.name;json}\nhost=#{host;blank_on_null}\n");
        write(tmp.resolve("apps/svc/.metadata"), "{name: 'svc'}");
        // apps/svc/home links to the template, so instances created in svc are built from it.
        Files.createSymbolicLink(tmp.resolve("apps/svc/home"), home);
        return home;
    }

    @Test
    void startsEnabledServicesWithTheirEnvironment() throws Exception {
        // Service a writes HOME and GREETING to out.txt, then sleeps; service b is disabled and
        // must not start.
        service("a", "{name: 'A', cmd_line: ['/bin/sh', '-c', 'echo ${HOME} $GREETING > out.txt; exec sleep 20']}");
        write(tmp.resolve("apps/svc/a/environment.json"), "{\"GREETING\": \"hi\"}");
        service("b", "{name: 'B', enabled: false, cmd_line: ['/bin/sleep', '20']}");
        try (Launcher launcher = new Launcher()) {
            Path out = tmp.resolve("apps/svc/a/out.txt");
            // Waits for the newline because the file exists before echo has finished writing to
            // it.
            waitFor(() -> read(out).endsWith("\n"));
            // HOME is inherited from the launcher's environment and GREETING is added from
            // environment.json.
            assertEquals(System.getenv("HOME") + " hi\n", read(out));
            List<Map<String, Object>> running = launcher.running();
            assertEquals(1, running.size());
            assertEquals("a", running.get(0).get("uuid"));
        }
    }

    @Test
    void startsReadsRestartsStopsAndKillsServices() throws Exception {
        service("s", "{name: 'S', enabled: false, cmd_line: ['/bin/sleep', '20']}");
        write(tmp.resolve("apps/svc/sub/.metadata"), "{name: 'sub'}");
        try (Launcher launcher = new Launcher()) {
            Map<String, Object> start = Map.of("id", 10, "path", "svc", "uuid", "s");
            // Job 10 starts a service: 202 the first time, 409 while it is already starting or
            // running.
            assertEquals(202, status(launcher.ask(start)));
            assertEquals(409, status(launcher.ask(start)));
            Map<String, Object> read = Map.of("id", 5, "path", "svc", "uuid", "s");
            // Job 5 answers 200 only once the process is up; its pid is then read back.
            waitFor(() -> { try { return status(launcher.ask(read)) == 200; } catch (Exception e) { return false; } });
            int pid = data(launcher.ask(read), "pid");
            // A read by pid returns the uuid, and a read by path "sv" returns a list with one
            // entry.
            assertEquals("s", data(launcher.ask(Map.of("id", 5, "pid", pid)), "uuid"));
            assertEquals(1, ((List<?>) launcher.ask(Map.of("id", 5, "path", "sv")).get("data")).size());

            // Job 12 restarts; the wait ends when a different pid shows up.
            assertEquals(202, status(launcher.ask(Map.of("id", 12, "path", "svc", "uuid", "s"))));
            waitFor(() -> { try { Map<String, Object> r = launcher.ask(read); return status(r) == 200 && !data(r, "pid").equals(pid); } catch (Exception e) { return false; } });
            int restarted = data(launcher.ask(read), "pid");

            // Job 11 stops by pid; once the process is gone, stopping it again answers 200 with a
            // not-found message instead of an error status.
            assertEquals(202, status(launcher.ask(Map.of("id", 11, "pid", restarted))));
            waitFor(() -> { try { return launcher.running().isEmpty(); } catch (Exception e) { return false; } });
            Map<String, Object> gone = launcher.ask(Map.of("id", 11, "pid", restarted));
            assertEquals(200, status(gone));
            assertEquals("Process " + restarted + " not found", data(gone, "message"));

            assertEquals(202, status(launcher.ask(start)));
            waitFor(() -> { try { return launcher.running().size() == 1; } catch (Exception e) { return false; } });
            Map<String, Object> kill = Map.of("id", 13, "path", "svc", "uuid", "s");
            // Job 13 kills by path and uuid; a second kill after it has gone answers 200.
            assertEquals(202, status(launcher.ask(kill)));
            waitFor(() -> { try { return launcher.running().isEmpty(); } catch (Exception e) { return false; } });
            assertEquals(200, status(launcher.ask(kill)));

            // Job 2 with a path lists the entries there, limited to the requested fields. Without
            // a path it lists folders with name and path, here only svc/sub.
            assertEquals(List.of(Map.of("uuid", "s")), data(launcher.ask(Map.of("id", 2, "path", "svc", "fields", List.of("uuid"))), "list"));
            assertEquals(List.of(Map.of("name", "sub", "path", "svc/sub")), data(launcher.ask(Map.of("id", 2)), "list"));

            // Kill by path alone answers 202 and ends a service that ignores SIGTERM
            service("t", "{name: 'T', enabled: false, cmd_line: ['/bin/sh', '-c', 'trap \"\" TERM; touch ready; while true; do sleep 1; done']}");
            assertEquals(202, status(launcher.ask(Map.of("id", 10, "path", "svc", "uuid", "t"))));
            // Waiting for the ready file makes sure the trap is set, so the TERM signal really is
            // ignored.
            waitFor(() -> Files.exists(tmp.resolve("apps/svc/t/ready")));
            assertEquals(202, status(launcher.ask(Map.of("id", 13, "path", "svc"))));
            waitFor(() -> { try { return launcher.running().isEmpty(); } catch (Exception e) { return false; } });

            // A restart whose relaunch fails is logged
            ListAppender<ILoggingEvent> log = new ListAppender<>();
            // The appender collects the supervisor's log lines. The config of s is then swapped
            // for one with an invalid command while it runs, so the restart still answers 202 but
            // its relaunch fails.
            log.start();
            ((Logger) LoggerFactory.getLogger(ApplicationSupervisor.class)).addAppender(log);
            assertEquals(202, status(launcher.ask(start)));
            waitFor(() -> { try { return launcher.running().size() == 1; } catch (Exception e) { return false; } });
            service("s", "{name: 'S', enabled: false, cmd_line: ['bin/none']}");
            assertEquals(202, status(launcher.ask(Map.of("id", 12, "path", "svc", "uuid", "s"))));
            waitFor(() -> log.list.stream().anyMatch(e -> e.getFormattedMessage().equals("restart - failed to start svc/s: Invalid command")));
        }
    }

    @Test
    void restartsAFailedServiceOnceAndNotOnExitCodes2And255() throws Exception {
        // Three enabled services each append x to runs.txt and exit with 1, 2 or 255.
        for (String code : List.of("1", "2", "255")) {
            service("e" + code, "{name: 'E" + code + "', cmd_line: ['/bin/sh', '-c', 'echo x >> runs.txt; exit " + code + "']}");
        }
        try (Launcher launcher = new Launcher()) {
            // Length 4 is "x\nx\n", so e1 has run twice. The 2 s pause then shows no third run,
            // and that e2 and e255 ran once.
            waitFor(() -> read(tmp.resolve("apps/svc/e1/runs.txt")).length() == 4);
            Thread.sleep(2000);
            assertEquals("x\nx\n", read(tmp.resolve("apps/svc/e1/runs.txt")));
            assertEquals("x\n", read(tmp.resolve("apps/svc/e2/runs.txt")));
            assertEquals("x\n", read(tmp.resolve("apps/svc/e255/runs.txt")));
            assertTrue(launcher.running().isEmpty());
        }
    }

    @Test
    void createsUpdatesEnablesAndDeletesInstances() throws Exception {
        Path home = template();
        try (Launcher launcher = new Launcher()) {
            Map<String, Object> create = Map.of("id", 4, "path", "svc", "uuid", "u1", "name", "U 1", "desc", "d",
                    "config", Map.of("main", Map.of("port", 514), "events", Map.of("when", "severity >= 3", "include", List.of("a"))));
            // Job 4 creates u1 from the template and answers 204. It copies static and renders
            // main.conf with host left blank. It writes application.json with name, uuid and path,
            // writes the events section to filters.json, and saves u1.json disabled, with the
            // template's cmd_line.
            assertEquals(204, status(launcher.ask(create)));
            Path dir = tmp.resolve("apps/svc/u1");
            assertEquals("x", read(dir.resolve("static/x.txt")));
            assertEquals("port=514\nname=\"U 1\"\nhost=\n", read(dir.resolve("etc/main.conf")));
            assertEquals(Map.of("application", Map.of("name", "U 1", "uuid", "u1", "path", "svc")), Json.parse(read(dir.resolve("etc/application.json"))));
            assertEquals(Map.of("when", "severity >= 3", "include", List.of("a")), Json.parse(read(dir.resolve("etc/filters.json"))));
            assertEquals(Map.of("name", "U 1", "desc", "d", "enabled", false, "cmd_line", List.of("/bin/sleep", "20")),
                    Json.parse(read(tmp.resolve("apps/svc/u1.json"))));

            // A create whose filter expression does not parse is refused with 400.
            assertEquals(400, status(launcher.ask(Map.of("id", 4, "path", "svc", "uuid", "u2", "name", "U 2",
                    "config", Map.of("main", Map.of("port", 1), "events", Map.of("when", "severity >> 3"))))));

            // Job 6 on the uuid default writes into the template home itself, so main.conf is
            // rendered in tmpl/etc.
            assertEquals(204, status(launcher.ask(Map.of("id", 6, "path", "svc", "uuid", "default", "name", "D",
                    "config", Map.of("main", Map.of("port", 1, "host", "h"))))));
            assertEquals("port=1\nname=\"D\"\nhost=h\n", read(home.resolve("etc/main.conf")));

            // Job 8 sets enabled in u1.json.
            assertEquals(204, status(launcher.ask(Map.of("id", 8, "path", "svc", "uuid", "u1", "enabled", true))));
            assertEquals(true, ((Map<?, ?>) Json.parse(read(tmp.resolve("apps/svc/u1.json")))).get("enabled"));

            // Job 7 deletes both the instance folder and its JSON file.
            assertEquals(204, status(launcher.ask(Map.of("id", 7, "path", "svc", "uuid", "u1"))));
            assertFalse(Files.exists(dir));
            assertFalse(Files.exists(tmp.resolve("apps/svc/u1.json")));
        }
    }

    @Test
    void installsAndUpgradesAPackage() throws Exception {
        // A launcher_dx script that runs the Application with the test class path, for the package
        // installer to call.
        write(tmp.resolve("launcher/bin/launcher_dx"), "#!/bin/sh\nexec java $JAVA_OPTS -cp '" + CP + "' com.lanretro.lib.app.Application \"$@\"\n")
                .toFile().setExecutable(true);
        Files.copy(Paths.get("logback-installer.xml"), tmp.resolve("launcher/logback-installer.xml"));
        write(tmp.resolve("portal_dx/icdx.json"), "{}");
        Files.createDirectories(tmp.resolve("apps"));
        Files.createDirectories(tmp.resolve("download"));
        Files.createDirectories(tmp.resolve("pkg"));
        // 1.1 starts as a copy of the sample 1.0 package; both are packed as tar.gz into the
        // download folder.
        run(List.of("cp", "-r", "sample/ticker_dx-1.0", tmp.resolve("pkg/ticker_dx-1.1").toString()), Paths.get("."));
        run(List.of("tar", "czf", tmp.resolve("download/ticker_dx-1.0.tar.gz").toString(), "-C", "sample", "ticker_dx-1.0"), Paths.get("."));
        // the upgrade's installer logs the copy of 700 files, more than fits in the launcher's output buffer
        Path pkg = tmp.resolve("pkg/ticker_dx-1.1");
        for (int i = 0; i < 700; i++) {
            write(pkg.resolve("static/f" + i), "x");
        }
        // Puts a copy of static into var/static at the head of installer.json's $copy list.
        write(pkg.resolve("installer.json"), read(pkg.resolve("installer.json")).replace("\"$copy\": [", "\"$copy\": [{\"source\": \"static\", \"dest\": \"var/static\"}, "));
        run(List.of("tar", "czf", tmp.resolve("download/ticker_dx-1.1.tar.gz").toString(), "-C", tmp.resolve("pkg").toString(), "ticker_dx-1.1"), Paths.get("."));
        Path folder = tmp.resolve("apps/samples/ticker");
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(ApplicationSupervisor.class)).addAppender(log);
        try (Launcher launcher = new Launcher()) {
            // Job 9 installs by archive name from the download folder. The package is unpacked in
            // the temporary directory and linked as apps/samples/ticker/home, and it gets
            // metadata, default.json, its config with an .orig copy and installed.json. The
            // version is recorded in portal_dx/icdx.json.
            assertEquals(204, status(launcher.ask(Map.of("id", 9, "path", "ticker_dx-1.0.tar.gz"))));
            Path installed = tmp.resolve("ticker_dx-1.0");
            assertEquals(installed.toRealPath(), folder.resolve("home").toRealPath());
            assertEquals(Map.of("name", "Ticker"), Json.parse(read(folder.resolve(".metadata"))));
            assertTrue(Files.exists(folder.resolve("default.json")));
            assertEquals("interval=5\n", read(installed.resolve("etc/ticker.conf")));
            assertEquals("interval=5\n", read(installed.resolve("var/ticker.conf.orig")));
            assertEquals(Map.of("service", "ticker_dx"), Json.parse(read(installed.resolve("var/installed.json"))));
            assertEquals(Map.of("others", Map.of("ticker_dx", "1.0")), Json.parse(read(tmp.resolve("portal_dx/icdx.json"))));

            // The upgrade relinks home to 1.1 and all 700 files arrive, so the installer's long
            // output does not stall it. That output is logged with a [STDOUT] prefix and the
            // command line.
            assertEquals(204, status(launcher.ask(Map.of("id", 9, "path", "ticker_dx-1.1.tar.gz"))));
            assertEquals(tmp.resolve("ticker_dx-1.1").toRealPath(), folder.resolve("home").toRealPath());
            assertTrue(Files.exists(tmp.resolve("ticker_dx-1.1/var/static/f699")));
            assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("[STDOUT]" + tmp.resolve("launcher/bin/launcher_dx") + " -c installer.json\n")));
            assertEquals(Map.of("others", Map.of("ticker_dx", "1.1")), Json.parse(read(tmp.resolve("portal_dx/icdx.json"))));
        }
    }

    @Test
    void mainCreatesAnInstanceFromAFile() throws Exception {
        template();
        Path file = write(tmp.resolve("m1.json"), "{name: 'M', path: 'svc', enabled: true, config: {main: {port: 2}}}");
        // ApplicationSupervisor's main, run as its own JVM, takes a config file and a folder; the
        // instance is named m1 after the file.
        run(List.of("java", "-cp", CP, ApplicationSupervisor.class.getName(), file.toString(), tmp.resolve("apps/svc").toString()), tmp);
        assertEquals("port=2\nname=\"M\"\nhost=\n", read(tmp.resolve("apps/svc/m1/etc/main.conf")));
        assertEquals(true, ((Map<?, ?>) Json.parse(read(tmp.resolve("apps/svc/m1.json")))).get("enabled"));
    }

    static void run(List<String> cmd, Path dir) throws Exception {
        Process process = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
        // Output goes to the test console, and any non-zero exit fails the test.
        assertEquals(0, process.waitFor());
    }
}
