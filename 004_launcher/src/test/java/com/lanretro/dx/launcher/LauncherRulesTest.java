/*
 * Tests three static entry points that the launcher's jobs use. Config.interpolate fills #{...}
 * placeholders from a nested value map. Config.updateConfigFiles renders the templates listed in a
 * folder's .metadata into a work folder. Launcher.start resolves a command and working directory
 * for an app uuid and reports the exit code through a StateConsumer callback. Each test builds its
 * own files under a JUnit temporary folder, so the tests share no state.
 */
package com.lanretro.dx.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.util.app.InvalidConfigException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: template interpolation, template path checks, command resolution. */
class LauncherRulesTest {

    @Test
    void interpolationAppliesTheDirectives() {
        // A dotted key walks nested maps, so "a.b" reads 1 from {b=1}. The other values exercise
        // one directive each: json renders a map, json_string escapes quotes and the newline,
        // xml_string escapes angle brackets and the ampersand, and path.name keeps the last
        // segment. An absent key with no directive prints null, while string prints it as empty.
        Map<String, Object> values = Map.of("a", Map.of("b", 1), "m", Map.of("k", "v"), "q", "say \"hi\"\n",
                "t", "<a&b>", "f", "/x/y/name.txt");
        assertEquals("1 {\"k\":\"v\"} [] [say \\\"hi\\\"\\n] &lt;a&amp;b&gt; name.txt null tail",
                Config.interpolate("#{a.b} #{m;json} [#{none;string}] [#{q;json_string}] #{t;xml_string} #{f;path.name} #{none} tail", values));
        // Every placeholder empty: the text is empty too.
        assertEquals("", Config.interpolate("#{none;blank_on_null}", values));
        // An opening #{ with no closing brace is rejected rather than copied through as text.
        assertThrows(IllegalArgumentException.class, () -> Config.interpolate("a #{b", values));
    }

    @Test
    void templatePathsMustStayInsideTheirFolders(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve(".metadata"), "{config: {main: [{source: 'a.tmpl', dest: '#{to}'}]}}");
        Files.writeString(dir.resolve("a.tmpl"), "#{to}");
        // The dest in .metadata is itself a template, filled from the values under config.main,
        // and it is taken relative to the work folder w; here it becomes w/etc/a.conf.
        Config.updateConfigFiles(dir, dir.resolve("w"), Map.of("config", Map.of("main", Map.of("to", "etc/a.conf"))));
        assertEquals("etc/a.conf", Files.readString(dir.resolve("w/etc/a.conf")));
        // "../out" would put the output beside w rather than inside it, so the same call must fail
        // with the outside-of-folder message.
        InvalidConfigException e = assertThrows(InvalidConfigException.class, () ->
                Config.updateConfigFiles(dir, dir.resolve("w"), Map.of("config", Map.of("main", Map.of("to", "../out")))));
        assertTrue(e.getMessage().startsWith("Path is outside of"), e.getMessage());
    }

    /** Starts cmd in dir for uuid "u" and returns the exit code. */
    static int start(Path dir, List<String> cmd, String uuid) throws Exception {
        // onExit completes this future, so the caller blocks until the process ends, and get fails
        // after ten seconds if onExit never fires.
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        Launcher.start(dir, new SimpleSettings(Map.of("name", "n", "path", "p", "uuid", uuid, "cmd_line", cmd)),
                new ProcessHandler.StateConsumer() {
                    public void onStart(ProcessHandler p) {}
                    public void onExit(ProcessHandler p, int code, boolean error) { exit.complete(code); }
                });
        return exit.get(10, TimeUnit.SECONDS);
    }

    @Test
    void commandsAreFoundInTheFolderThenInHome(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("u"));
        Files.createDirectories(dir.resolve("home/bin"));
        Files.writeString(dir.resolve("home/bin/run"), "#!/bin/sh\nexit 3\n").toFile().setExecutable(true);
        Files.writeString(dir.resolve("run"), "#!/bin/sh\nexit 4\n").toFile().setExecutable(true);
        // bin/run exists only under home, so it resolves there and exits 3, while run exists only
        // in dir, so both its absolute path and its bare name give 4.
        assertEquals(3, start(dir, List.of("bin/run"), "u"));
        assertEquals(4, start(dir, List.of(dir.resolve("run").toString()), "u"));
        assertEquals(4, start(dir, List.of("run"), "u"));
        // The default uuid runs from home: a relative file there is found by the command.
        Files.writeString(dir.resolve("home/code"), "5");
        assertEquals(5, start(dir, List.of("/bin/sh", "-c", "exit $(cat code)"), "default"));
        // A relative command found in neither place is refused with a fixed message rather than
        // started.
        assertEquals("Invalid command", assertThrows(InvalidConfigException.class,
                () -> start(dir, List.of("bin/none"), "u")).getMessage());
        // A uuid that climbs out with .. is refused, and the message quotes it as given.
        assertEquals("Invalid work directory: ../u", assertThrows(InvalidConfigException.class,
                () -> start(dir, List.of("run"), "../u")).getMessage());
        // An environment.json in the uuid folder that holds a JSON array makes start fail, and
        // only the prefix of the message is checked.
        Files.writeString(dir.resolve("u/environment.json"), "[1]");
        assertTrue(assertThrows(InvalidConfigException.class, () -> start(dir, List.of("run"), "u"))
                .getMessage().startsWith("Invalid environment file"));
    }
}
