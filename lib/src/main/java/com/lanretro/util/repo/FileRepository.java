package com.lanretro.util.repo;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Configurations kept in a directory tree. A folder is a directory under the root
 * holding a ".metadata" file; a configuration is a "&lt;uuid&gt;.json" file directly in a folder.
 * Symbolic links are never followed, and a "&lt;uuid&gt;/" directory next to "&lt;uuid&gt;.json" is that
 * configuration's work directory, not a folder.
 */
public class FileRepository {
    private static final String Metadata = ".metadata";
    private static final String Suffix = ".json";
    private static final LinkOption NoFollow = LinkOption.NOFOLLOW_LINKS;

    private final Path root;

    public FileRepository(String root) {
        // Made absolute and normalized once, so the root does not depend on the working directory
        // at later calls.
        this.root = Paths.get(root).toAbsolutePath().normalize();
    }

    /**
     * Creates the root directory when it is missing.
     */
    public void ensureExists() throws IOException {
        Files.createDirectories(root);
    }

    /**
     * @return the folder directory &lt;root&gt;/&lt;path&gt;
     */
    public Path resolve(String path) {
        return root.resolve(path);
    }

    /**
     * @return the configuration file &lt;root&gt;/&lt;path&gt;/&lt;uuid&gt;.json
     */
    public Path resolve(String path, String uuid) {
        return resolve(path).resolve(uuid + Suffix);
    }

    /**
     * @return one map per directory directly under the root: its path and its .metadata, if any
     */
    public List<Map<String, Object>> listRoot() throws IOException {
        // A missing root lists as empty instead of failing when the directory is opened.
        return Files.isDirectory(root) ? folders(null) : new ArrayList<>();
    }

    /**
     * @return one map per directory directly under path, or empty when path is not a directory
     */
    public Optional<List<Map<String, Object>>> listFolder(String path) throws IOException {
        // With NoFollow, a link to a directory counts as not a directory.
        return Files.isDirectory(resolve(path), NoFollow) ? Optional.of(folders(path)) : Optional.empty();
    }

    /**
     * @return every configuration in path and in the directories below it, or empty when path is
     *         not a directory
     */
    public Optional<List<Map<String, Object>>> list(String path) throws IOException {
        if (!Files.isDirectory(resolve(path), NoFollow)) {
            return Optional.empty();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // Depth-first: a folder's configurations in name order, then each subfolder's in turn.
        collect(path, list);
        return Optional.of(list);
    }

    /**
     * @return the folder's .metadata, or empty when the folder has none
     */
    public Optional<Map<String, Object>> readFolder(String path) throws IOException {
        return readMap(resolve(path).resolve(Metadata));
    }

    /**
     * @return the configuration with its "path" and "uuid", or empty when it is not there
     */
    public Optional<Map<String, Object>> read(String path, String uuid) throws IOException {
        // "path" and "uuid" are added to the returned copy only, never written to the file.
        return readMap(resolve(path, uuid)).map(config -> located(config, path, uuid));
    }

    /**
     * Stores a new configuration with revision 1.
     *
     * @return the stored configuration, or empty when that uuid exists already
     */
    public Optional<Map<String, Object>> create(String path, String uuid, Map<String, Object> config) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>(config);
        // Any "revision" in config is overwritten with 1.
        data.put("revision", 1);
        try {
            // CREATE_NEW makes the existence check and the creation one atomic step, so two
            // creates with one uuid cannot both succeed.
            Files.write(resolve(path, uuid), Json.format(data).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException e) {
            return Optional.empty();
        }
        return Optional.of(located(data, path, uuid));
    }

    /**
     * Replaces a configuration, its revision being the stored one plus 1.
     *
     * @return the stored configuration, or empty when it is not there
     */
    public Optional<Map<String, Object>> update(String path, String uuid, Map<String, Object> config) throws IOException {
        Optional<Map<String, Object>> stored = readMap(resolve(path, uuid));
        if (stored.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Object> data = new LinkedHashMap<>(config);
        // Any revision in config is ignored. A stored file without a numeric revision counts as 0,
        // so it gets 1.
        data.put("revision", revision(stored.get()) + 1);
        write(path, uuid, data);
        return Optional.of(located(data, path, uuid));
    }

    /**
     * Sets the "enabled" flag of a configuration.
     *
     * @return false when the configuration is not there
     */
    public boolean enable(String path, String uuid, boolean enabled) throws IOException {
        Optional<Map<String, Object>> stored = readMap(resolve(path, uuid));
        // Other fields, revision included, stay as stored; the revision is not raised.
        stored.ifPresent(config -> config.put("enabled", enabled));
        if (stored.isPresent()) {
            write(path, uuid, stored.get());
        }
        return stored.isPresent();
    }

    /**
     * @return the "enabled" flag (true when missing), or empty when the configuration is not there
     */
    public Optional<Boolean> isEnabled(String path, String uuid) throws IOException {
        // Only a stored boolean false disables; a missing flag or the string "false" reads as
        // enabled.
        return readMap(resolve(path, uuid)).map(config -> !Boolean.FALSE.equals(config.get("enabled")));
    }

    /**
     * Deletes a configuration when its stored revision is the given one (or it has none).
     *
     * @return -1 when it is not there, 0 when deleted, else the stored revision
     */
    public int delete(String path, String uuid, Number revision) throws IOException {
        Optional<Map<String, Object>> stored = readMap(resolve(path, uuid));
        if (stored.isEmpty()) {
            return -1;
        }
        int current = revision(stored.get());
        // A file without a "revision" key is deleted whatever revision is given. Otherwise the
        // given revision must match, and null never matches; stored 3 with 2 given returns 3.
        if (stored.get().containsKey("revision") && (revision == null || revision.intValue() != current)) {
            return current;
        }
        Files.delete(resolve(path, uuid));
        return 0;
    }

    @Override
    public String toString() {
        return root.toString();
    }

    private List<Map<String, Object>> folders(String path) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String name : directories(path)) {
            // Paths are joined with "/" and are relative to the root.
            String folder = path == null ? name : path + "/" + name;
            // A folder without .metadata is still listed, with only its "path".
            Map<String, Object> map = readFolder(folder).orElseGet(LinkedHashMap::new);
            map.put("path", folder);
            list.add(map);
        }
        return list;
    }

    private void collect(String path, List<Map<String, Object>> list) throws IOException {
        for (Path file : entries(resolve(path)).values()) {
            String name = file.getFileName().toString();
            // Only regular files count; links and directories named *.json are skipped.
            if (name.endsWith(Suffix) && Files.isRegularFile(file, NoFollow)) {
                String uuid = name.substring(0, name.length() - Suffix.length());
                read(path, uuid).ifPresent(list::add);
            }
        }
        for (String name : directories(path)) {
            collect(path + "/" + name, list);
        }
    }

    /**
     * @return the names of the directories under path (the root when null), less links and work
     *         directories, sorted
     */
    private List<String> directories(String path) throws IOException {
        Map<String, Path> entries = entries(path == null ? root : resolve(path));
        List<String> names = new ArrayList<>();
        entries.forEach((name, dir) -> {
            // A directory beside its "<name>.json" is that configuration's work directory, not a
            // folder; links are excluded by NoFollow.
            if (Files.isDirectory(dir, NoFollow) && !entries.containsKey(name + Suffix)) {
                names.add(name);
            }
        });
        return names;
    }

    private static Map<String, Path> entries(Path dir) throws IOException {
        // Sorted by name, so listings do not depend on the file system's order.
        Map<String, Path> entries = new TreeMap<>();
        // The directory handle is closed even when iteration throws.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            stream.forEach(entry -> entries.put(entry.getFileName().toString(), entry));
        }
        return entries;
    }

    private void write(String path, String uuid, Map<String, Object> config) throws IOException {
        // Creates or truncates the file and writes it in place.
        Files.write(resolve(path, uuid), Json.format(config).getBytes(StandardCharsets.UTF_8));
    }

    private static Optional<Map<String, Object>> readMap(Path file) throws IOException {
        // Missing files, directories and links all read as absent.
        if (!Files.isRegularFile(file, NoFollow)) {
            return Optional.empty();
        }
        try {
            // Fully qualified because Files here is java.nio.file.Files.
            Object data = com.lanretro.lib.util.Files.readJson(file);
            // JSON that is not an object, such as an array, a number or a blank file, reads as
            // absent; text that is not JSON throws IllegalArgumentException. The copy is mutable
            // for callers.
            return data instanceof Map ? Optional.of(new LinkedHashMap<>(Message.cast(data))) : Optional.empty();
        } catch (NoSuchFileException e) {
            return Optional.empty();
        }
    }

    private static Map<String, Object> located(Map<String, Object> config, String path, String uuid) {
        Map<String, Object> map = new LinkedHashMap<>(config);
        map.put("path", path);
        map.put("uuid", uuid);
        return map;
    }

    private static int revision(Map<String, Object> config) {
        Object revision = config.get("revision");
        // A fractional revision is truncated; a missing or non-numeric one counts as 0.
        return revision instanceof Number ? ((Number) revision).intValue() : 0;
    }

}
