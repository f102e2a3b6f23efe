/*
 * Sets up an application service while the module initializes. It first runs the move, copy and
 * create file steps listed under "application.config", then installs or upgrades the service
 * folder under the configured home and points its "home" symbolic link at this service's home
 * directory. It ends by recording the service's name and version in a shared JSON version file.
 * The version file is updated whether or not a service path is configured.
 */
package com.lanretro.dx.launcher;

import com.lanretro.lib.app.InvalidConfigError;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationInstaller extends SimpleModule {

    private final static Logger logger = LoggerFactory.getLogger(ApplicationInstaller.class);

    private final Settings      config;

    public ApplicationInstaller(Settings config) {
        super(config);
        this.config = config;
    }

    @Override
    public void init() throws Exception {
        super.init();

        // The service home is the source root for the moves and copies, the target of the symbolic
        // link, and the folder whose name supplies the recorded version.
        final Path home = config.folder().orElseThrow(() -> new InvalidConfigError("Cannot find the service home directory"));

        final Settings service = config.getSettings("application");
        final Settings app = service.getSettings("config");

        if (app != null) {
            Collection<Map<String, ?>> files;

            // Moves run before copies and copies before creates. Sources resolve against the
            // service home, but destinations are only normalized and are not joined to it.
            // Overwrite is on only for an actual Boolean true, so a missing value or the string
            // "true" leaves it off.
            files = app.get("$move");

            if (!Lists.isEmpty(files)) {
                for (Map<String, ?> file : files) {
                    Config.move(home.resolve((String) file.get("source")), resolve((String) file.get("dest")),
                        Boolean.TRUE.equals(file.get("overwrite")));
                }
            }

            files = app.get("$copy");

            if (!Lists.isEmpty(files)) {
                for (Map<String, ?> file : files) {
                    Config.copy(home.resolve((String) file.get("source")), resolve((String) file.get("dest")),
                        Message.cast(file.get("exclude")), Boolean.TRUE.equals(file.get("overwrite")));
                }
            }

            files = app.get("$create");

            if (!Lists.isEmpty(files)) {
                for (Map<String, ?> file : files) {
                    Config.create(resolve((String) file.get("dest")), file.get("data"),
                        Boolean.TRUE.equals(file.get("overwrite")));
                }
            }
        }

        final String path = service.getString("path");

        if (path != null) {
            final String apps = config.getString("home");
            final String appName = service.getString("name");
            final String defApp = service.getString("default");

            final Path appPath = Paths.get(apps, path);
            final Path link = appPath.resolve("home");

            // An existing symbolic link means an upgrade. The link is deleted here because
            // Files.createSymbolicLink below fails if the link path already exists.
            if (Files.isSymbolicLink(link)) {
                if (logger.isInfoEnabled()) logger.info("Upgrade '{}' -> {}", appName, appPath);
                Files.deleteIfExists(link);
            } else {
                // A fresh install needs the service path to be absent. An existing plain folder or
                // file there is treated as a configuration error rather than reused.
                if (Files.exists(appPath)) {
                    logger.error("Service path '{}' exists", appPath);
                    throw new InvalidConfigError("Service home directory exists");
                }

                if (logger.isInfoEnabled()) logger.info("Install '{}' -> {}", appName, appPath);

                Files.createDirectories(appPath);

                if (logger.isInfoEnabled()) logger.info("Created a new folder: {}", appPath);

                Files.write(appPath.resolve(".metadata"),
                            String.format("{name: '%s'}", appName).getBytes(StandardCharsets.UTF_8));
            }

            // Copy the default application file into the service path
            if (!Strings.isEmpty(defApp)) {
                // The default application file is copied with overwrite on, so an upgrade replaces
                // the earlier copy.
                Config.copy(home.resolve(defApp), appPath.resolve(defApp), Collections.emptyList(), true);
            }

            Files.createSymbolicLink(link, home);

            if (logger.isInfoEnabled()) logger.info("Created link: {}", link);
        } else if (logger.isInfoEnabled())
            logger.info("Missing service path in {}", service);

        // Runs even when no service path is configured.
        updateVersionFile(home);
    }

    /**
     * Only normalizes, with no base folder, so "a/./b/../c" becomes "a/c" and a relative path
     * stays relative.
     */
    private static Path resolve(String path) {
        return Paths.get(path).normalize();
    }

    /**
     * Constant names are used as the JSON keys of the version file's sections.
     */
    private enum Section {
        core, collectors, forwarders, others
    }

    /**
     * Matched by exact name and checked only after the collector and forwarder suffixes.
     */
    private static final Set<String> CoreServices = new HashSet<>(8);
    static {
        CoreServices.add("archives_dx");
        CoreServices.add("launcher_dx");
        CoreServices.add("logback_dx");
        CoreServices.add("logger_dx");
        CoreServices.add("repo_dx");
        CoreServices.add("stats_dx");
    }

    private static final String VersionFile = "icdx.json";
    private static final String VersionDir = "portal_dx";

    /**
     * For a service path "/opt/x/stats_dx-1.2.3", the file is "/opt/x/portal_dx/icdx.json" with
     * name "stats_dx" and version "1.2.3". Splitting with limit 2 keeps later dashes in the
     * version, so "a-1.0-rc" gives "1.0-rc".
     */
    private static void updateVersionFile(Path servicePath) {
        final String icdxHome = servicePath.getParent().toString();

        Path path = Paths.get(icdxHome, VersionDir, VersionFile).normalize();

        // Nothing happens if the version file does not already exist.
        if (Files.exists(path)) {
            Settings versions;

            String serviceName = servicePath.getFileName().toString();
            String[] parts = serviceName.split("-", 2);

            if (parts.length == 2) {
                try {
                    versions = SimpleSettings.load(path.toString());

                    String name = parts[0];
                    String version = parts[1];

                    Map<String, String> data = section(versions, name);
                    // The previous value is null for a new service, and Strings.isEmpty then
                    // reports an addition.
                    String oldVersion = data.put(name, version);

                    // The file is rewritten only when the version actually changed.
                    if (!version.equals(oldVersion)) {
                        if (Strings.isEmpty(oldVersion))
                            System.out.printf("Added a new service %s %s\n", name, version);
                        else
                            System.out.printf("Updated service %s %s to %s\n", name, oldVersion, version);
                        String json = Json.format(versions.toMap());
                        Files.write(path, json.getBytes(StandardCharsets.UTF_8));
                    } else {
                        System.out.printf("Updated service %s %s\n", name, version);
                    }
                } catch (IOException e) {
                    // Load and write failures are logged and swallowed, so installation still
                    // succeeds.
                    logger.warn("Unable to update the ICDx version file: {}", path, e);
                }
            } else {
                logger.warn("No version found in: {}", serviceName);
            }
        }
    }

    /**
     * A missing section is created as an empty insertion-ordered map and stored under the
     * section's name through versions.toMap().
     */
    private static Map<String, String> section(Settings versions, String name) {
        Section section = findSection(name);
        Map<String, String> data = versions.get(section.name());

        if (data == null) {
            Map<String, String> newSection = new LinkedHashMap<>();
            versions.toMap().put(section.name(), newSection);
            return newSection;
        }

        return data;
    }

    /**
     * Suffixes are tested before the core set, so "x_col_dx" is a collector and any unmatched name
     * falls into "others".
     */
    private static Section findSection(String name) {
        if (name.endsWith("_col_dx")) return Section.collectors;
        if (name.endsWith("_fwd_dx")) return Section.forwarders;
        if (CoreServices.contains(name)) return Section.core;

        return Section.others;
    }
}
