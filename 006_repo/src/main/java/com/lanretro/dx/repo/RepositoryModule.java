/*
 * Routes each incoming control message to a handler by its command id and checks that the required
 * parameters are present. The subclass then does the repository work and answers through a
 * callback that turns status and body into a reply put on the outbox. Successful create (201),
 * update (200), enable (204) and delete (200) replies also write an audit entry when the audit
 * logger allows info, and post a notification on the notify sink. That sink's name comes from
 * settings, and the sink is resolved in init. Per-request log context lives in the SLF4J MDC:
 * consume sets the user name, and audit fields are added around each audit entry and then cleared.
 */
package com.lanretro.dx.repo;

import com.lanretro.lib.msg.ControlMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.util.app.InvalidConfigException;
import com.lanretro.util.app.SupervisorModule;
import com.lanretro.util.repo.Repository;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * 
 * The class handles messages originating from <b><i>consume()</i></b>.
 * 
 * <p>Whether message is dispatched to according methods depends on <b>Repository.Commands</b> value.
 * 
 * <p> If the API request does not perform write (Create , Update, Enable, Delete
 * operations), only a reply message is generated.
 * 
 * <p> If the API request does perform a write, two messages are produced, one for
 * the reply and another update message.  The later gets posted to the {@link RepositoryModule#notify(Message)}.
 * 
 * 
 */
public abstract class RepositoryModule extends SupervisorModule {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryModule.class);
    /**
     * Separate logger named "audit"; the markers below tag its entries by operation, apart from
     * the class logger.
     */
    private static final Logger audit = LoggerFactory.getLogger("audit");

    private static final Marker Created = MarkerFactory.getMarker("audit/create");
    private static final Marker Updated = MarkerFactory.getMarker("audit/update");
    private static final Marker Deleted = MarkerFactory.getMarker("audit/delete");

    /*
     * Settings key naming the sink that receives update messages for write operations
     */
    private static final String NotifySink = "notify";

    /**
     * Sink name read in the constructor. The sink itself is looked up in init after super.init and
     * stays null until then, so notify() must not be called before init.
     */
    private final String notifySink;
    private Sink<Message> notify;

    protected RepositoryModule(Settings config, Source<Message> source, Sink<Message> sink) {
        super(config, source, sink);
        this.notifySink = config.getString(NotifySink);
    }

    @Override
    public void init() throws Exception {
        super.init();
        // A missing sink falls back to Sink.nullSink(), so notifications still have a target when
        // no notify sink is configured.
        notify = getSink(notifySink).orElse(Sink.nullSink());
    }

    @Override
    @SuppressWarnings("resource")
    protected void terminated() {
        // The notify sink is closed before the superclass shuts down.
        notify.close();
        super.terminated();
    }

    /**
     * Common message handler for all API requests.
     * It takes the request Message, process and route result to outbox queue.
     * For successful write operations, an update message is
     * produced and posted to notify queue.
     *
     * @param msg ApiMessage
     * @throws InterruptedException
     */
    protected void consume(ControlMessage msg) throws InterruptedException {
        try {
            // The command is chosen by the message id through the enum's valueOf, so the id must
            // match a constant name exactly, case included.
            Repository.Commands command = Repository.Commands.valueOf(msg.id());
            if (logger.isDebugEnabled()) {
                logger.debug("consume - command: {}. {}", command, msg);
            }
            /*
             * Populate MDC with the user name taken from the authorization token
             */
            String authorization = (String) msg.metadata("authorization");
            // The user name is put into MDC only when both the token and the decoded name are
            // non-empty, so audit lines for anonymous requests carry no user_name, not even the
            // previous request's.
            MDC.remove("user_name");
            if (!Strings.isEmpty(authorization)) {
                String userName = TokenDecoder.userName(authorization);
                if (!Strings.isEmpty(userName)) {
                    MDC_put("user_name", userName);
                }
            }

            switch (command) {
                case Categories:
                    accept(msg, this::categories);
                    break;

                case Configurations:
                    accept(msg, this::configurations);
                    break;

                case Applications:
                    accept(msg, this::applications);
                    break;

                case Create:
                    accept(msg, this::create);
                    break;

                case Read:
                    accept(msg, this::read);
                    break;

                case Update:
                    accept(msg, this::update);
                    break;

                case Delete:
                    accept(msg, this::delete);
                    break;

                case Enable:
                    accept(msg, this::enable);
                    break;

                case New:
                    accept(msg, this::newConfig);
                    break;

                // Tells apart a request whose id is present but unusable from one with no id at
                // all.
                case Invalid: {
                    if (msg.contains("id")) {
                        badRequest("Illegal request id: " + msg.get("id"), msg);
                    } else {
                        badRequest("Missing required parameter: [id]", msg);
                    }
                    break;
                }

                default:
                    badRequest("Illegal (unhandled) request id: " + msg.get("id"), msg);
                    break;
            }
        } catch (IOException e) {
            // An IOException from any handler becomes a server error carrying the request
            // metadata. A ClassCastException, such as from a field of the wrong type, becomes a
            // 400. InterruptedException is not caught and leaves consume.
            logger.error(String.format("failed request: %s, meta: %s", msg, msg.metadata()), e);
            serverError(e.toString(), msg.metadata());
        } catch (ClassCastException ex) {
            badRequest("Invalid request object: " + ex.getMessage(), msg);
        }
    }

    /**
     * Post ApiMesage update message to notify queue.
     * 
     * @param msg ApiMesage update message
     */
    protected void notify(Message msg) {
        notify.offer(msg);
    }

    /**
     * Target type for the dispatch in consume: a method reference of this shape resolves to the
     * private one-argument handler rather than the abstract two-argument overload of the same
     * name.
     */
    @FunctionalInterface
    private interface ApiTask {
        void accept(Message msg) throws IOException, InterruptedException;
    }

    /**
     * Body of a reply callback; reply decides what happens when it is interrupted.
     */
    @FunctionalInterface
    private interface InterruptibleTask {
        void run() throws InterruptedException;
    }

    /**
     * Subclass hooks: each does the repository work for one command and reports by calling the
     * consumer with a status and body. The private overloads below decide which reply and
     * notification follow from that pair, comparing statuses with HttpURLConnection constants.
     */
    protected abstract void categories(BiConsumer<Integer, Map<String, Object>> consumer) throws IOException;

    protected abstract void configurations(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException;

    protected abstract void applications(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException;

    protected abstract void read(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException;

    protected abstract void update(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException;

    protected abstract void enable(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException;

    protected abstract void delete(Message msg, BiConsumer<Integer, Map<String, Object>> consumer) throws IOException;

    protected abstract void create(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException;

    protected abstract void newConfig(Message msg, BiConsumer<Integer, Map<String, Object>> consumer)
            throws IOException, InvalidConfigException;

    /**
     * Eval configuration categories.
     * 
     * @param msg API request
     * @throws IOException
     */
    private void categories(Message msg) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("categories - message: {}", msg);
        }
        // No parameters are required. The callback is wrapped in reply because BiConsumer cannot
        // throw the InterruptedException that put may raise.
        categories((Integer status, Map<String, Object> response) -> reply(() -> {
            if (logger.isDebugEnabled()) {
                logger.debug("categories (lambda) - message: {}, status: {}", msg, status);
            }
            put(message(Repository.projectList(response, msg), msg.metadata(), status));
        }));
    }

    /**
     * Eval list of configurations.
     * 
     * @param msg A message of {@link Repository.Commands#Configurations} type.
     * @throws IOException
     * @throws InterruptedException
     */
    private void configurations(Message msg) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("configurations - message: {}", msg);
        }
        // When ensure returns false, it has already sent the missing-parameter reply, so nothing
        // more is done.
        if (ensure(msg, "path")) {
            configurations(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("configurations (lambda) - message: {}, status: {}", msg, status);
                }
                handleListResponse(msg, status, response);
            }));
        }
    }

    /**
     * Eval list of applications.
     * 
     * @param msg A message of {@link Repository.Commands#Applications} type.
     * @throws IOException
     * @throws InterruptedException
     */
    private void applications(Message msg) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("applications - message: {}", msg);
        }
        if (ensure(msg, "path")) {
            applications(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("applications (lambda) - message: {}, status: {}", msg, status);
                }
                handleListResponse(msg, status, response);
            }));
        }
    }

    private void newConfig(Message msg)
            throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("newConfig - message: {}", msg);
        }
        // Replies with whatever the subclass generated from the folder schema. An
        // InvalidConfigException from the subclass is answered with 400 and the exception message.
        if (ensure(msg, "path")) {
            try {
                newConfig(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                    if (logger.isDebugEnabled()) {
                        logger.debug("newConfig (lambda) - message: {}, status: {}", msg, status);
                    }
                    put(message(response, msg.metadata(), status));
                }));
            } catch (InvalidConfigException e) {
                badRequest(e.getMessage(), msg);
            }
        }
    }

    /**
     * Create new configuration.
     * 
     * <p> Reply message is posted to outbox queue.  If the config creation
     * is successful, an update message is posted to notify queue.
     * 
     * @param msg {@link Repository.Commands#Create} message.
     * @throws IOException
     * @throws InterruptedException
     */
    private void create(Message msg)
            throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("create - message: {}", msg);
        }
        // Both path and name are required. && stops at the first missing one, so only that one is
        // reported.
        if (ensure(msg, "path") && ensure(msg, "name")) {
            try {
                create(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                    if (logger.isDebugEnabled()) {
                        logger.debug("create (lambda) - message: {}, status: {}", msg, status);
                    }
                    put(message(response, msg.metadata(), status));
                    // status is an Integer that unboxes for the comparison. Only 201 leads to a
                    // notification; any other status is logged as a warning with the Created
                    // marker on the audit logger.
                    if (status == HttpURLConnection.HTTP_CREATED) {
                        sendCreateMsg(response, msg.metadata());
                    } else {
                        audit.warn(Created, "Failed to create configuration: {}, response: {}", msg.getString("name"),
                                response);
                    }
                }));
            } catch (InvalidConfigException e) {
                badRequest(e.getMessage(), msg);
            }
        }
    }

    /**
     * Read configuration.
     * 
     * @param msg Server API request
     * @throws IOException
     * @throws InterruptedException
     */
    private void read(Message msg) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("read - message: {}", msg);
        }
        if (ensure(msg, "path") && ensure(msg, "uuid")) {
            read(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("read (lambda) - message: {}, status: {}", msg, status);
                }
                switch (status) {
                    // A 404 body is replaced by a fixed message that does not say whether the path
                    // or the uuid was wrong.
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        put(message(Maps.create("message", "Invalid path or uuid"), msg.metadata(), status));
                        break;

                    default:
                        put(message(response, msg.metadata(), status));
                        break;
                }
            }));
        }
    }

    /**
     * Update configuration.
     * 
     * <p> Reply message is posted to outbox queue; on success an update
     * message is posted to notify queue.
     * 
     * @param msg Update request from Server API
     * @throws IOException
     * @throws InterruptedException
     */
    private void update(Message msg) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("update - message: {}", msg);
        }
        // Path, uuid and revision must all be present before the subclass is called.
        if (ensure(msg, "path") && ensure(msg, "uuid") && ensure(msg, "revision")) {
            try {
                update(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                    if (logger.isDebugEnabled()) {
                        logger.debug("update (lambda) - message: {}, status: {}", msg, status);
                    }
                    Map<String, Object> meta = msg.metadata();
                    String uuid = msg.getString("uuid");

                    switch (status) {
                        // Only 200 counts as success, and the update notification is built from
                        // the reply body rather than the request.
                        case HttpURLConnection.HTTP_OK:
                            put(message(response, meta, status));
                            sendUpdateMsg(response, meta);
                            break;

                        // The body's "revision" is shown as the current one and the request's as
                        // the requested one; for example, body 4 and request 3 give "Current
                        // revision: 4, requested revision: 3".
                        case HttpURLConnection.HTTP_CONFLICT: {
                            String text = String.format(
                                    "Unable to update the config %s. Current revision: %s, requested revision: %s",
                                    uuid, response.get("revision"), msg.get("revision"));
                            put(message(Maps.create("message", text), meta, status));
                            break;
                        }

                        default:
                            logger.warn("update (lambda) - Update failed: {}/{}, status: {}", uuid, msg.get("name"), status);
                            put(message(response, meta, status));
                            break;
                    }
                }));
            } catch (InvalidConfigException e) {
                badRequest(e.getMessage(), msg);
            }
        }
    }

    private void enable(Message msg) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("enable - message: {}", msg);
        }
        if (ensure(msg, "path") && ensure(msg, "uuid")) {
            try {
                enable(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                    if (logger.isDebugEnabled()) {
                        logger.debug("enable (lambda) - message: {}, status: {}", msg, status);
                    }
                    put(message(response, msg.metadata(), status));
                    // Only 204, the code FileRepositoryModule uses for a successful set, notifies;
                    // a state query answered with 200 does not. The notification is built from the
                    // request message, not the reply.
                    if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                        sendEnableMsg(msg);
                    }
                }));
            } catch (InvalidConfigException e) {
                badRequest(e.getMessage(), msg);
            }
        }
    }

    /**
     * Delete configuration.
     * 
     * <p> Reply message is posted to outbox queue; on success an update message
     * is posted to notify queue.
     * 
     * @param msg Delete request from Server API
     * @throws InterruptedException
     * @throws IOException
     */
    private void delete(Message msg) throws InterruptedException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("delete - message: {}", msg);
        }
        if (ensure(msg, "path") && ensure(msg, "uuid") && ensure(msg, "revision")) {
            delete(msg, (Integer status, Map<String, Object> response) -> reply(() -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("delete (lambda) - message: {}, status: {}", msg, status);
                }
                String uuid = msg.getString("uuid");
                Map<String, Object> meta = msg.metadata();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        put(message(response, meta, status));
                        sendDeleteMsg(msg);
                        break;

                    case HttpURLConnection.HTTP_NO_CONTENT:
                        // Answered through noContent with the metadata only, so the null body from
                        // the subclass is not used.
                        noContent(meta);
                        break;

                    case HttpURLConnection.HTTP_CONFLICT: {
                        String text = String.format(
                                "Unable to delete the config %s. Current revision: %s, requested revision: %s",
                                uuid, response.get("revision"), msg.get("revision"));
                        put(message(Maps.create("message", text), meta, status));
                        break;
                    }

                    default:
                        put(message(response, meta, status));
                        break;
                }
            }));
        }
    }

    /**
     * Common for configurations() and applications()
     * 
     * @param msg
     * @param status
     * @param response
     * @throws InterruptedException
     */
    private void handleListResponse(Message msg, int status, Map<String, Object> response) throws InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("handleListResponse - message: {}, status: {}", msg, status);
        }
        // path is cast directly to String, so a non-string value throws ClassCastException, which
        // consume answers with 400.
        String path = (String) msg.get("path");
        switch (status) {
                case HttpURLConnection.HTTP_OK: {
                    // On success, the body is projected by Repository.projectList against the
                    // request before replying.
                    put(message(Repository.projectList(response, msg), msg.metadata(), status));
                    break;
                }

                case HttpURLConnection.HTTP_NOT_FOUND: {
                    put(message(Maps.create("message", "Invalid path: " + path), msg.metadata(), status));
                    break;
                }

                default:
                    put(message(response, msg.metadata(), status));
                    break;
            }
    }

    /**
     * Returns true when the parameter exists. Otherwise it sends the missing-parameter reply for
     * that name and returns false, so callers chain it with && and stop.
     */
    private boolean ensure(Message msg, String name) throws InterruptedException {
        if (msg.contains(name)) {
            return true;
        }
        missingRequiredParameters(msg, name);
        return false;
    }

    /*
     *  Notification helpers
     */

    private void sendCreateMsg(Map<String, Object> config, Map<String, Object> meta) {
        // The notification body starts with the command value as "id" and then takes every config
        // entry, so a config entry named "id" would replace it.
        Maps.FMap<String, Object> data = updatedMessage(Repository.Commands.Create.value);
        data.putAll(config);
        if (audit.isInfoEnabled()) {
            // status_id and the audit fields exist only while the audit entry is written.
            // MDC.clear then removes every key, user_name from consume included, so later log
            // lines of the same request carry none of them.
            MDC_put("status_id", 1);
            auditMDC(data);
            audit.info(Created, "Created new configuration: {}", data.get("name"));
            MDC.clear();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("sendCreateMsg - notify created config: {}", Json.toString(data));
        }
        // Only the metadata keys kept by strip travel with the notification.
        notify(SimpleMessage.withMeta(data, strip(meta)));
    }

    private void sendUpdateMsg(Map<String, Object> config, Map<String, Object> meta) {
        Maps.FMap<String, Object> data = updatedMessage(Repository.Commands.Update.value);
        data.putAll(config);
        if (audit.isInfoEnabled()) {
            MDC_put("status_id", 1);
            auditMDC(data);
            audit.info(Updated, "Updated configuration: {}", data.get("name"));
            MDC.clear();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("sendUpdateMsg - notify updated config: {}", Json.toString(data));
        }
        notify(SimpleMessage.withMeta(data, strip(meta)));
    }

    private void sendEnableMsg(Message msg) {
        if (audit.isInfoEnabled()) {
            MDC_put("status_id", 1);
            auditMDC(msg.toMap());
            // Boolean.TRUE.equals counts a missing or non-Boolean "enabled" as a disable in the
            // audit text.
            if (Boolean.TRUE.equals(msg.get("enabled"))) {
                audit.info(Updated, "Enabled configuration: {}", (Object) msg.get("name"));
            } else {
                audit.info(Updated, "Disabled configuration: {}", (Object) msg.get("name"));
            }
            MDC.clear();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("sendEnableMsg - notify enable/disable: {}", msg);
        }
        // The whole request map is forwarded, so the notification carries path, uuid and enabled
        // as sent.
        notify(SimpleMessage.withMeta(msg.toMap(), strip(msg.metadata())));
    }

    private void sendDeleteMsg(Message msg) {
        if (audit.isInfoEnabled()) {
            MDC_put("status_id", 1);
            auditMDC(msg.toMap());
            // Deletes are audited by uuid, since only path, uuid and revision are required for a
            // delete request.
            audit.info(Deleted, "Deleted configuration: {}", (Object) msg.get("uuid"));
            MDC.clear();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("sendDeleteMsg - notify deleted: {}", msg);
        }
        notify(SimpleMessage.withMeta(msg.toMap(), strip(msg.metadata())));
    }

    /*
     *  Utility helpers
     */

    /**
     * @param id request id
     * @return A blank message map, i.e. map with a request id entry
     */
    private static Maps.FMap<String, Object> updatedMessage(int id) {
        return Maps.b().p("id", id);
    }

    private static Map<String, Object> strip(Map<String, Object> meta) {
        // Notification metadata is projected onto these three keys.
        return Maps.project(meta, "x-epmp-customer-id", "x-epmp-domain-id", "x-epmp-session-id");
    }

    private static void auditMDC(Map<String, Object> data) {
        // Request fields map to audit keys: path becomes type, uuid becomes uid and revision
        // becomes version. MDC_put skips nulls, so absent fields add no key.
        MDC_put("name", data.get("name"));
        MDC_put("type", data.get("path"));
        MDC_put("uid", data.get("uuid"));
        MDC_put("version", data.get("revision"));
    }

    /**
     * Utility method for populating MDC.
     * @param name Property name
     * @param obj Property value
     */
    private static final void MDC_put(String name, Object obj) {
        // A null value leaves any earlier value of that key in place; any other value is stored as
        // its toString.
        if (obj != null) {
            MDC.put(name, obj.toString());
        }
    }

    private static void accept(Message msg, ApiTask task) throws InterruptedException, IOException {
        // Only forwards the message, so exceptions from a handler reach the catch blocks in
        // consume.
        task.accept(msg);
    }

    private static void reply(InterruptibleTask task) {
        // Runs inside the subclass's consumer call, which cannot throw checked exceptions.
        // Catching here keeps the interruption from ending the subclass method, and the
        // interrupted reply is not retried.
        try {
            task.run();
        } catch (InterruptedException e) {
            // re-interrupt thread in case anyone else cares
            Thread.currentThread().interrupt();
        }
    }
}
