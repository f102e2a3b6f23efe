/*
 * Shared constants and helpers for the collector: endpoint URL templates, checkpoint file names
 * and keys, log message templates, Authorization header builders, and the date rules for a
 * collection window. initStartDate checks a configured ISO start date against a limit of
 * MAX_DAYS_RANGE days back, through isBefore30Days, and against the present, and initEndDate picks
 * where the first window ends. Each date helper reads the clock on its own, so each compares
 * against its own current UTC instant.
 */
package com.lanretro.dx.icdmedr;

import com.lanretro.lib.flex.BadValueException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.message.BasicHeader;

public final class Constants {

    public static final String START_DATE = "start_date";
    /**
     * Each URL template takes the host through String.format's %s.
     */
    public static final String API_LOGIN_URL = "https://%s/v1/oauth2/tokens";
    public static final String API_INCIDENTS_API = "https://%s/v1/incidents";
    public static final String API_EVENTS_API = "https://%s/v1/incidents/events";
    /**
     * The Z is a quoted literal, not an offset, so this formatter only gives correct text for
     * values already in UTC.
     */
    public static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String URL_ENCODED_TYPE = "application/x-www-form-urlencoded";

    public static final String INCIDENTS_CURSOR_FILENAME = "incidents_checkpoint.json";
    public static final String AINCIDENTS_CURSOR_FILENAME = "aincidents_checkpoint.json";
    public static final String EVENTS_CURSOR_FILENAME = "events_checkpoint.json";
    public static final String NEXT_KEY = "next";
    public static final String TOTAL_KEY = "total";
    public static final String DATA_FEED = "data_feed";
    public static final String DATA_FEED_FILENAME = "data_feed.json";

    /**
     * Fetch modes given as int codes: incidents only, or incidents together with their events.
     */
    public static final int INCIDENTS = 1;
    public static final int INCIDENTS_AND_EVENTS = 2;

    public static final long MAX_DAYS_RANGE = 30;

    public static final String SCHEDULE_CANCELLED_MSG = "Shutdown - schedule cancelled";
    public static final String SCHEDULE_CANCEL_FAILED_MSG = "Shutdown - failed to cancel schedule";
    public static final String SCHEDULE_TERMINATE_FAIL_MSG = "Scheduler did not terminate";
    public static final String SCHEDULE_TERMINATE_INTERRUPT_MSG = "Interrupted while waiting for scheduler to terminate";
    public static final String POLLDATA_INTERRUPT_MSG = "Interrupted pollDataFeed thread";
    public static final String UNEXPECTED_EXCEPTION_MSG = "Unexpected exception";
    public static final String SAVE_CHECKPOINT_MSG = "Saving checkpoint '{}' to file: {}";
    public static final String INIT_CHECKPOINT_WARN_MSG = "init - missing 'checkpoint' in the checkpoint file: {}";
    public static final String RESTART_ERROR_MSG = "Failed to start since service is stopped for more than 30 days";
    public static final String READ_CHECKPOINT_MSG = "init - reading checkpoint file: {}";
    public static final String READ_JSON_ERROR_MSG = "Unable to parse JSON due to {}";
    public static final String UNABLE_SAVE_CP_MSG = "Unable to save the checkpoint file for {}.";

    /**
     * Extra margin in milliseconds, added to the initial delay when testing the day limit.
     */
    public static final long GRACETIME = 10000L;

    private Constants() {
        // this is used to avoid instantiation
    }

    /**
     * The header value is Basic followed by the base64 of username and password joined by one
     * colon.
     */
    public static Header createBasicAuthHeader(String username, String password) {
        String auth = username + ":" + password;
        Base64.Encoder encoder = Base64.getEncoder();
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + encoder.encodeToString(auth.getBytes()));
    }

    public static Header createBearerAuthHeader(String token) {
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    /**
     * Returns startDate unchanged once both checks pass; ZonedDateTime.parse throws
     * DateTimeParseException if the string is not an ISO date-time with a zone or offset.
     */
    public static String initStartDate(final String startDate, long initialDelay) {
        ZonedDateTime curDateUTC = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime configStartDate = ZonedDateTime.parse(startDate);

        if (isBefore30Days(startDate, initialDelay)) {
            throw new BadValueException(String.format("Intial collection date:%s cannot be older than %s days.",
                    startDate, MAX_DAYS_RANGE));
        }

        // Compares instants, so a start date with a non-UTC offset is judged by its real moment,
        // not its wall-clock text.
        if (configStartDate.toInstant().isAfter(curDateUTC.toInstant())) {
            throw new BadValueException("Intial collection date cannot be future date.");
        }

        return startDate;
    }

    /**
     * Returns the current UTC time if more than idleInterval milliseconds have passed since
     * startDate, otherwise startDate plus initialDelay milliseconds.
     */
    public static String initEndDate(final String startDate, long idleInterval, long initialDelay) {
        ZonedDateTime curDateUTC = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime configStartDate = ZonedDateTime.parse(startDate);

        // Example: with idleInterval 60000 and a start date two minutes old, 120000 exceeds 60000
        // and the current time is returned; with a start date 30 seconds old, the start plus
        // initialDelay is returned instead.
        if (ChronoUnit.MILLIS.between(configStartDate, curDateUTC) > idleInterval) {
            return curDateUTC.format(ISO_8601_FORMAT);
        }
        // Converts to UTC before formatting because ISO_8601_FORMAT prints a literal Z and the
        // parsed start date may carry another offset.
        return configStartDate.plus(initialDelay, ChronoUnit.MILLIS).withZoneSameInstant(ZoneOffset.UTC).format(ISO_8601_FORMAT);
    }

    public static boolean isBefore30Days(final String startDate, long initialDelay) {
        //add a grace for initialdelay + GRACETIME
        ZonedDateTime curDateUTC = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime configStartDate = ZonedDateTime.parse(startDate);
        // The cutoff is now minus 30 days minus (initialDelay + GRACETIME) ms; with initialDelay
        // 5000 it sits 15 seconds before the plain 30-day mark, so a start date 30 days and 10
        // seconds old still passes.
        return configStartDate
                .isBefore(curDateUTC.minusDays(MAX_DAYS_RANGE).minus(initialDelay + GRACETIME, ChronoUnit.MILLIS));
    }

    public enum DataFetchStatus {
        COMPLETED,
        PENDING,
        FAILURE
    }

    /**
     * Names the checkpoint entry for each endpoint; getValue gives the string key stored in the
     * checkpoint.
     */
    public enum CursorKey {
        // checkpoint key for incidents endpoint
        INCIDENTS("incidents"),
        // checkpoint key for incidents associate endpoint
        INCIDENT_ASSOCIATE("incident_associate"),
        // checkpoint key for events endpoint
        EVENTS("events");

        private String value;

        CursorKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


}
