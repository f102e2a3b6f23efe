/*
 * Collects incoming message batches as newline-delimited JSON, gzip-compressed unless turned off,
 * in one reusable in-memory buffer, and writes each filled buffer as one object to Amazon S3 or,
 * in debug mode, as a local file under "output". The constructor checks every setting and builds
 * the S3 client. forward(MessageBatch) hands each batch to writeBatch, which opens the stream on
 * the first write, appends the events, and either uploads once the buffer reaches the threshold or
 * arms a one-shot max-age timer. The timer action and idle() upload whatever is pending, so a
 * buffer is flushed by size, age or inactivity. All of these paths lock the module instance and
 * share the buffer, stream, ack function and counter, and a failure in any of them sets hasFailed,
 * after which nothing more is buffered or uploaded.
 */
package com.lanretro.dx.amazon.s3;

import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.signer.Signer;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.utils.AttributeMap;

@SuppressWarnings("java:S1192") // "String literals should not be duplicated"
public class AmazonS3WriterModule extends ForwarderModule {

    private final static Logger logger = LoggerFactory.getLogger(AmazonS3WriterModule.class);

    private static final int KB = 1024;
    /**
     * 1,048,576 bytes.
     */
    private static final int MB = KB * KB;

    /**
     * Threshold in megabytes, kept within 5..255 by the constructor. The default of 100 becomes
     * 104,857,600 bytes.
     */
    private static final int DEFAULT_BUFFER_THRESHOLD_SIZE_MB = 100;
    private static final int MINIMUM_BUFFER_THRESHOLD_SIZE_MB = 5;
    private static final int MAXIMUM_BUFFER_THRESHOLD_SIZE_MB = 255;

    /**
     * Extra buffer capacity in bytes on top of the threshold. A whole batch is written before the
     * size check, so the buffer can grow past the threshold.
     */
    private static final int DEFAULT_BUFFER_EXTRA_SIZE = MB;

    /**
     * Default 600 seconds, allowed range 10 to 86,400 seconds.
     */
    private static final long DEFAULT_MAX_AGE_SECONDS = 10L * 60L;
    private static final long MINIMUM_MAX_AGE_SECONDS = 10L;
    private static final long MAXIMUM_MAX_AGE_SECONDS = 24L * 60L * 60L;

    /**
     * Returned by timeout(). Default 600 seconds, allowed range 2 to 86,400 seconds.
     */
    private static final int DEFAULT_IDLE_TIMEOUT_SECONDS = 10 * 60;
    private static final int MINIMUM_IDLE_TIMEOUT_SECONDS = 2;
    private static final int MAXIMUM_IDLE_TIMEOUT_SECONDS = 24 * 60 * 60;

    /**
     * Maps an empty value (as Strings.isEmpty judges it) to null, so callers only need to test for
     * null.
     */
    private static String smartGetString(FlexMap config, String key) {
        String value = config.getString(key);
        return Strings.isEmpty(value) ? null : value;
    }

    /**
     * Splits a comma-separated list and hands each trimmed key and value to destination in order.
     * The split uses the first '=', so "env=prod, k = a=b" yields ("env","prod") and ("k","a=b").
     * A segment with no '=', with '=' first, or with nothing after '=' is rejected with
     * BadValueException, and so is an empty segment as in "a=1,,b=2". Because the pair is trimmed
     * before the checks, the key and value are never empty. Duplicate keys are passed through
     * unchanged, so the destination decides what happens to them.
     */
    private static void parsePairs(String tags, String configKey, String configName, BiConsumer<String, String> destination) {

        String[] splitPairs = tags.split(",");

        for (String rawPair : splitPairs) {

            String pair = rawPair.trim();

            int equalIndex = pair.indexOf('=');
            // Number of characters after the first '='. For "k=v", equalIndex is 1 and valueLength
            // is 3 - 2 = 1. With no '=', equalIndex is -1 and the first check fails.
            int valueLength = (pair.length() - (equalIndex + 1));

            if ((equalIndex <= 0) || (valueLength <= 0)) {
                throw new BadValueException(String.format("%s (\"%s\") contains bad key-value \"%s\": \"%s\"", configName, configKey, pair, tags));
            }

            String key = pair.substring(0, equalIndex).trim();
            String value = pair.substring(equalIndex + 1).trim();

            destination.accept(key, value);
        }
    }

    /**
     * Set on any write or upload failure, and nothing in this class clears it. From then on
     * writeBatch drops batches and upload returns early.
     */
    private boolean hasFailed = false;

    private final ForwarderStatistics stats;

    /**
     * Ack function of the most recently buffered batch, replaced on every batch. upload calls it
     * once after a successful write and then clears it.
     */
    private MessageBatch.AcknowledgementFunction lastAckFn = null;
    /**
     * Events buffered since the last upload. It is reported to stats on acknowledgement and then
     * reset to zero.
     */
    private int unacknowledgedCount = 0;

    /**
     * Threshold in bytes, compared against the buffer size, which is the compressed size when
     * compression is on.
     */
    private final int bufferThresholdSize;

    /**
     * Reused for every upload and emptied by reset() after each successful one. writeBatch
     * requires it to be empty whenever a new stream is opened.
     */
    private final PromiscuousByteArrayOutputStream byteArrayOutputStream;

    private long startBufferingNanoTime; // set each time we start buffering (see outputStream)
    private OutputStream outputStream; // only set to non-null while buffering

    private final boolean useCompression;

    private final long maxAgeSeconds;
    private final int idleTimeoutSeconds;
    /**
     * Runs maxAgeAction on a single thread. maxAgeFuture holds the pending timer, or null when
     * none is armed.
     */
    private final ScheduledExecutorService maxAgeScheduler;
    private Future<?> maxAgeFuture = null;

    private final boolean isDebugWriteToFiles;

    private final String region;
    private final String accessKey;
    private final SdkHttpClient httpClient;
    private final S3Client s3Client;
    private final String bucketName;
    private final String endpointURL;
    private final boolean isPathStyleAccessEnabled;
    private final String signerOverride;
    private final String keyPrefix;
    private final Tagging tagging;
    private final Map<String, String> userMetadata;
    private final boolean useProxy;
    private final ProxySettings proxySettings;

    public AmazonS3WriterModule(Settings settings, Source<Message> source) {

        super(settings, source);

        stats = new ForwarderStatistics(settings);

        FlexMap config = FlexMap.over(settings);

        {

            // Zero or negative values are presumably rejected by getPositiveInteger. The explicit
            // checks below enforce the 5..255 MB range.
            int thresholdMegabytes = config.getPositiveInteger("buffer_threshold_size_mb", DEFAULT_BUFFER_THRESHOLD_SIZE_MB);

            if (thresholdMegabytes < MINIMUM_BUFFER_THRESHOLD_SIZE_MB) {
                throw new BadValueException(String.format("Buffer Threshold Size (MB) (\"buffer_threshold_size_mb\") is less than the minimum allowed value (%d megabytes): %d", MINIMUM_BUFFER_THRESHOLD_SIZE_MB, thresholdMegabytes));
            }
            if (thresholdMegabytes > MAXIMUM_BUFFER_THRESHOLD_SIZE_MB) {
                throw new BadValueException(String.format("Buffer Threshold Size (MB) (\"buffer_threshold_size_mb\") is greater than the maximum allowed value (%d megabytes): %d", MAXIMUM_BUFFER_THRESHOLD_SIZE_MB, thresholdMegabytes));
            }

            // The largest allowed value, 255 MB, is 267,386,880 bytes, and adding the 1 MB default
            // extra still fits in an int.
            this.bufferThresholdSize = thresholdMegabytes * MB;

            // Measured in bytes, not megabytes, unlike the threshold.
            int bufferExtraSize = config.getPositiveInteger("buffer_extra_size", DEFAULT_BUFFER_EXTRA_SIZE);

            // With the defaults the capacity is 104,857,600 + 1,048,576 = 105,906,176 bytes.
            this.byteArrayOutputStream = new PromiscuousByteArrayOutputStream(bufferThresholdSize + bufferExtraSize);
        }

        this.useCompression = config.getBoolean("use_compression", true);

        this.maxAgeSeconds = config.getPositiveLong("max_age_seconds", DEFAULT_MAX_AGE_SECONDS);

        if (this.maxAgeSeconds < MINIMUM_MAX_AGE_SECONDS) {
            throw new BadValueException(String.format("Maximum Age (Seconds) (\"max_age_seconds\") is less than than minimum allowed value (%d seconds): %d", MINIMUM_MAX_AGE_SECONDS, maxAgeSeconds));
        }
        if (this.maxAgeSeconds > MAXIMUM_MAX_AGE_SECONDS) {
            throw new BadValueException(String.format("Maximum Age (Seconds) (\"max_age_seconds\") is greater than than maximum allowed value (%d seconds): %d", MAXIMUM_MAX_AGE_SECONDS, maxAgeSeconds));
        }

        this.idleTimeoutSeconds = config.getPositiveInteger("idle_timeout_seconds", DEFAULT_IDLE_TIMEOUT_SECONDS);

        if (this.idleTimeoutSeconds < MINIMUM_IDLE_TIMEOUT_SECONDS) {
            throw new BadValueException(String.format("Idle Timeout (Seconds) (\"idle_timeout_seconds\") is less than than minimum allowed value (%d seconds): %d", MINIMUM_IDLE_TIMEOUT_SECONDS, idleTimeoutSeconds));
        }
        if (this.idleTimeoutSeconds > MAXIMUM_IDLE_TIMEOUT_SECONDS) {
            throw new BadValueException(String.format("Idle Timeout (Seconds) (\"idle_timeout_seconds\") is greater than than maximum allowed value (%d seconds): %d", MAXIMUM_IDLE_TIMEOUT_SECONDS, idleTimeoutSeconds));
        }

        // One thread is enough because only one max-age timer is ever pending at a time.
        this.maxAgeScheduler = Executors.newScheduledThreadPool(1,
                (runnable) -> new Thread(runnable, "Max-Age"));

        this.isDebugWriteToFiles = config.getBoolean("debug_write_to_files", false);

        // In debug mode the S3 fields stay null or false. upload writes a local file and never
        // touches s3Client, and shutdown skips closing it.
        if (this.isDebugWriteToFiles) {

            logger.warn("DEBUG WRITE TO FILES IS ENABLED. Output will be written to local files.");

            this.region = null;
            this.accessKey = null;
            this.httpClient = null;
            this.s3Client = null;
            this.bucketName = null;
            this.endpointURL = null;
            this.isPathStyleAccessEnabled = false;
            this.signerOverride = null;
            this.useProxy = false;
            this.proxySettings = null;
        } else {

            this.region = config.getRequiredStringNonEmpty("aws_region");

            this.accessKey = config.getRequiredStringNonEmpty("aws_access_key_id");

            String secretKey = config.getRequiredStringNonEmpty("aws_secret_access_key");

            this.bucketName = config.getRequiredStringNonEmpty("aws_s3_bucket");

            // Credentials come straight from the settings and stay fixed for the life of the
            // client.
            AwsCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));

            S3ClientBuilder s3ClientBuilder = S3Client.builder().region(Region.of(region)).credentialsProvider(credentialsProvider);

            this.endpointURL = smartGetString(config, "aws_s3_endpoint_url");

            // URI.create throws IllegalArgumentException if the configured URL is malformed.
            if (this.endpointURL != null) {
                s3ClientBuilder.endpointOverride(URI.create(this.endpointURL));
            }

            this.isPathStyleAccessEnabled = config.getBoolean("aws_s3_path_style_access_enabled", false);
            if (this.isPathStyleAccessEnabled) {
                // Path-style addressing puts the bucket in the URL path instead of the host name.
                s3ClientBuilder.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build());
            }

            this.signerOverride = smartGetString(config, "aws_signer_override");
            if (this.signerOverride != null) {

                try {

                    // The class must be on the classpath and expose a public static no-argument
                    // create() that returns a Signer. Any reflective failure is reported as a bad
                    // setting.
                    Class<?> signerClass = Class.forName(this.signerOverride);

                    // the signer class is expected to provide a static create() factory method
                    Method createMethod = signerClass.getMethod("create");

                    // invoke(null) works because create() is static.
                    Signer signer = (Signer) createMethod.invoke(null);

                    s3ClientBuilder.overrideConfiguration(ClientOverrideConfiguration.builder().putAdvancedOption(SdkAdvancedClientOption.SIGNER, signer).build());
                } catch (ReflectiveOperationException e) {
                    throw new BadValueException("Bad signer override (\"aws_signer_override\"): " + this.signerOverride, e);
                }
            }

            this.useProxy = config.getBoolean("use_proxy", false);

            // Proxy details are read from the environment, not from this module's settings.
            this.proxySettings = this.useProxy ? ProxySettings.createFromEnvironment() : null;

            if (this.proxySettings != null) {

                URI proxyURI = proxySettings.getProxyURI();

                ProxyConfiguration.Builder proxyConfigurationBuilder = ProxyConfiguration.builder();

                try {

                    // keep only scheme, host and port of the proxy URI
                    URI endpoint = new URI(proxyURI.getScheme(), null, proxyURI.getHost(), proxyURI.getPort(), null, null, null);

                    proxyConfigurationBuilder.endpoint(endpoint);
                } catch (URISyntaxException e) {
                    throw new RuntimeException("Failed to create proxy endpoint URI from: " + proxyURI, e);
                }

                if (proxySettings.getProxyUser() != null) {
                    logger.debug("Using proxy authentication and preemptive proxy auth");
                    proxyConfigurationBuilder.username(proxySettings.getProxyUser());
                    proxyConfigurationBuilder.password(proxySettings.getProxyPassword());
                    // Sends the Basic credentials on the first request instead of waiting for a
                    // 407 challenge.
                    proxyConfigurationBuilder.preemptiveBasicAuthenticationEnabled(true);
                }

                ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();

                httpClientBuilder.proxyConfiguration(proxyConfigurationBuilder.build());

                this.httpClient = null;
                // The S3 client builds its own Apache HTTP client from this builder.
                s3ClientBuilder.httpClientBuilder(httpClientBuilder);
            } else {
                this.httpClient = null;
            }

            this.s3Client = s3ClientBuilder.build();
        }

        // Used in both modes: prepended to the S3 key, or used as a subdirectory under "output" in
        // debug mode.
        this.keyPrefix = smartGetString(config, "aws_s3_object_key_prefix");

        if (this.keyPrefix != null) {

            // An empty prefix cannot reach this check because smartGetString maps it to null.
            if (!keyPrefix.matches("[0-9a-zA-Z!\\-_.*'()/]*")) {
                throw new BadValueException(String.format("Object Key Prefix (\"aws_s3_object_key_prefix\") contains unsafe characters: \"%s\"; only the following are allowed: 0-9 a-z A-Z ! - _ . * ' ( ) /", keyPrefix));
            }
            if (keyPrefix.startsWith("/")) {
                throw new BadValueException(String.format("Object Key Prefix (\"aws_s3_object_key_prefix\") cannot start with a slash: \"%s\"", keyPrefix));
            }
        }

        {

            // For example, "env=prod,team=ops" becomes two tags that are attached to every
            // uploaded object.
            String unparsedTags = smartGetString(config, "aws_s3_object_tags");

            if (unparsedTags != null) {

                List<Tag> tags = new ArrayList<>();

                parsePairs(unparsedTags, "aws_s3_object_tags", "Object Tags", (key, value) -> tags.add(Tag.builder().key(key).value(value).build()));

                this.tagging = Tagging.builder().tagSet(tags).build();
            } else {
                this.tagging = null;
            }
        }

        {
            String unparsedMetadata = smartGetString(config, "aws_s3_object_user_metadata");

            if (unparsedMetadata != null) {

                CharsetEncoder encoder = StandardCharsets.US_ASCII.newEncoder();

                // Checks the whole raw string before parsing, so any non-ASCII character anywhere
                // rejects the setting.
                if (!encoder.canEncode(unparsedMetadata)) {
                    throw new BadValueException(String.format("User-Defined Object Metadata (\"aws_s3_object_user_metadata\") does not conform to US-ASCII: \"%s\"", unparsedMetadata));
                }

                Map<String, String> metadata = new LinkedHashMap<>();

                // With map put, a repeated key keeps its last value but stays in its
                // first-insertion position in the LinkedHashMap.
                parsePairs(unparsedMetadata, "aws_s3_object_user_metadata", "User-Defined Object Metadata", metadata::put);

                this.userMetadata = Collections.unmodifiableMap(metadata);
            } else {
                this.userMetadata = null;
            }
        }
    }

    // module initialisation
    @Override
    public void init() throws Exception {

        super.init();

        // Registers this module's counters, which upload then increments through stats.successful.
        stats.register(statistics());
    }

    private int uploadCount = 0;

    /**
     * Callers must hold the lock and have an open outputStream with data in the buffer. The steps
     * run in order: disarm the timer, skip everything after a prior failure, finish the stream,
     * write the object, acknowledge, and empty the buffer. Any exception leaves the batch
     * unacknowledged and the buffer unreset, and the caller then sets hasFailed.
     */
    private synchronized void upload() {

        // Time since writeBatch opened the current stream.
        long bufferingDurationNanos = System.nanoTime() - this.startBufferingNanoTime;

        long startNanoTime = System.nanoTime();

        ++uploadCount;

        // cancel(false) does not interrupt. When upload runs inside maxAgeAction, the running task
        // is simply marked cancelled and finishes normally.
        if ((this.maxAgeFuture != null) && (!this.maxAgeFuture.isDone())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Upload {} - stopping the max age timer", uploadCount);
            }
            this.maxAgeFuture.cancel(false);
        }
        this.maxAgeFuture = null;

        if (hasFailed) {
            if (logger.isInfoEnabled()) {
                logger.info("Upload {} - not uploading due to prior failure", uploadCount);
            }

            return;
        }

        try {
            // Closing the GZIPOutputStream writes the remaining deflated data and the gzip
            // trailer, without which the object would be truncated. GZIPOutputStream also closes
            // the buffer it wraps.
            this.outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to close buffer", e);
        }

        // Null means "not buffering", so the next writeBatch opens a fresh stream over the buffer
        // that reset() empties below.
        this.outputStream = null;

        if (logger.isInfoEnabled()) {
            logger.info("Upload {} - buffered {} byte(s) from {} event(s) over {}", uploadCount, byteArrayOutputStream.size(), unacknowledgedCount, Strings.formatNanoseconds(bufferingDurationNanos));
        }

        // The name is "icdx_", the epoch milliseconds, '_', a random UUID, and ".ndjson.gz" or
        // ".ndjson". The UUID keeps names unique even within the same millisecond.
        String name = "icdx_" + System.currentTimeMillis() + '_' + UUID.randomUUID().toString() + (this.useCompression ? ".ndjson.gz" : ".ndjson");

        // The same bytes feed both the local file and the S3 request.
        InputStream inputStream = this.byteArrayOutputStream.getInputStream();

        if (this.isDebugWriteToFiles) {

            try {

                Path outputFile;

                // Resolved against the working directory. For example, with prefix "logs/" the
                // file is written to output/logs/<name>.
                if (this.keyPrefix == null) {
                    outputFile = Paths.get("output").resolve(name).toAbsolutePath();
                } else {
                    //noinspection SpellCheckingInspection
                    outputFile = Paths.get("output", this.keyPrefix, name).toAbsolutePath();
                }

                // The directory may not exist yet, especially when the prefix adds subdirectories.
                Files.createDirectories(outputFile.getParent());

                if (logger.isInfoEnabled()) {
                    logger.info("Upload {} - writing to: {}", uploadCount, outputFile);
                }

                Files.copy(inputStream, outputFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write file: " + name, e);
            }
        } else {

            String key;

            if (this.keyPrefix == null) {
                key = name;
            } else {
                // The prefix is joined with no separator, so "logs/" gives "logs/icdx_..." while
                // "logs" gives "logsicdx_...".
                key = this.keyPrefix + name;
            }

            if (logger.isInfoEnabled()) {
                logger.info("Upload {} - uploading to region \"{}\", bucket \"{}\", and key \"{}\"", uploadCount, this.region, this.bucketName, key);
            }

            PutObjectRequest.Builder builder = PutObjectRequest.builder().bucket(this.bucketName).key(key);

            if (this.useCompression) {
                // Marks the object as gzip-encoded so readers know to decompress it.
                builder.contentEncoding("gzip");
            }

            if (this.tagging != null) {
                builder.tagging(this.tagging);
            }

            if (this.userMetadata != null) {
                builder.metadata(this.userMetadata);
            }

            PutObjectRequest request = builder.build();

            // The declared length is the buffer size and must match the number of bytes the stream
            // yields.
            this.s3Client.putObject(request, RequestBody.fromContentProvider(() -> { return inputStream; },
                    byteArrayOutputStream.size(),
                    "application/x-ndjson; charset=UTF-8"));
        }

        // Acknowledgement happens only after the write succeeded, so events are released upstream
        // only once they are stored.
        if (this.lastAckFn != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("Upload {} - acknowledging last message batch", uploadCount);
            }

            this.lastAckFn.ack();
            this.lastAckFn = null;

            this.stats.successful(unacknowledgedCount);

            unacknowledgedCount = 0;
        }

        // Emptying the buffer restores the invariant that writeBatch checks before opening the
        // next stream.
        byteArrayOutputStream.reset();

        if (logger.isDebugEnabled()) {
            long duration = System.nanoTime() - startNanoTime;
            logger.info("Upload {} - upload took {}" , uploadCount, Strings.formatNanoseconds(duration));
        }
    }

    /**
     * Builds a multi-line log message listing the active settings to help diagnose a failure. The
     * secret key is never stored in a field, so only a placeholder line appears for it.
     */
    private String failMessage(String baseMessage) {

        Objects.requireNonNull(baseMessage, "baseMessage");

        StringBuilder sb = new StringBuilder();

        sb.append(baseMessage);
        sb.append("\nDouble-check settings:");
        // Shown in megabytes again. For example, 104,857,600 / MB = 100.
        sb.append("\n    * Buffer Threshold Size (MB): ").append(this.bufferThresholdSize / MB);
        sb.append("\n    * Use Compression: ").append(this.useCompression);
        sb.append("\n    * Maximum Age (Seconds): ").append(this.maxAgeSeconds);
        sb.append("\n    * AWS Region: ").append(this.region);
        sb.append("\n    * AWS Access Key ID: ").append(this.accessKey);
        sb.append("\n    * AWS Secret Access Key (not shown)");
        sb.append("\n    * AWS S3 Bucket: ").append(this.bucketName);

        sb.append("\n    * AWS S3 Object Key Prefix");

        if (this.keyPrefix == null) {
            sb.append(" not specified");
        } else {
            sb.append(": ").append(this.keyPrefix);
        }

        sb.append("\n    * AWS S3 Object Tags: ");

        if (this.tagging == null) {
            sb.append("\n      [none]");
        } else {
            for (Tag tag : this.tagging.tagSet()) {
                sb.append("\n      ").append(tag.key()).append(" = ").append(tag.value());
            }
        }

        sb.append("\n    * AWS S3 Object User-Defined Metadata: ");

        if (this.userMetadata == null) {
            sb.append("\n      [none]");
        } else {
            for (Map.Entry<String, String> entry: this.userMetadata.entrySet()) {
                sb.append("\n      ").append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }

        // Optional settings are listed only when they are set.
        if (this.endpointURL != null) {
            sb.append("\n    * AWS S3 Endpoint URL: ").append(this.endpointURL);
        }

        if (this.isPathStyleAccessEnabled) {
            sb.append("\n    * AWS S3 Path Style Access Enabled: true");
        }

        if (this.signerOverride != null) {
            sb.append("\n    * AWS Signer Override: ").append(this.signerOverride);
        }

        sb.append("\n    * Use Proxy: ").append(this.useProxy);

        ProxySettings.optionalAppendSettings(this.proxySettings, sb);

        return sb.toString();
    }

    @Override
    public void shutdown() {

        // After the superclass shuts down, the timer is cancelled and clients are closed under the
        // lock, so this does not run during an upload.
        super.shutdown();

        synchronized (this) {

            if ((this.maxAgeFuture != null) && (!this.maxAgeFuture.isDone())) {
                logger.debug("shutdown - canceling max age future");
                this.maxAgeFuture.cancel(false);
            }
            // Stops the scheduler so it accepts no new timers.
            this.maxAgeScheduler.shutdown();

            // Null in debug mode.
            if (this.s3Client != null) {
                logger.debug("shutdown - closing Amazon S3 client");
                this.s3Client.close();
            }

            // the HTTP client is only set when it was built here, so it is closed here
            if (this.httpClient != null) {
                logger.debug("shutdown - closing HTTP client");
                this.httpClient.close();
            }
        }
    }

    @Override // ForwarderModule
    protected void terminated() {
        // Reports what was still buffered and unacknowledged. The lock is taken only when the
        // message will be logged, and it ensures both values come from the same moment.
        super.terminated();
        if (logger.isDebugEnabled()) {
            synchronized (this) {
                logger.debug("Terminated with {} byte(s) buffered and {} unacknowledged message(s)", byteArrayOutputStream.size(), unacknowledgedCount);
            }
        }
    }

    @Override // ForwarderModule
    protected int timeout() {
        // Gives the configured idle timeout, in seconds, to ForwarderModule.
        return idleTimeoutSeconds;
    }

    @Override // ForwarderModule
    protected synchronized void idle() {

        try {
            // With compression on, the gzip header is already in the buffer as soon as the stream
            // opens, so size() is above zero even before any event arrives.
            if (byteArrayOutputStream.size() > 0) {
                if (logger.isInfoEnabled()) {
                    logger.debug("Idle timeout with buffer size {} - uploading", byteArrayOutputStream.size());
                }
                upload();
            } else {
                logger.trace("Idle timeout with empty buffer");
            }
        } catch (RuntimeException e) {
            hasFailed = true;
            logger.warn(failMessage("Upload on idle failed"));
            throw new RuntimeException("Upload on idle failed", e);
        }
    }

    /**
     * Runs on the Max-Age thread, so exceptions have no caller to reach. On failure it marks the
     * module failed and asks for an abnormal exit. If that request itself throws, it logs the
     * error, ignoring any logging failure, and ends the JVM with System.exit(1).
     */
    private final Runnable maxAgeAction = new Runnable() {

        @Override
        public void run() {

            // Locks the same monitor as the synchronized methods, so it cannot run during
            // writeBatch, idle or shutdown.
            synchronized (AmazonS3WriterModule.this) {

                try {

                    if (byteArrayOutputStream.size() > 0) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Max age with buffer size {} - uploading", byteArrayOutputStream.size());
                        }
                        upload();
                    } else {
                        logger.debug("Max age with empty buffer");
                    }
                } catch (RuntimeException e) {

                    hasFailed = true;

                    logger.warn(failMessage("Upload on max age failed"));

                    try {
                        initiateAbnormalExit("Upload on max age failed: %s", Exceptions.details(e));
                    } catch (Throwable t) {

                        try {
                            logger.error("Failed to initiate exit", t);
                        } catch (Throwable ignore) {
                            // ignore
                        }

                        System.exit(1);
                    }
                }
            }
        }
    };

    /**
     * Called only through forward(MessageBatch). The first batch after an upload opens a stream
     * over the empty buffer. Each batch is then appended, its ack function replaces the stored
     * one, and the buffer is either uploaded at the threshold or given a max-age timer.
     */
    private synchronized void writeBatch(MessageBatch messageBatch) {

        if (hasFailed) {

            logger.debug("Ignoring message batch due to prior failure");

            return;
        }

        if (this.outputStream == null) {

            // Once the stream is null, the buffer must have been emptied by upload. Leftover bytes
            // would be mixed into the next object.
            if (byteArrayOutputStream.size() != 0) {
                throw new IllegalStateException("byte array output stream is not empty");
            }

            logger.info("Starting to buffer events");

            if (this.useCompression) {
                try {
                    // The GZIPOutputStream constructor writes the gzip header into the buffer
                    // immediately, which is why it can throw IOException.
                    this.outputStream = new GZIPOutputStream(this.byteArrayOutputStream);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to create gzip output stream", e);
                }
            } else {
                this.outputStream = this.byteArrayOutputStream;
            }

            this.startBufferingNanoTime = System.nanoTime();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Writing {} event(s) to buffer", messageBatch.size());
        }

        try {
            // Each message becomes one JSON line ending in '\n', which gives the ndjson content
            // type used on upload.
            for (Map<String, Object> message : messageBatch) {
                outputStream.write(Json.toBytes(message));
                outputStream.write('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write data to buffer", e);
        }

        this.lastAckFn = messageBatch.ackFn();
        this.unacknowledgedCount += messageBatch.size();

        if (logger.isTraceEnabled()) {
            logger.trace("Current buffer size is {} bytes and unacknowledged message count is {}", byteArrayOutputStream.size(), this.unacknowledgedCount);
        }

        // With compression, the deflater holds some data back, so the size here can lag behind
        // what has been written. For example, with a 100 MB threshold, a batch that brings the
        // buffer to about 100.3 MB triggers the upload, and the overshoot fits in the extra
        // capacity.
        if (byteArrayOutputStream.size() >= bufferThresholdSize) {
            if (logger.isInfoEnabled()) {
                logger.info("Buffer size {} is larger than buffer threshold {} - uploading", byteArrayOutputStream.size(), this.bufferThresholdSize);
            }
            upload();
        } else {

            // The timer is armed only when none is pending, so it counts from the first batch
            // after the previous upload. With a max age of 600 seconds and batches at 0, 100 and
            // 300 seconds, a single timer fires at 600 seconds.
            if ((this.maxAgeFuture == null) || (this.maxAgeFuture.isDone())) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Starting the max age timer for {} seconds", this.maxAgeSeconds);
                }

                this.maxAgeFuture = maxAgeScheduler.schedule(maxAgeAction, this.maxAgeSeconds, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    protected void checkpoint(MessageBatch msg) {
        // nop (we don't have any local state beyond the ack function).
    }

    /**
     * Any failure, including one from an upload triggered by the threshold, sets hasFailed. Later
     * batches are then ignored and never acknowledged.
     */
    @Override
    protected void forward(MessageBatch messageBatch) {
        try {
            writeBatch(messageBatch);
        } catch (RuntimeException e) {

            hasFailed = true;

            logger.warn(failMessage("Forwarding failed"));

            throw new RuntimeException("Forwarding failed", e);
        }
    }

    /**
     * Only MessageBatch input is supported. The other forward variants refuse their input.
     */
    @Override
    protected void forward(Collection<Map<String, Object>> data, Map<String, Object> meta) {
        throw new UnsupportedOperationException("forward collection not supported");
    }

    @Override
    protected void forward(MessageList messageList) {
        throw new UnsupportedOperationException("forward message list not supported");
    }

    @Override
    protected void forward(Map<String, Object> data, Map<String, Object> meta) {
        throw new UnsupportedOperationException("forward single event not supported");
    }
}
