package com.lanretro.http.support;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a request with bounded retries. A 2xx response goes to the success function. Transient
 * failures (a transport error other than TLS or protocol errors, or status 408, 429, 500, 502,
 * 503, 504) are retried up to max_retries times, pausing retry_interval ms before each retry;
 * after that, or for any other status, the failure function gets the status and a cause text, and
 * the exception function the last transport error.
 */
public final class HttpRequester {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    public static final String MAX_RETRIES = "max_retries";
    public static final String RETRY_INTERVAL = "retry_interval";
    static final int DEFAULT_MAX_RETRIES = 3;
    static final long DEFAULT_RETRY_INTERVAL = 2_000;

    /**
     * Any other non-2xx status, such as 501 or 404, fails at once.
     */
    private static final Set<Integer> TRANSIENT = Set.of(408, 429, 500, 502, 503, 504);

    /**
     * Builds one fresh request per attempt.
     */
    @FunctionalInterface
    public interface RequestFactory {
        HttpResponse execute() throws IOException;
    }

    private final int maxRetries;
    private final long retryInterval;
    private final boolean retryFirstAuthChallenge;

    private HttpRequester(Builder builder) {
        this.maxRetries = builder.maxRetries;
        this.retryInterval = builder.retryInterval;
        this.retryFirstAuthChallenge = builder.retryFirstAuthChallenge;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T> T executeWithRetry(String context, RequestFactory request, Function<HttpResponse, T> onSuccess,
            BiFunction<Integer, String, T> onFailure, Function<IOException, T> onException)
            throws InterruptedException {
        // True from the start when the builder did not ask for it, so a 401 or 407 is then handled
        // like any other non-transient status.
        boolean challengeRetried = !retryFirstAuthChallenge;
        // Counts the retries made. With max_retries 3 and retry_interval 2000, a request runs at
        // most 4 times (5 with a challenge repeat), with 6 s of sleeping.
        int attempt = 0;
        while (true) {
            String problem;
            try {
                HttpResponse response = request.execute();
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    // onSuccess gets the response with its entity unread.
                    return onSuccess.apply(response);
                }
                if (!challengeRetried && (status == HttpStatus.SC_UNAUTHORIZED
                        || status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)) {
                    // The answer to the first challenge is retried at once, outside the retry count.
                    challengeRetried = true;
                    logger.info("{}: {} challenge, retrying", context, status);
                    continue;
                }
                // Reading the body here also consumes the entity before any retry.
                String cause = cause(context, response);
                if (!TRANSIENT.contains(status) || attempt >= maxRetries) {
                    return onFailure.apply(status, cause);
                }
                problem = cause;
            } catch (IOException e) {
                // TLS and protocol errors go to onException at once, whatever the attempt count;
                // other transport errors, such as a timeout, are retried.
                if (e instanceof SSLException || e instanceof ClientProtocolException || attempt >= maxRetries) {
                    return onException.apply(e);
                }
                problem = e.toString();
            }
            attempt++;
            // attempt is incremented first, so the log shows "retry 1 of 3" for the first retry.
            logger.warn("{}; retry {} of {} in {} ms", problem, attempt, maxRetries, retryInterval);
            // An interrupt during the pause ends the loop with InterruptedException to the caller.
            Thread.sleep(retryInterval);
        }
    }

    private static String cause(String context, HttpResponse response) {
        // For example "ctx failed: HTTP/1.1 503 Service Unavailable: busy", with any whitespace
        // run in the body collapsed to one space.
        StringBuilder sb = new StringBuilder(context).append(" failed: ").append(response.getStatusLine());
        try {
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            if (body != null && !body.isBlank()) {
                body = body.trim().replaceAll("\\s+", " ");
                // A body longer than 300 characters is cut to 300 plus "...", 303 in all.
                sb.append(": ").append(body.length() > 300 ? body.substring(0, 300) + "..." : body);
            }
        } catch (IOException | RuntimeException e) {
            // the status line alone tells the cause
        }
        return sb.toString();
    }

    public static class Builder {
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private long retryInterval = DEFAULT_RETRY_INTERVAL;
        private boolean retryFirstAuthChallenge;

        /**
         * Reads max_retries (default 3) and retry_interval (ms, default 2000) from a module's
         * settings.
         */
        public Builder settingsWithStandardDefaults(Map<String, Object> settings) {
            // Any Number is accepted and narrowed, so 2.5 retries gives 2.
            maxRetries = ((Number) settings.getOrDefault(MAX_RETRIES, DEFAULT_MAX_RETRIES)).intValue();
            retryInterval = ((Number) settings.getOrDefault(RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL)).longValue();
            // Zero is allowed: max_retries 0 means a single attempt with no retry.
            if (maxRetries < 0 || retryInterval < 0) {
                throw new IllegalArgumentException("Illegal " + MAX_RETRIES + " or " + RETRY_INTERVAL);
            }
            return this;
        }

        /**
         * Retries a 401 or 407 answer once, e.g. for a proxy that challenges the first request.
         */
        public Builder retryFirstAuthChallenge() {
            retryFirstAuthChallenge = true;
            return this;
        }

        public HttpRequester build() {
            return new HttpRequester(this);
        }
    }
}
