/*
 * Runs the repo service end to end. It reads etc/repo_dx.json, points the first module's home at a
 * temporary folder, and feeds three JSON request lines to Application.run. It then checks the
 * stored record, the reply lines written to the output stream, and the user names on the events of
 * the audit logger.
 */
package com.lanretro.dx.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class RepoServiceTest {
    /** A token whose sub holds {"uri":"/users/alice"}, as in the README. */
    private static final String ALICE = "Bearer eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ7XCJ1cmlcIjpcIi91c2Vycy9hbGljZVwifSJ9.c2ln";

    @Test
    void createStoresTheConfigRepliesAndNotifies(@TempDir Path dir) throws Exception {
        Map<String, Object> config = Json.parse(Files.readString(Paths.get("etc/repo_dx.json")));
        List<Map<String, Object>> modules = com.lanretro.lib.msg.Message.cast(config.get("modules"));
        // Only the first module's home is changed so that records land under the temporary folder;
        // the rest of the configuration file is used as it is.
        modules.get(0).put("home", dir.resolve("repo").toString());
        Path file = Files.writeString(dir.resolve("repo_dx.json"), Json.toString(config));
        Files.createDirectories(dir.resolve("repo/syslog"));
        Files.writeString(dir.resolve("repo/syslog/.metadata"),
                "{required: ['name'], properties: {name: {type: 'string'}, port: {type: 'integer', default: 514}}}");
        // In each request the data id selects the operation, 4 on the first and third lines and 5
        // on the second, and reply_to in meta is echoed back.
        String input = "{\"meta\": {\"reply_to\": \"a\"}, \"data\": {\"id\": 4, \"path\": \"syslog\", \"name\": \"s\", \"uuid\": \"u1\"}}\n"
                // a read by alice, then an anonymous create: its audit line names no user
                + "{\"meta\": {\"reply_to\": \"a\", \"authorization\": \"" + ALICE + "\"}, \"data\": {\"id\": 5, \"path\": \"syslog\", \"uuid\": \"u1\"}}\n"
                + "{\"meta\": {\"reply_to\": \"a\"}, \"data\": {\"id\": 4, \"path\": \"syslog\", \"name\": \"t\", \"uuid\": \"u2\"}}\n";
        List<String> auditUsers = new ArrayList<>();
        AppenderBase<ILoggingEvent> audit = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                // Records the user_name that each audit event carries in its MDC.
                auditUsers.add(event.getMDCPropertyMap().get("user_name"));
            }
        };
        // The appender has to be started, because logback passes nothing to an appender that is
        // not started.
        audit.start();
        ((Logger) LoggerFactory.getLogger("audit")).addAppender(audit);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Application(file).run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        // Two audit events are expected, and neither carries a user name.
        assertEquals(Arrays.asList(null, null), auditUsers);

        List<Map<String, Object>> lines = new ArrayList<>();
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            lines.add(Json.parse(line));
        }
        Map<String, Object> stored = Json.parse(Files.readString(dir.resolve("repo/syslog/u1.json")));
        // The stored file holds the request data plus port 514 from the schema default and
        // revision 1, but not uuid, which is the file name; the reply adds the uuid back.
        assertEquals(Map.of("id", 4, "path", "syslog", "name", "s", "port", 514, "revision", 1), stored);
        stored.put("uuid", "u1");
        // The first reply keeps reply_to and adds status 201. The second, for the read, has an
        // empty meta and the same record, and the third line is not checked.
        assertEquals(Map.of("meta", Map.of("reply_to", "a", "status", 201), "data", stored), lines.get(0));
        assertEquals(Map.of("meta", Map.of(), "data", stored), lines.get(1));
    }
}
