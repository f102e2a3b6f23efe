/*
 * Checks the retry rules of HttpRequester.executeWithRetry with a scripted request factory instead
 * of a network. It covers which statuses and exceptions are retried and that max_retries 2 allows
 * three attempts in all. It also checks that retries pause for retry_interval, and that a first
 * 401 or 407 challenge gets one extra try only when the builder asked for it. Each test maps the
 * three outcome callbacks to strings that name the result.
 */
package com.lanretro.http.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class HttpRequesterTest {

    /** Plays the given outcomes (a status code or an IOException) one per attempt. */
    private static final class Script implements HttpRequester.RequestFactory {
        final Deque<Object> outcomes;
        int calls;

        Script(Object... outcomes) {
            this.outcomes = new ArrayDeque<>(List.of(outcomes));
        }

        @Override
        public HttpResponse execute() throws IOException {
            calls++;
            // Takes one outcome per call but keeps the last one, so a single-element script
            // answers every attempt the same way.
            Object next = outcomes.size() > 1 ? outcomes.poll() : outcomes.peek();
            if (next instanceof IOException) {
                throw (IOException) next;
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, (Integer) next, "Reason");
            // The body carries the status so the failure text shows which reply was reported.
            response.setEntity(new StringEntity("{\"message\": \"body " + next + "\"}", "UTF-8"));
            return response;
        }
    }

    private static HttpRequester requester(long interval, boolean retryChallenge) {
        HttpRequester.Builder builder = HttpRequester.builder()
                .settingsWithStandardDefaults(Map.of("max_retries", 2, "retry_interval", interval));
        if (retryChallenge) {
            builder.retryFirstAuthChallenge();
        }
        return builder.build();
    }

    private static String run(HttpRequester requester, Script script) throws InterruptedException {
        return requester.executeWithRetry("test", script,
                response -> "ok " + response.getStatusLine().getStatusCode(),
                (status, cause) -> "failure " + status + ": " + cause,
                exception -> "exception " + exception.getClass().getSimpleName());
    }

    @Test
    void transientStatusesAreRetriedWithAPauseThenSucceedOrFail() throws InterruptedException {
        Script recovering = new Script(503, 502, 204);
        long start = System.nanoTime();
        assertEquals("ok 204", run(requester(100, false), recovering));
        // 503 and then 502 are each retried after a pause before 204 succeeds on the third call,
        // so at least 200 ms pass.
        assertTrue(System.nanoTime() - start >= 200_000_000L, "two pauses of 100 ms");
        assertEquals(3, recovering.calls);

        Script failing = new Script(503);
        // After three 503s the failure callback gets the status and a message made of the status
        // line and the last reply's body.
        assertEquals("failure 503: test failed: HTTP/1.1 503 Reason: {\"message\": \"body 503\"}",
                run(requester(1, false), failing));
        assertEquals(3, failing.calls);
    }

    @Test
    void otherStatusesFailAtOnce() throws InterruptedException {
        Script refused = new Script(403);
        // 403 is not among the retried statuses, so one call ends it.
        assertTrue(run(requester(1, false), refused).startsWith("failure 403: "));
        assertEquals(1, refused.calls);
    }

    @Test
    void transportErrorsAreRetriedExceptTlsOnes() throws InterruptedException {
        Script refused = new Script(new ConnectException("Connection refused"));
        assertEquals("exception ConnectException", run(requester(1, false), refused));
        // A refused connection is retried up to the limit and then handed to the exception
        // callback; a TLS handshake failure goes there after one attempt.
        assertEquals(3, refused.calls);

        Script untrusted = new Script(new SSLHandshakeException("PKIX path building failed"));
        assertEquals("exception SSLHandshakeException", run(requester(1, false), untrusted));
        assertEquals(1, untrusted.calls);
    }

    @Test
    void firstAuthChallengeIsRetriedOnlyWhenAsked() throws InterruptedException {
        Script once = new Script(407, 200);
        // With the option, a 407 gets exactly one more try: 407 then 200 succeeds, while 407 twice
        // fails after two calls.
        assertEquals("ok 200", run(requester(1, true), once));
        assertEquals(2, once.calls);

        Script always = new Script(407);
        assertTrue(run(requester(1, true), always).startsWith("failure 407"));
        assertEquals(2, always.calls);

        Script notAsked = new Script(401, 200);
        // Without the option a 401 fails at once, although the next reply would have been 200.
        assertTrue(run(requester(1, false), notAsked).startsWith("failure 401"));
        assertEquals(1, notAsked.calls);
    }
}
