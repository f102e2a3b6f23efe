/*
 * Drives FileRepository over a JUnit temporary root. Folders carry a .metadata file and hold app
 * records stored as <uuid>.json. The tests cover listing, the record lifecycle with revisions, and
 * the enabled flag. repo() builds the repository on the root and calls ensureExists before each
 * test uses it.
 */
package com.lanretro.dx.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.util.repo.FileRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRepositoryTest {
    @TempDir
    Path root;

    private FileRepository repo() throws IOException {
        FileRepository repo = new FileRepository(root.toString());
        repo.ensureExists();
        return repo;
    }

    private static List<Object> paths(List<Map<String, Object>> list, String key) {
        return list.stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    @Test
    void listingFollowsNoLinksAndSkipsWorkDirectories(@TempDir Path template) throws IOException {
        // The template folder lies outside root and is reached only through symbolic links, so if
        // anything read from it appeared in a listing, that would show a link had been followed.
        Files.writeString(template.resolve("x.json"), "{name: 'template'}");
        Path syslog = Files.createDirectories(root.resolve("collectors/syslog"));
        Files.writeString(root.resolve("collectors/.metadata"), "{name: 'Collectors'}");
        Files.writeString(syslog.resolve(".metadata"), "{}");
        Files.createSymbolicLink(syslog.resolve("home"), template);
        Files.createSymbolicLink(root.resolve("linked"), template);
        Files.writeString(syslog.resolve("a1.json"), "{name: 'one', cmd_line: ['run']}");
        // The path resolves to syslog/a1/b2.json, inside the work directory of uuid a1, so the app
        // listing must not report it.
        Files.writeString(Files.createDirectories(syslog.resolve("a1/etc")).resolve("../b2.json"), "{name: 'work'}");
        FileRepository repo = repo();

        List<Map<String, Object>> roots = repo.listRoot();
        // The root-level link linked is left out, so only collectors appears, and its name is
        // taken from its .metadata.
        assertEquals(List.of("collectors"), paths(roots, "path"));
        assertEquals("Collectors", roots.get(0).get("name"));
        assertEquals(List.of("collectors/syslog"), paths(repo.listFolder("collectors").get(), "path"));
        List<Map<String, Object>> apps = repo.list("collectors").get();
        assertEquals(List.of("one"), paths(apps, "name"));
        assertEquals("collectors/syslog", apps.get(0).get("path"));
        // The uuid is the record's file name without .json, and path is the folder that holds it.
        assertEquals("a1", apps.get(0).get("uuid"));
        assertEquals(Optional.empty(), repo.list("nowhere"));
        // home is a symbolic link, so listing through it gives the same empty result as a missing
        // folder.
        assertEquals(Optional.empty(), repo.listFolder("collectors/syslog/home"));
        assertEquals(Optional.empty(), repo.readFolder("nowhere"));
        assertEquals(root.resolve("collectors/syslog/a1.json"), repo.resolve("collectors/syslog", "a1"));
    }

    @Test
    void revisionsCountWritesAndGuardDeletes() throws IOException {
        Files.createDirectories(root.resolve("f"));
        FileRepository repo = repo();

        // create starts the revision at 1, and creating an existing uuid returns empty rather than
        // overwriting the record.
        assertEquals(1, repo.create("f", "u", Map.of("name", "n")).get().get("revision"));
        assertEquals(Optional.empty(), repo.create("f", "u", Map.of("name", "other")));
        // A revision passed in the update data is ignored, and the stored revision goes from 1 to
        // 2.
        Map<String, Object> updated = repo.update("f", "u", Map.of("name", "m", "revision", 9)).get();
        assertEquals(2, updated.get("revision"));
        assertEquals("m", repo.read("f", "u").get().get("name"));
        assertEquals(Optional.empty(), repo.update("f", "none", Map.of("revision", 1)));

        // delete takes an expected revision. A stale 1 against the stored 2 returns 2 and deletes
        // nothing, a matching 2 deletes and returns 0, and a later delete finds no record and
        // returns -1.
        assertEquals(2, repo.delete("f", "u", 1));
        assertEquals(0, repo.delete("f", "u", 2));
        assertEquals(-1, repo.delete("f", "u", 2));
        assertFalse(Files.exists(repo.resolve("f", "u")));
    }

    @Test
    void enabledFlagDefaultsToTrue() throws IOException {
        Files.createDirectories(root.resolve("f"));
        Files.writeString(root.resolve("f/u.json"), "{name: 'n'}");
        FileRepository repo = repo();

        // A record without an enabled key reads as enabled. For a missing record, enable returns
        // false and isEnabled returns empty.
        assertEquals(Optional.of(true), repo.isEnabled("f", "u"));
        assertTrue(repo.enable("f", "u", false));
        assertEquals(Optional.of(false), repo.isEnabled("f", "u"));
        assertFalse(repo.enable("f", "none", true));
        assertEquals(Optional.empty(), repo.isEnabled("f", "none"));
    }
}
