/*
 * Serves repository requests from a folder tree on disk. Each overridden handler reads the
 * request's path, uuid and other fields, calls the FileRepository opened at construction, and
 * reports the outcome to the consumer supplied by RepositoryModule as an HTTP-style status code
 * and a body map. The create, update and new-config handlers first load the folder's metadata with
 * readFolder and use it as a JSON schema, both to check required attributes and to build or
 * generate a config. These handlers and enable answer 400 "Invalid path" when the folder has no
 * metadata, while the list and read handlers answer 404 on an empty result.
 */
package com.lanretro.dx.repo;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.Uuid;
import com.lanretro.util.app.InvalidConfigException;
import com.lanretro.util.json.IllegalValueException;
import com.lanretro.util.json.JsonSchema;
import com.lanretro.util.repo.FileRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRepositoryModule extends RepositoryModule {
    private static final Logger logger = LoggerFactory.getLogger(FileRepositoryModule.class);

    /**
     * Settings key for the repository root directory; when the key is absent, the
     * RepositoryDefaultPath value is used.
     */
    private static final String RepositoryPath = "home";
    private static final String RepositoryDefaultPath = "repo";

    /**
     * Status codes passed to the consumer. RepositoryModule's reply lambdas compare them with
     * HttpURLConnection constants, so they must stay the standard HTTP numbers.
     */
    private static final Integer OK = 200;
    private static final Integer Conflict = 409;
    private static final Integer Created = 201;
    private static final Integer Not_Found = 404;
    private static final Integer Bad_Request = 400;

    /**
     * Starting entries for error bodies: each 404 or 400 body built with Maps.b(...).p("message",
     * ...) carries a "status" entry next to its message.
     */
    private static final Map<String, Object> NotFound = Collections.singletonMap("status", Not_Found);
    private static final Map<String, Object> BadRequest = Collections.singletonMap("status", Bad_Request);

    private final FileRepository repo;

    /**
     * Opens the repository under the configured root and calls ensureExists before returning, so
     * the root is prepared before any request reaches a handler. An IOException from either step
     * fails construction.
     */
    public FileRepositoryModule(Settings config, Source<Message> source, Sink<Message> sink) throws IOException {
        super(config, source, sink);
        repo = new FileRepository(config.getString(RepositoryPath, RepositoryDefaultPath));
        repo.ensureExists();
    }

    @Override
    protected void categories(BiConsumer<Integer, Map<String, Object>> consumer) throws IOException {
        // Takes no request input. The repository's string form goes out as "home", and
        // RepositoryModule projects the body with Repository.projectList before replying.
        consumer.accept(OK, Maps.of("home", repo.toString(), "list", repo.listRoot()));
    }

    @Override
    protected void configurations(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("configurations - message: {}", msg);
        }
        String path = msg.getString("path");
        // An empty result from listFolder is answered with 404 and an empty body, which
        // RepositoryModule's handleListResponse replaces with an "Invalid path" message.
        Optional<List<Map<String, Object>>> list = repo.listFolder(path);
        if (list.isPresent()) {
            consumer.accept(OK, Maps.of("home", repo.toString(), "list", list.get()));
        } else {
            consumer.accept(Not_Found, Collections.emptyMap());
        }
    }

    @Override
    protected void applications(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("applications - message: {}", msg);
        }
        String path = msg.getString("path");
        // Same shape as configurations but uses repo.list instead of listFolder; both replies go
        // through the same list handling in RepositoryModule.
        Optional<List<Map<String, Object>>> optionalList = repo.list(path);
        if (optionalList.isPresent()) {
            consumer.accept(OK, Maps.of("home", repo.toString(), "list", optionalList.get()));
        } else {
            consumer.accept(Not_Found, Collections.emptyMap());
        }
    }

    @Override
    protected void create(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException {
        if (logger.isDebugEnabled()) {
            logger.debug("create - message: {}", msg);
        }
        String path = msg.getString("path");
        Optional<Map<String, Object>> meta = repo.readFolder(path);
        if (meta.isPresent()) {
            try {
                // validate returns the names of required attributes absent from the request, and a
                // non-empty list becomes a 400 naming them. An IllegalValueException from validate
                // or from building the config becomes a 400 with the exception's own map.
                List<String> missing = JsonSchema.validate(meta.get(), msg.toMap());
                if (missing.isEmpty()) {
                    Map<String, Object> data = msg.toMap();

                    // The uuid is taken out of the data before the schema builds the stored config
                    // and is passed to create separately. newUuid generates one when the request
                    // had none.
                    String uuid = (String) data.remove("uuid");
                    Optional<Map<String, Object>> config = repo
                            .create(path, newUuid(uuid), JsonSchema.create(meta.get(), data));
                    // Only a present result produces the 201 reply, and RepositoryModule posts a
                    // create notification only for status 201.
                    config.ifPresent(map -> consumer.accept(Created, map));
                } else {
                    consumer.accept(
                            Bad_Request,
                            Maps.b(BadRequest).p("message", "Missing required attributes: " + Strings.listToString(missing)));
                }
            } catch (IllegalValueException e) {
                consumer.accept(Bad_Request, e.asMap());
            }
        } else {
            consumer.accept(Bad_Request, Maps.b(BadRequest).p("message", "Invalid path: " + path));
        }
    }

    @Override
    protected void newConfig(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException {
        if (logger.isDebugEnabled()) {
            logger.debug("newConfig - message: {}", msg);
        }
        String path = msg.getString("path");
        Optional<Map<String, Object>> meta = repo.readFolder(path);
        if (meta.isPresent()) {
            consumer.accept(OK, JsonSchema.generate(meta.get()));
        } else {
            consumer.accept(Bad_Request, Maps.b(BadRequest).p("message", "Invalid path: " + path));
        }
    }

    @Override
    protected void read(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("read - message: {}", msg);
        }
        String path = msg.getString("path");
        String uuid = msg.getString("uuid");
        Optional<Map<String, Object>> optionalData = repo.read(path, uuid);
        if (optionalData.isPresent()) {
            consumer.accept(OK, optionalData.get());
        } else {
            consumer.accept(Not_Found, Collections.emptyMap());
        }
    }

    @Override
    protected void update(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException {
        if (logger.isDebugEnabled()) {
            logger.debug("update - message: {}", msg);
        }
        String path = msg.getString("path");
        String uuid = msg.getString("uuid");
        Optional<Map<String, Object>> meta = repo.readFolder(path);

        if (meta.isPresent()) {
            try {
                // Validation and building use the whole request map, including its uuid entry,
                // unlike create, which removes uuid first.
                List<String> missing = JsonSchema.validate(meta.get(), msg.toMap());
                if (missing.isEmpty()) {
                    Optional<Map<String, Object>> res = repo.update(path, uuid, JsonSchema.create(meta.get(), msg.toMap()));
                    if (res.isPresent()) {
                        Map<String, Object> data = res.get();
                        // If the returned map has a "status" entry, that Integer becomes the reply
                        // code; otherwise the code is 200. RepositoryModule notifies only on 200
                        // and builds its conflict text from the map's "revision" on 409.
                        consumer.accept((Integer) data.getOrDefault("status", OK), data);
                    } else {
                        consumer.accept(Not_Found, Maps.b(NotFound).p("message", "Configuration not found: " + uuid));
                    }
                } else {
                    consumer.accept(
                            Bad_Request,
                            Maps.b(BadRequest).p("message", "Missing required attributes: " + Strings.listToString(missing)));
                }
            } catch (IllegalValueException e) {
                consumer.accept(Bad_Request, e.asMap());
            }
        } else {
            consumer.accept(Bad_Request, Maps.b(BadRequest).p("message", "Invalid path: " + path));
        }
    }

    @Override
    protected void enable(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("enable - message: {}", msg);
        }
        String path = msg.getString("path");
        String uuid = msg.getString("uuid");
        Optional<Map<String, Object>> meta = repo.readFolder(path);

        if (meta.isPresent()) {
            // An "enabled" entry makes this a set request. Without it, the call only reports the
            // current state as 200 {"enabled": ...}. A non-Boolean value throws
            // ClassCastException, which RepositoryModule.consume answers with 400.
            Boolean enabled = (Boolean) msg.get("enabled");
            if (enabled != null) {
                if (repo.enable(path, uuid, (Boolean) msg.get("enabled", Boolean.FALSE))) {
                    // A 204 with a null body marks a successful change, and RepositoryModule sends
                    // the enable notification only for this status.
                    consumer.accept(204, null);
                } else {
                    consumer.accept(Not_Found, Maps.b(NotFound).p("message", "Configuration not found: " + uuid));
                }
            } else {
                Optional<Boolean> res = repo.isEnabled(path, uuid);
                if (res.isPresent()) {
                    consumer.accept(OK, Collections.singletonMap("enabled", res.get()));
                } else {
                    consumer.accept(Not_Found, Maps.b(NotFound).p("message", "Configuration not found: " + uuid));
                }
            }
        } else {
            consumer.accept(Bad_Request, Maps.b(BadRequest).p("message", "Invalid path: " + path));
        }
    }

    @Override
    protected void delete(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("delete - message: {}", msg);
        }
        // revision is cast to Number, so any numeric JSON value fits. The returned int selects the
        // reply: -1 gives 204 with no body, 0 gives 200 with a message, and any other value gives
        // 409 with that value as "revision". For example, 7 against a requested revision of 5
        // becomes "Current revision: 7, requested revision: 5" in RepositoryModule.
        int status = repo.delete(msg.getString("path"), msg.getString("uuid"), (Number) msg.get("revision"));
        switch (status) {
            case -1:
                consumer.accept(204, null);
                break;

            case 0:
                consumer.accept(OK, Maps.create("message", "Deleted configuration: " + msg.get("uuid")));
                break;

            default:
                consumer.accept(Conflict, Collections.singletonMap("revision", status));
                break;
        }
    }

    /**
     * Keeps a caller-supplied uuid as given and generates a new one only for null.
     */
    private static String newUuid(String uuid) {
        return uuid == null ? Uuid.create().toString() : uuid;
    }
}
