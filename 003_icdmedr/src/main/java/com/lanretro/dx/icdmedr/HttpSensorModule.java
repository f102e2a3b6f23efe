/*
 * Polls a remote HTTPS API for three record feeds and pushes each returned record into a message
 * sink as a SimpleMessage. The three feeds are incidents, incidents flagged as associated (fetched
 * from the events endpoint), and events. Each feed keeps a cursor of start date, end date and next
 * offset, saved as JSON in the home directory so a restart resumes where the last run stopped.
 * init must run before any polling: it loads or creates the cursors, records the chosen feed
 * option, then schedules one fixed-delay poller per feed. Each poller run fetches a bearer token,
 * pages through the current window until done, then advances the window.
 */
package com.lanretro.dx.icdmedr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.HttpRequester;
import com.lanretro.http.support.ProxySupport;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonStreamParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.UserAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a producer module whose only output is the sink passed to the constructor; shutdown ends
 * with a shutdown message on that sink.
 */
public class HttpSensorModule extends SimpleModule implements Module.Producer {

    private static final Logger logger = LoggerFactory.getLogger(HttpSensorModule.class);

    /**
     * Sent as the "limit" of each page request; accepted range is 0 to MAX_BATCH_SIZE inclusive,
     * checked in the constructor.
     */
    private static final int DEFAULT_BATCH_SIZE = 2000;
    private static final int MAX_BATCH_SIZE = 10000;

    private final URI authUrl;
    private final URI incidentsUrl;
    private final URI eventsUrl;
    private final String clientId;

    private final String clientSecret;
    private final int batchSize;
    /**
     * Milliseconds between the end of one poller run and the start of the next for the same feed;
     * default 300000, i.e. five minutes.
     */
    private final long idleInterval;
    /**
     * Milliseconds to sleep between consecutive page requests within one run; default 1000.
     */
    private final long readInterval;

    /**
     * One single-thread scheduler per feed, so a slow or retrying feed does not hold back the
     * others, and runs of the same feed never overlap.
     */
    private final ScheduledExecutorService incidentsScheduler;
    private final ScheduledExecutorService eventsScheduler;
    private final ScheduledExecutorService aIncidentsScheduler;
    /**
     * Handles returned by scheduling in init; they stay null until then, and eventsFuture stays
     * null when events are not collected.
     */
    private ScheduledFuture<?> incidentsFuture;
    private ScheduledFuture<?> eventsFuture;
    private ScheduledFuture<?> aIncidentsFuture;

    private final Executor executor;
    private final HttpRequester requester;
    private final ProxySettings proxySettings;
    private final Path incidentsCheckpointFile;
    private final Path aIncidentsCheckpointFile;
    private final Path eventsCheckpointFile;
    /**
     * Holds {"data_feed": n}, the feed option used by the previous start, compared in init against
     * the current one.
     */
    private final Path dataFeedCPFile;

    private final Sink<Message> sink;

    /**
     * Cursors are set during init and afterwards read and advanced by their own poller, which
     * passes them into each request and writes them back through saveCheckpoint.
     */
    private Cursor incidentsCursor;
    private Cursor eventsCursor;
    private Cursor aIncidentCursor;
    /**
     * Feed option read without a default; only its equality with Constants.INCIDENTS_AND_EVENTS
     * turns on event collection, and the raw value is persisted to the data-feed file.
     */
    private final int collectIncidentData;
    private final String host;
    private final ObjectMapper mapper = new ObjectMapper();

    private final boolean isEventCollectEnabled;
    /**
     * Fixed at 1000 ms; used both as the first scheduling delay and as an argument to the
     * Constants date helpers that build fresh windows.
     */
    private final long initialDelay;
    private final String configuredDate;

    /**
     * Builds all configuration up front so a bad setting fails at construction time, before any
     * thread is started.
     */
    public HttpSensorModule(Settings settings, Sink<Message> sink) {
        super(settings);
        this.sink = ensure(sink);
        // A home directory is required because all four checkpoint files live there; without it an
        // IllegalArgumentException is thrown.
        Path path = settings.home().orElseThrow(() -> new IllegalArgumentException("No home directory"));
        incidentsCheckpointFile = path.resolve("incidents_checkpoint.json").toAbsolutePath();
        aIncidentsCheckpointFile = path.resolve("aincidents_checkpoint.json").toAbsolutePath();
        eventsCheckpointFile = path.resolve("events_checkpoint.json").toAbsolutePath();
        dataFeedCPFile = path.resolve("data_feed.json").toAbsolutePath();

        // batch_size 10001 or -1 throws, while 0 and 10000 are accepted.
        batchSize = settings.get("batch_size", DEFAULT_BATCH_SIZE);
        if (batchSize < 0 || batchSize > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException("Illegal batch_size: " + batchSize);
        }
        host = settings.mustGet("host");
        // All three endpoints share the configured host and the https scheme; only the path
        // differs.
        authUrl = URI.create(String.format("https://%s/v1/oauth2/tokens", host));
        incidentsUrl = URI.create(String.format("https://%s/v1/incidents", host));
        // Events and associated incidents both use this URL; the request body, not the URL, tells
        // them apart.
        eventsUrl = URI.create(String.format("https://%s/v1/incidents/events", host));

        clientId = settings.mustGet("client_id");
        clientSecret = settings.mustGet("client_secret");
        idleInterval = settings.get("idle_interval", 5 * 60 * 1000);
        readInterval = settings.get("read_interval", 1_000);
        configuredDate = settings.getString("start_date");
        
        collectIncidentData = settings.get("collect_incident_data");
        isEventCollectEnabled = collectIncidentData == Constants.INCIDENTS_AND_EVENTS;
        initialDelay = 1000L;

        // Proxy settings come from the environment only when use_proxy is true; otherwise they are
        // null and the ProxySupport helpers receive null.
        boolean useProxy = settings.get("use_proxy", Boolean.FALSE);
        proxySettings = useProxy ? ProxySettings.createFromEnvironment() : null;
        // An insecure executor is chosen only when proxy settings exist and demand it; every other
        // case uses a default fluent executor.
        if (proxySettings != null && proxySettings.isForceInsecure()) {
            executor = FluentExecutors.newInsecureExecutor();
        } else {
            executor = Executor.newInstance();
        }
        ProxySupport.optionalConfigureAuth(proxySettings, executor);
        incidentsScheduler = Executors.newSingleThreadScheduledExecutor();
        aIncidentsScheduler = Executors.newSingleThreadScheduledExecutor();
        eventsScheduler = Executors.newSingleThreadScheduledExecutor();

        // The requester built from the full settings map drives the retry loops in authenticate
        // and pollDataFeed.
        requester = HttpRequester.builder()
                .settingsWithStandardDefaults(settings.toMap())
                .build();
    }

    @Override
    public void init() throws Exception {
        // Parent initialisation runs first so module state is ready before any checkpoint
        // handling.
        super.init();
        // Check for pre-existing status files
        // An all-ready persisted timestamps override the start parameter value
        try {
            // Returns -1 when no data-feed file exists, so a first start always takes the else
            // branch below.
            int checkPointedDataFeed = readCheckpointedDataFeed();
            // If the previously saved data feed is 1 and the event collect is now enabled,
            // then use the associated incidents timestamps for events as well
            if (checkPointedDataFeed == Constants.INCIDENTS && isEventCollectEnabled) {
                // Must run before the copy below, because it is what fills aIncidentCursor.
                initIncidentsRead();
                // Deep copies the cursor details after aIncidentsRead
                eventsCursor = new Cursor(0, aIncidentCursor.getStartDate(), aIncidentCursor.getEndDate());
                // Persists the copied events cursor at once so a restart reads it from the events
                // checkpoint file.
                saveCheckpoint(Constants.CursorKey.EVENTS);
            } else {
                initIncidentsRead();
                if (isEventCollectEnabled) {
                    initEventsRead();
                }
            }
            // Save the service feed option
            saveDataFeed(collectIncidentData);
        } catch (IOException e) {
            // Checkpoint read failures end the module with exit code 2.
            initiateExit(2, String.format("Failed to read the checkpoint files, due to %s",
                    Exceptions.friendlyMessage(e)));
        }
        // Fixed delay means each run starts idleInterval after the previous run of the same feed
        // has finished, however long that run took.
        incidentsFuture = incidentsScheduler.scheduleWithFixedDelay(
                this::pollIncidentsDataFeed, initialDelay, idleInterval, TimeUnit.MILLISECONDS);
        aIncidentsFuture = aIncidentsScheduler.scheduleWithFixedDelay(
                this::pollAssociateIncidentDataFeed, initialDelay, idleInterval, TimeUnit.MILLISECONDS);
        // The events poller is scheduled only when events are collected, matching whether
        // initEventsRead ran.
        if(isEventCollectEnabled) {
            eventsFuture = eventsScheduler.scheduleWithFixedDelay(
                this::pollEventsDataFeed, initialDelay, idleInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A missing file gets a fresh cursor that is saved straight away, so both files are then read
     * back from disk and the cursors always reflect what was persisted.
     */
    private void initIncidentsRead() throws IOException {
        logger.info("init - reading checkpoint file: {}", incidentsCheckpointFile);
        if(Files.notExists(incidentsCheckpointFile)) {
            incidentsCursor = new Cursor(0, Constants.initStartDate(configuredDate, initialDelay),
                    Constants.initEndDate(configuredDate, idleInterval, initialDelay));
            saveCheckpoint(Constants.CursorKey.INCIDENTS);
        }
        logger.info("init - reading checkpoint file: {}", aIncidentsCheckpointFile);
        if(Files.notExists(aIncidentsCheckpointFile)) {
            aIncidentCursor = new Cursor(0, Constants.initStartDate(configuredDate, initialDelay),
                    Constants.initEndDate(configuredDate, idleInterval, initialDelay));
            saveCheckpoint(Constants.CursorKey.INCIDENT_ASSOCIATE);
        }
        try {
            // Both files are read before either is converted, so a parse problem in either lands
            // in the same catch.
            Map<String, Object> incidentsCheckpoint = com.lanretro.lib.util.Files.readJson(incidentsCheckpointFile);
            Map<String, Object> aIncidentsCheckpoint = com.lanretro.lib.util.Files.readJson(aIncidentsCheckpointFile);
            // A null read leaves the cursor unchanged and only logs a warning.
            if (null != incidentsCheckpoint) {
                incidentsCursor = mapper.convertValue(incidentsCheckpoint, Cursor.class);
                // A saved start date older than 30 days stops the module with exit code 2 rather
                // than backfilling the gap.
                if (Constants.isBefore30Days(incidentsCursor.getStartDate(), initialDelay)) {
                    initiateExit(2, "Failed to start since service is stopped for more than 30 days");
                }
            } else {
                logger.warn("init - missing 'checkpoint' in the checkpoint file: {}", incidentsCheckpointFile);
            }
            if (null != aIncidentsCheckpoint) {
                aIncidentCursor = mapper.convertValue(aIncidentsCheckpoint, Cursor.class);
                if (Constants.isBefore30Days(aIncidentCursor.getStartDate(), initialDelay)) {
                    initiateExit(2, "Failed to start since service is stopped for more than 30 days");
                }
            } else {
                logger.warn("init - missing 'checkpoint' in the checkpoint file: {}", aIncidentsCheckpointFile);
            }
        } catch (IllegalArgumentException e) {
            String error = Exceptions.friendlyMessage(e);
            logger.warn("Unable to parse JSON due to {}", error, e);
            initiateExit(2, error);
        }
    }

    /**
     * Same load-or-create sequence as initIncidentsRead, for the events cursor alone; called only
     * when events are collected.
     */
    private void initEventsRead() throws IOException{
        try {
            logger.info("init - reading checkpoint file: {}", eventsCheckpointFile);
            if(Files.notExists(eventsCheckpointFile)) {
                eventsCursor = new Cursor(0, Constants.initStartDate(configuredDate, initialDelay),
                        Constants.initEndDate(configuredDate, idleInterval, initialDelay));
                saveCheckpoint(Constants.CursorKey.EVENTS);
            }
            Map<String, Object> eventsCheckpoint = com.lanretro.lib.util.Files.readJson(eventsCheckpointFile);
            if (null != eventsCheckpoint) {
                eventsCursor = mapper.convertValue(eventsCheckpoint, Cursor.class);
                if (Constants.isBefore30Days(eventsCursor.getStartDate(), initialDelay)) {
                    initiateExit(2, "Failed to start since service is stopped for more than 30 days");
                }
            } else {
                logger.warn("init - missing 'checkpoint' in the checkpoint file: {}", eventsCheckpointFile);
            }
        } catch (IllegalArgumentException e) {
            String error = Exceptions.friendlyMessage(e);
            logger.warn("Unable to parse JSON due to {}", error, e);
            initiateExit(2, error);
        }
    }

    /**
     * Reads the feed option saved by saveDataFeed on the previous start, or -1 when there is none.
     */
    private int readCheckpointedDataFeed() throws IOException {
        try {
            logger.info("init - reading data feed checkpoint file: {}", dataFeedCPFile);
            if(!Files.exists(dataFeedCPFile)) {
                return -1;
            }
            Map<String, Object> checkpoint = com.lanretro.lib.util.Files.readJson(dataFeedCPFile);
            if (null != checkpoint) {
                // The stored value is cast to Integer, matching the int that saveDataFeed writes.
                return (Integer) checkpoint.get("data_feed");
            } else {
                logger.warn("readCheckpointedDataFeed - missing '{}' in the checkpoint file: {}", "data_feed",
                        dataFeedCPFile);
            }
        } catch (IllegalArgumentException e) {
            String error = Exceptions.friendlyMessage(e);
            logger.warn("Unable to parse JSON due to {}", error, e);
            // After the exit request the method falls through and returns -1.
            initiateExit(2, error);
        }
        return -1;
    }

    /**
     * Order matters: schedulers stop taking new runs first, then running tasks are cancelled with
     * interruption, then termination is awaited, and only then is the shutdown message sent.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        incidentsScheduler.shutdown();
        aIncidentsScheduler.shutdown();
        eventsScheduler.shutdown();
        // Combined result is used only to choose the log line; a future that is already done or
        // null does not block the rest of shutdown.
        boolean isCancelled = true;
        if (null != incidentsFuture) {
            isCancelled &= incidentsFuture.cancel(true);
        }
        if (null != aIncidentsFuture) {
            isCancelled &= aIncidentsFuture.cancel(true);
        }
        if (null != eventsFuture) {
            isCancelled &= eventsFuture.cancel(true);
        }

        if(isCancelled) {
            logger.info("Shutdown - schedule cancelled");
        } else {
            logger.info("Shutdown - failed to cancel schedule");
        }

        shutDownSchedulerNow();
        sendShutdownMessage(sink);
    }

    /**
     * Each scheduler gets up to 10 seconds to finish, then all are forced and given up to 10
     * seconds more, so shutdown can wait about 60 seconds in the worst case.
     */
    private void shutDownSchedulerNow() {
        try {
            boolean isSchedulerCompleted = true;
            isSchedulerCompleted &= incidentsScheduler.awaitTermination(10, TimeUnit.SECONDS);
            isSchedulerCompleted &= aIncidentsScheduler.awaitTermination(10, TimeUnit.SECONDS);
            isSchedulerCompleted &= eventsScheduler.awaitTermination(10, TimeUnit.SECONDS);
            if (!isSchedulerCompleted) {
                incidentsScheduler.shutdownNow();
                aIncidentsScheduler.shutdownNow();
                eventsScheduler.shutdownNow();
            }
            incidentsScheduler.awaitTermination(10, TimeUnit.SECONDS);
            aIncidentsScheduler.awaitTermination(10, TimeUnit.SECONDS);
            eventsScheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            logger.warn("Interrupted while waiting for scheduler to terminate");
            incidentsScheduler.shutdownNow();
            aIncidentsScheduler.shutdownNow();
            eventsScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Maps one page response to a status: any non-200 code, null body or exception gives FAILURE;
     * an empty page or a last page gives COMPLETED; otherwise the next offset is stored and
     * PENDING is returned.
     */
    private Constants.DataFetchStatus handleResponse(HttpResponse response, Constants.CursorKey cursorKey, Cursor cursor) {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            try (InputStream is = response.getEntity().getContent()) {
                Map<String, Object> parsed = JsonStreamParser.to(is);
                if (parsed != null) {
                    logger.trace("Response data:\n{}", Json.format(parsed));
                    Integer total = Message.cast(parsed.get("total"));
                    // Associated incidents come back under the events key, which getKey supplies.
                    List<Map<String, Object>> data = Message.cast(parsed.get(getKey(cursorKey)));
                    // An empty or missing array means the window holds no more records.
                    if(Lists.isEmpty(data)) {
                        logger.info("All {} data from the time range between {} and {} have been processed",
                                cursorKey.getValue(), cursor.getStartDate(), cursor.getEndDate());
                        return Constants.DataFetchStatus.COMPLETED;
                    }
                    logger.info("Received {}: {} and total {}", cursorKey.getValue(), data.size(), total);

                    // Records go to the sink before the cursor moves, so if the process stops
                    // before the next checkpoint save, that page is fetched again rather than
                    // lost.
                    publish(data);

                    Integer next = Message.cast(parsed.get("next"));
                    if (next != null) {
                        // Example with batch_size 2000 and total 4500: if the responses report
                        // next 2000, then 4000, then 4500, the first two return PENDING and the
                        // third equals total and returns COMPLETED.
                        if(next.intValue() == total.intValue()) {
                            return Constants.DataFetchStatus.COMPLETED;
                        } else {
                            setNext(cursorKey, next);
                            logger.info("Response next: {} for {} request", next, cursorKey.getValue());
                            return Constants.DataFetchStatus.PENDING;
                        }
                    } else {
                        logger.info("the next key does not exist in the response body.");
                        return Constants.DataFetchStatus.COMPLETED;
                    }
                }
            } catch (Exception e) {
                logger.warn("Invalid response body/Failed to parse response body", e);
            }
        }
        return Constants.DataFetchStatus.FAILURE;
    }

    /**
     * Every record is still offered to the sink after an interruption; the interrupt flag is set
     * once at the end, so the poller's next sleep throws InterruptedException and stops the run.
     */
    private void publish(List<Map<String, Object>> events) {
        boolean isNotInterrupted = true;
        for(Map<String, Object> event: events) {
            try {
                sink.put(new SimpleMessage(event));
            } catch (InterruptedException e) {
                logger.warn("Interrupted data insert into event storage sink.");
                isNotInterrupted = false;
            }
        }
        if (!isNotInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stores the offset on the cursor for this feed, so the next pollDataFeed call sends it as
     * "next".
     */
    private void setNext(Constants.CursorKey cursorKey, Object next) {
        switch (cursorKey) {
            case INCIDENTS:
                incidentsCursor.setNext(next);
                break;
            case INCIDENT_ASSOCIATE:
                aIncidentCursor.setNext(next);
                break;
            case EVENTS:
                eventsCursor.setNext(next);
                break;
            default:
                // Can't happen
                throw new IllegalArgumentException("Not supported key");
        }
    }

    /**
     * Both events and associated incidents read the events array from the response; other keys use
     * their own name.
     */
    private String getKey(Constants.CursorKey cursorKey) {
        if(cursorKey.equals(Constants.CursorKey.INCIDENT_ASSOCIATE)) {
            return Constants.CursorKey.EVENTS.getValue();
        }
        return cursorKey.getValue();
    }

    /**
     * Sends one POST for one page with a JSON body of the cursor's dates, the batch limit and the
     * next offset. The response goes to handleResponse; retries are left to the requester.
     */
    private Constants.DataFetchStatus pollDataFeed(String token, URI dataUrl, Constants.CursorKey cursorKey, Cursor cursor) throws InterruptedException {
        try {
            URI uri = new URIBuilder(dataUrl).build();
            logger.debug("Request URL: {}", uri);
            return requester.executeWithRetry(String.format("poll %s request",
                            cursorKey.getValue()),
                    () -> {
                        Request req = Request.Post(uri)
                                .userAgent(UserAgent.get())
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Accept", "application/json");
                        req.addHeader(Constants.createBearerAuthHeader(token));
                        Map<String, Object> data = new HashMap<>();
                        data.put("start_date", cursor.getStartDate());
                        data.put("end_date", cursor.getEndDate());
                        data.put("limit", batchSize);
                        // Associated incidents are requested from the events endpoint with a flag
                        // named after their key set to true.
                        if (cursorKey.equals(Constants.CursorKey.INCIDENT_ASSOCIATE)) {
                            data.put(cursorKey.getValue(), true);
                        }
                        Maps.put(data, "next", cursor.getNext());
                        String body = Json.mapToString(data);
                        logger.debug("Request body: {}, next cursor = {}", body, cursor.getNext());
                        req.bodyString(body, ContentType.APPLICATION_JSON);
                        ProxySupport.optionalViaProxy(String.format("poll %s request", cursorKey.getValue()), proxySettings,
                                req);
                        return executor.execute(req).returnResponse();
                    },
                    response -> handleResponse(response, cursorKey, cursor),
                    (status, cause) -> {
                        logger.error("status: {}, cause:{}", status, cause);
                        initiateAbnormalExit(cause);
                        return Constants.DataFetchStatus.FAILURE;
                    },
                    exception -> {
                        String error = Exceptions.friendlyMessage(exception);
                        if (exception instanceof UnknownHostException) {
                            if (error.contains("Temporary failure")) {
                                logger.warn(error);
                            } else {
                                logger.error(error);
                            }
                        } else {
                            logger.error(error);
                            initiateAbnormalExit(error);
                        }
                        return Constants.DataFetchStatus.FAILURE;
                    });
        } catch(URISyntaxException e) {
            logger.error("Failed to build URL: {}", dataUrl, e);
            initiateExit(2, "failed to build URL");
            return Constants.DataFetchStatus.FAILURE;
        }
    }

    /**
     * Requests an OAuth token using Basic credentials built from the client id and secret, and
     * returns its access_token. It returns null whenever a token cannot be obtained, and callers
     * then skip that run.
     */
    private String authenticate() throws InterruptedException {
        try {
            URI uri = new URIBuilder(authUrl).build();
            logger.debug("Authorization URL: '{}'", uri);
            return requester.executeWithRetry("authenticate",
                    () -> {
                        Request req = Request.Post(uri).userAgent(UserAgent.get())
                                .addHeader("Accept", "application/json")
                                .addHeader("Content-Type", "application/x-www-form-urlencoded");
                        req.addHeader(Constants.createBasicAuthHeader(clientId, clientSecret));
                        ProxySupport.optionalViaProxy("authenticate", proxySettings, req);
                        return executor.execute(req).returnResponse();
                    },
                    response -> {
                        try {
                            Map<String, Object> parsed = JsonStreamParser.to(response.getEntity().getContent());
                            // A body without access_token yields null, which the pollers treat the
                            // same as a failed login.
                            return (String) parsed.get("access_token");
                        } catch (IOException e) {
                            logger.info("Failed to parse response body", e);
                            return null;
                        }
                    },
                    (status, cause) -> {
                        // 403 is treated as a configuration problem and exits with code 2; other
                        // final statuses use an abnormal exit.
                        if(403 == status) {
                            initiateExit(2, cause);
                        } else {
                            initiateAbnormalExit(cause);
                        }
                        return null;
                    },
                    exception -> {
                        String error = Exceptions.friendlyMessage(exception);
                        if (exception instanceof UnknownHostException) {
                            if (error.contains("Temporary failure")) {
                                logger.warn(error);
                            } else {
                                logger.error(error);
                            }
                        } else {
                            // Unlike pollDataFeed, this branch does not log before requesting the
                            // abnormal exit.
                            initiateAbnormalExit(error);
                        }
                        return null;
                    });
        } catch(URISyntaxException e) {
            logger.error("Failed to build authentication URL: {}", authUrl, e);
            initiateExit(2, "failed to build authentication URL");
            return null;
        }
    }

    /**
     * One token is fetched per scheduled run and reused for every page of that run.
     */
    private void pollIncidentsDataFeed() {
        try {
            String token = authenticate();
            if (token != null) {
                Constants.DataFetchStatus status = pollDataFeed(token, incidentsUrl, Constants.CursorKey.INCIDENTS, incidentsCursor);
                while (status == Constants.DataFetchStatus.PENDING) {
                    // The checkpoint is saved after each PENDING page so a restart resumes from
                    // the stored next offset rather than the start of the window.
                    saveCheckpoint(Constants.CursorKey.INCIDENTS);
                    Thread.sleep(readInterval);
                    status = pollDataFeed(token, incidentsUrl, Constants.CursorKey.INCIDENTS, incidentsCursor);
                }

                // Only a fully read window advances: the old end becomes the new start, the end
                // becomes the current UTC time and next is reset to 0. On FAILURE the cursor is
                // kept, so the same window is retried on the next run.
                if(status == Constants.DataFetchStatus.COMPLETED) {
                    incidentsCursor.setStartDate(incidentsCursor.getEndDate());
                    incidentsCursor.setEndDate(ZonedDateTime.now(ZoneOffset.UTC).format(Constants.ISO_8601_FORMAT));
                    incidentsCursor.setNext(0);
                    saveCheckpoint(Constants.CursorKey.INCIDENTS);
                }
            }
        } catch (InterruptedException e) {
            logger.info("Interrupted pollDataFeed thread");
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            // Every exception is caught because a task that throws out of scheduleWithFixedDelay
            // gets no further runs.
            logger.error("Unexpected exception", ex);
        }
    }

    /**
     * Same page loop as the incidents poller, but against the events URL with the associated flag,
     * using its own cursor and checkpoint file.
     */
    private void pollAssociateIncidentDataFeed() {
        try {
            String token = authenticate();
            if (token != null) {
                Constants.DataFetchStatus status = pollDataFeed(token, eventsUrl, Constants.CursorKey.INCIDENT_ASSOCIATE, aIncidentCursor);
                while (status == Constants.DataFetchStatus.PENDING) {
                    saveCheckpoint(Constants.CursorKey.INCIDENT_ASSOCIATE);
                    Thread.sleep(readInterval);
                    status = pollDataFeed(token, eventsUrl, Constants.CursorKey.INCIDENT_ASSOCIATE, aIncidentCursor);
                }

                if(status == Constants.DataFetchStatus.COMPLETED) {
                    aIncidentCursor.setStartDate(aIncidentCursor.getEndDate());
                    aIncidentCursor.setEndDate(ZonedDateTime.now(ZoneOffset.UTC).format(Constants.ISO_8601_FORMAT));
                    aIncidentCursor.setNext(0);
                    saveCheckpoint(Constants.CursorKey.INCIDENT_ASSOCIATE);
                }
            }
        } catch (InterruptedException e) {
            logger.info("Interrupted pollDataFeed thread");
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            logger.error("Unexpected exception", ex);
        }
    }

    /**
     * Same page loop again for events; it runs only when init scheduled it.
     */
    private void pollEventsDataFeed() {
        try {
            String token = authenticate();
            if (token != null) {
                Constants.DataFetchStatus status = pollDataFeed(token, eventsUrl, Constants.CursorKey.EVENTS, eventsCursor);
                while (status == Constants.DataFetchStatus.PENDING) {
                    saveCheckpoint(Constants.CursorKey.EVENTS);
                    Thread.sleep(readInterval);
                    status = pollDataFeed(token, eventsUrl, Constants.CursorKey.EVENTS, eventsCursor);
                }

                if(status == Constants.DataFetchStatus.COMPLETED) {
                    eventsCursor.setStartDate(eventsCursor.getEndDate());
                    eventsCursor.setEndDate(ZonedDateTime.now(ZoneOffset.UTC).format(Constants.ISO_8601_FORMAT));
                    eventsCursor.setNext(0);
                    saveCheckpoint(Constants.CursorKey.EVENTS);
                }
            }
        } catch (InterruptedException e) {
            logger.info("Interrupted pollDataFeed thread");
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            logger.error("Unexpected exception", ex);
        }
    }

    /**
     * Serialises the selected cursor with Jackson and rewrites its file; a key outside the three
     * branches writes nothing.
     */
    private void saveCheckpoint(Constants.CursorKey cursorKey) {
        try {
            if(cursorKey.equals(Constants.CursorKey.INCIDENTS)) {
                String json = mapper.writeValueAsString(incidentsCursor);
                logger.debug("Saving checkpoint '{}' to file: {}", json, incidentsCheckpointFile);
                fileWrite(incidentsCheckpointFile, json);
            } else if(cursorKey.equals(Constants.CursorKey.INCIDENT_ASSOCIATE)) {
                String json = mapper.writeValueAsString(aIncidentCursor);
                logger.debug("Saving checkpoint '{}' to file: {}", json, aIncidentsCheckpointFile);
                fileWrite(aIncidentsCheckpointFile, json);
            } else if(cursorKey.equals(Constants.CursorKey.EVENTS)) {
                String json = mapper.writeValueAsString(eventsCursor);
                logger.debug("Saving checkpoint '{}' to file: {}", json, eventsCheckpointFile);
                fileWrite(eventsCheckpointFile, json);
            }
        } catch (IOException e) {
            logger.error("Unable to save the checkpoint file for {}.", cursorKey, e);
            initiateAbnormalExit("Unable to save the checkpoint file for %s", cursorKey);
        }
    }

    /**
     * Stores the feed option in the format that readCheckpointedDataFeed reads back; a null value
     * skips the write.
     */
    private void saveDataFeed(Object dataFeed) {
        if(null != dataFeed) {
            String json = Json.mapToString(Collections.singletonMap("data_feed", dataFeed));
            logger.debug("Saving checkpoint '{}' to file: {}", json, dataFeedCPFile);
            try {
                fileWrite(dataFeedCPFile, json);
            } catch (IOException e) {
                logger.error("Unable to save the checkpoint file for {}.", dataFeedCPFile, e);
                initiateAbnormalExit("Unable to save the checkpoint file: %s", dataFeedCPFile);
            }
        }
    }

    /**
     * Writes the whole JSON text to the file, creating or truncating it first, and returns only
     * once the write has finished.
     */
    private void fileWrite(Path path, String json) throws IOException {
        try (AsynchronousFileChannel fc = AsynchronousFileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer bb = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            // The write is issued once at position 0 and its byte count is never checked, so
            // a partial write goes unnoticed; TRUNCATE_EXISTING on open is what stops a shorter
            // checkpoint from leaving stale trailing bytes of the previous one.
            Future<Integer> op = fc.write(bb, 0);
            bb.clear();
            // Busy-wait until the asynchronous write has finished
            while (true)
                if (op.isDone())
                    break;
            // get rethrows a failed write as ExecutionException; it and interruption are wrapped
            // in IOException so callers see a failed checkpoint save.
            try {
                op.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IOException(e);
            }
        }
    }
}
