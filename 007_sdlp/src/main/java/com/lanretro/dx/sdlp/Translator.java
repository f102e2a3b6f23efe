/*
 * Turns flat incident rows, several of which may share one incident id, into nested event maps
 * with type, disposition, severity, policy, file, email and URL fields. translate(Map) lowercases
 * each row, takes out its query id and hands it to merge, which folds rows of the same incident
 * into one cached row holding recipient, component and violation lists. A row with a new incident
 * id becomes the cache and releases the previous incident for translation, so each event comes out
 * one incident late, and idle() releases the last one once timeout milliseconds pass with no row.
 * Translation removes every column it uses from the row, so what is left is attached as
 * product_data, with an optional JSON copy of the merged row as orig_data. The four cache fields
 * are read and written by translate, idle and merge.
 */
package com.lanretro.dx.sdlp;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class Translator {
    /**
     * Values for type_id. translateCommon always writes the content id first, and the handlers
     * replace it with the file, email, IM, clipboard or printer id only for the event types they
     * recognise.
     */
    private static final Integer ContentDetectionType = 9000;
    private static final Integer FileDetectionType = 9001;
    private static final Integer EmailDetectionType = 9002;
    private static final Integer IMDetectionType = 9003;
    private static final Integer ClipboardDetectionType = 9005;
    private static final Integer PrinterDetectionType = 9006;
    /**
     * Key under which the handlers place the file map they build.
     */
    private static final String ICD_File = "file";

    /**
     * Column carrying the query id. translate(Map) removes it after lowercasing and unboxes it as
     * an Integer, so a row without it throws.
     */
    static final String QUERY_ID = "query_id";

    /**
     * Query ids: each picks the handler in translateEvent and the recipient columns gathered by
     * mergeEventData. Any other id gets only the common fields and an empty recipients list.
     */
    static final int NetworkIncident = 1;
    static final int EndpointIncident = 2;
    static final int DiscoverIncident = 3;
    static final int RestIncident = 4;

    /**
     * component_type values. getAttachedFile prefers a FileName component over a Body one, and
     * attachments collects FileName components only.
     */
    static final int Body = 2;
    static final int FileName = 3;

    /**
     * Keys read from the component maps that mergeEventData builds from the Components columns.
     */
    static final String ComponentType = "component_type";
    static final String ComponentSize = "original_size";
    static final String ComponentName = "attachment_name";
    static final String ComponentMimeType = "mime_type";

    /**
     * First row of the incident being gathered, already holding its recipient, component and
     * violation lists; null when nothing is pending.
     */
    private Map<String,Object> eventCache;
    /**
     * Incident id of eventCache, compared with each new row's incident_id in merge.
     */
    private int cachedId;
    /**
     * Query id of eventCache, kept because a cached row is translated only when a later row or
     * idle releases it.
     */
    private int cachedQueryId;
    /**
     * Arrival time of the most recent row of any incident, set in merge; idle compares it with
     * timeout in milliseconds.
     */
    private long cacheTime;
    private final int timeout;
    /**
     * When true, translate keeps a JSON copy of each merged row as orig_data.
     */
    private final boolean retainOriginalData;


    public Translator(int timeout, boolean retainOriginalData) {
        this.timeout = timeout;
        this.retainOriginalData = retainOriginalData;
    }

    /**
     * Returns null while rows of the current incident keep arriving. The previous query id is
     * saved before merge because merge overwrites cachedQueryId with the new row's id while
     * handing back the earlier incident, which must be translated with its own id. Example: a row
     * for incident 5 under query 1 and then a row for incident 6 under query 3 make the second
     * call return incident 5 translated as a network incident.
     */
    Map<String,Object> translate(Map<String,Object> row) {
        // Lowercasing first lets every lookup below use lowercase column names.
        row = Maps.toLowerCase(row);
        int queryId = (Integer) row.remove(QUERY_ID);
        int previousQueryId = cachedQueryId;
        row = merge(queryId, row);
        return row == null ? null : translate(previousQueryId, row);
    }

    final Optional<Map<String,Object>> idle() {
        // Flushes only after timeout milliseconds with no row of any incident, because merge
        // refreshes cacheTime on every row.
        if (eventCache != null && System.currentTimeMillis() - cacheTime >= timeout) {
            try {
                return Optional.of(translate(cachedQueryId, eventCache));
            } finally {
                eventCache = null;
                // Both ids return to 0, the values they have before the first row.
                cachedQueryId = cachedId = 0;
            }
        }
        return Optional.empty();
    }

    Map<String,Object> translate(int queryId, Map<String,Object> row) {
        // Serialized before translateEvent starts removing columns, so orig_data shows the whole
        // merged row, lists included.
        String raw = retainOriginalData ? Json.toString(row) : null;

        Map<String,Object> event = translateEvent(queryId, row);
        // Whatever the handlers did not consume stays in row and is attached whole; a row that was
        // fully consumed adds no product_data.
        if (!row.isEmpty()) {
            event.put("product_data", row);
        }

        Maps.put(event, "orig_data", raw);
        return event;
    }

    /**
     * translateCommon runs for every query id, filling the common and policy fields and returning
     * event_type_id, which each handler switches on to choose type, type_id and the file or email
     * shape.
     */
    static Map<String,Object> translateEvent(int queryId, Map<String,Object> row) {
        Maps.FMap<String,Object> event = Maps.b();
        int eventTypeId = translateCommon(row, event);
        switch (queryId) {
            case NetworkIncident: translateNetworkIncident(eventTypeId, row, event); break;
            case EndpointIncident: translateEndpointIncident(eventTypeId, row, event); break;
            case DiscoverIncident: translateDiscoverIncident(eventTypeId, row, event); break;
            case RestIncident: translateRestIncident(eventTypeId, row, event); break;
        }
        // Recipient and component lists emptied by the handlers, or never filled, are dropped so
        // they do not reach product_data.
        removeEmptyList(row, RECIPIENTS);
        removeEmptyList(row, COMPONENTS);

        return event;
    }

    @SuppressWarnings("unchecked")
    private static void translateNetworkIncident(int eventTypeId, Map<String,Object> row, Maps.FMap<String,Object> event) {
        event.p("feature_name", "Network Incident");

        event.p("device_time", row.remove("event_date"));
        event.p("detected", row.remove("detection_date"));

        switch (eventTypeId) {
            case 2: // NETT_SMTP
                event.p("type_id", EmailDetectionType);
                event.p("type", "SMTP");
                // email leaves the recipients list in the row with only the recipient fields it
                // did not consume.
                event.p("email", email(row));
                break;
            case 3: // NETT_HTTP
                event.p("type_id", FileDetectionType);
                event.p("type", "HTTP");
                httpFileIncident("http", row, event);
                break;
            case 4: // NETT_FTP
                event.p("type_id", FileDetectionType);
                event.p("type", "FTP");
                // attachment uses the first component whatever its type, with the url built from
                // http_url; with no component it returns null and the url columns stay in the row.
                event.o(ICD_File, attachment(row));
                break;
            case 5: // NETT_NNTP
                event.p("type", "NNTP");
                break;
            case 6: // NETT_IM_MSN
                event.p("type_id", IMDetectionType);
                event.p("type", "IM:MSN");
                break;
            case 7: // NETT_IM_AIM
                event.p("type_id", IMDetectionType);
                event.p("type", "IM:AIM");
                break;
            case 8: // NETT_IM_YAHOO
                event.p("type_id", IMDetectionType);
                event.p("type", "IM:Yahoo");
                break;
            case 10: // NETT_HTTPS
                event.p("type_id", FileDetectionType);
                event.p("type", "HTTP/SSL");
                httpFileIncident("https", row, event);
                break;
            default:
                // Unknown protocol ids are kept as text in type, e.g. 12 gives "Custom TCP
                // Protocol: 12".
                event.p("type", "Custom TCP Protocol: " + eventTypeId);
        }
    }

    @SuppressWarnings("unchecked")
    private static void translateEndpointIncident(int eventTypeId, Map<String,Object> row, Maps.FMap<String,Object> event) {
        event.p("feature_name", "Endpoint Incident");

        event.o("device_name", row.remove("machine_name"));
        event.o("device_ip", row.remove("sender_ip"));

        event.p("device_time", row.remove("event_date"));
        event.p("detected", row.remove("detection_date"));
        event.o("app_name", row.remove("application_name"));

        // on_premises is true only when endpoint_location equals CONNECTED in any letter case; a
        // missing location gives false, not null.
        Map<String,Object> location = Collections.singletonMap("on_premises", "CONNECTED".equalsIgnoreCase((String) row.remove("endpoint_location")));
        event.p("device_location", location);

        event.o("user_name", row.remove("user_name"));

        switch (eventTypeId) {
            case 2: // EETT_SMTP,
                event.p("type_id", EmailDetectionType);
                event.p("type", "SMTP");
                event.p("email", email(row));
                break;
            // Keeps the content type_id. translateScanData subtracts from device_time, which is
            // already set above.
            case 9: // EETT_LOCAL_DRIVE_NO_ICE,
                event.p("type", "File System");
                translateScanData(row, event);
                event.p(ICD_File, discoverFile(row));
                break;
            case 13: // EETT_REMOVEABLE_STORAGE,
                event.p("type_id", FileDetectionType);
                event.p("type", "Removable Storage");
                // Removable storage and local drive read the destination path and file_name, while
                // CD/DVD, FTP, share copy, application access and cloud sync read the source path
                // and name.
                event.p(ICD_File, endpointDestinationFile(row));
                break;
            case 14: // EETT_LOCAL_DRIVE,
                event.p("type_id", FileDetectionType);
                event.p("type", "Local Drive");
                event.p(ICD_File, endpointDestinationFile(row));
                break;
            case 24: // EETT_CD_DVD_BURNING,
                event.p("type_id", FileDetectionType);
                event.p("type", "CD/DVD");
                event.p(ICD_File, endpointSourceFile(row));
                break;
            case 26: // EETT_WEBEX,
                event.p("type_id", EmailDetectionType);
                event.p("type", "Email/SMTP");
                event.p("email", email(row));
                break;
            case 27: // EETT_HTTP,
                event.p("type_id", FileDetectionType);
                event.p("type", "HTTP");
                httpFileIncident("http", row, event);
                break;
            case 28: // EETT_HTTPS,
                event.p("type_id", FileDetectionType);
                event.p("type", "HTTP/SSL");
                httpFileIncident("https", row, event);
                break;
            case 29: // EETT_FTP,
                event.p("type_id", FileDetectionType);
                event.p("type", "FTP");
                event.p(ICD_File, endpointSourceFile(row));
                break;
            case 30: // EETT_IM_MSN,
                event.p("type_id", IMDetectionType);
                event.p("type", "IM:MSN");
                break;
            case 31: // EETT_IM_AIM,
                event.p("type_id", IMDetectionType);
                event.p("type", "IM:AIM");
                break;
            case 32: // EETT_IM_YAHOO,
                event.p("type_id", IMDetectionType);
                event.p("type", "IM:Yahoo");
                break;
            case 33: // EETT_CLOUD_SAVED,
                event.p("type_id", FileDetectionType);
                event.p("type", "Copy to Network Share");
                event.p(ICD_File, endpointSourceFile(row));
                break;
            case 34: // EETT_PRINT,
                event.p("type_id", PrinterDetectionType);
                event.p("type", "Printer/Fax");
                printIncident(row, event);
                break;
            case 35: // EETT_CLIPBOARD_COPY,
                event.p("type_id", ClipboardDetectionType);
                event.p("type", "Endpoint Clipboard");
                // For clipboard copies the application window title becomes the message; no file
                // is built.
                event.o("message", row.remove("app_window_title"));
                break;
            case 39: // EETT_EEWC,
                event.p("type_id", FileDetectionType);
                event.p("type", "Endpoint Application File Access");
                event.p(ICD_File, endpointSourceFile(row));
                break;
            case 44: // EETT_CCDS,
                event.p("type_id", FileDetectionType);
                event.p("type", "Cloud Sync");
                event.p(ICD_File, endpointSourceFile(row));
                break;
            case 52: // EETT_AFAL,
                event.p("type_id", FileDetectionType);
                event.p("type", "Dynamic Application File Access");
                event.p(ICD_File, endpointSourceFile(row));
                break;
            default:
                // An unrecognised endpoint type is kept only as its number in text form, with the
                // content type_id.
                event.p("type", String.valueOf(eventTypeId));
        }
    }

    @SuppressWarnings("unchecked")
    private static void translateDiscoverIncident(int eventTypeId, Map<String,Object> row, Maps.FMap<String,Object> event) {
        event.p("feature_name", "Discover Incident");
        event.p("type_id", FileDetectionType);

        event.p("device_time", row.remove("detection_date"));
        // The remediation action becomes the event message for every Discover type.
        event.o("message", row.remove("remediation_action"));
        translateScanData(row, event);

        switch (eventTypeId) {
            case 9: // DCIT_LOCAL_DRIVE_NO_ICE
                event.p("type", "File System");
                event.p(ICD_File, discoverFile(row));
                break;
            case 11: // DCIT_LOTUS_NOTES
                event.p("type", "Lotus Notes");
                event.p(ICD_File, discoverFile(row));
                break;
            case 12: // DCIT_CENTERA_POOL = DCIT_DROP_FOLDER = 12
                event.p("type", "Drop Folder");
                // Drop folders put the same file map under directory instead of file.
                event.p("directory", discoverFile(row));
                break;
            case 14: // DCIT_LOCAL_DRIVE = DCIT_LOCAL_DRIVE_CDSS = 14,
                event.p("type", "Local Drive");

                // Local drive incidents read the endpoint columns as an endpoint incident does,
                // but take the file from the destination columns.
                event.o("device_name", row.remove("machine_name"));
                event.o("device_ip", row.remove("sender_ip"));
                event.o("user_name", row.remove("user_name"));
                event.o("app_name", row.remove("application_name"));
                event.p(ICD_File, endpointDestinationFile(row));

                Map<String,Object> location = Collections.singletonMap("on_premises", "CONNECTED".equalsIgnoreCase((String) row.remove("endpoint_location")));
                event.p("device_location", location);
                // device_time already comes from detection_date, so event_date is discarded rather
                // than left for product_data.
                row.remove("event_date");
                break;
            case 15: // DCIT_ENDPOINT_FILESYSTEM,
                event.p("type", "Endpoint File System");
                event.p(ICD_File, discoverFile(row));
                break;
            case 16: // DCIT_SHAREPOINT,
                event.p("type", "Sharepoint Scanner");
                event.p(ICD_File, discoverFile(row));
                break;
            case 17: // DCIT_EXCHANGE,
                event.p("type", "Exchange Scanner");
                event.p(ICD_File, discoverFile(row));
                break;
            case 18: // DCIT_WEBSERVER_SCANNER,
                event.p("type", "Web Server Scanner");
                // The url-based file takes its path from repository_location and parses
                // resource_location as a url.
                event.p(ICD_File, discoverUrlBasedFile(row));
                break;
            case 19: // DCIT_FILESYSTEM_SCANNER,
                event.p("type", "File System Scanner");
                event.p(ICD_File, discoverFile(row));
                break;
            case 20: // DCIT_LIVELINK_SCANNER,
                event.p("type", "LiveLink Scanner");
                // LiveLink and Document scanners add the creator, created, modifier and accessed
                // fields on top of the url-based file.
                event.p(ICD_File, discoverUpdateFile(row, discoverUrlBasedFile(row)));
                break;
            case 21: // DCIT_DOCUMENT_SCANNER,
                event.p("type", "Document Scanner");
                event.p(ICD_File, discoverUpdateFile(row, discoverUrlBasedFile(row)));
                break;
            case 22: // DCIT_GENERIC_SCANNER,
                event.p("type", "Generic Scanner");
                // The generic scanner file carries no creator, date or owner fields.
                event.p(ICD_File, discoverGenFile(row));
                break;
            case 23: // DCIT_WEB_SERVICES,
                event.p("type", "Web Services");
                event.p(ICD_File, discoverFile(row));
                break;
            case 25: // DCIT_SQL_DB,
                event.p("type", "SQL Database");
                event.p(ICD_File, discoverFile(row));
                break;
            case 36: // DCIT_DISCOVER_CRAWLER,
                event.p("type", "SharePoint Crawler");
                event.p(ICD_File, discoverFile(row));
                break;
            case 38: // DCIT_EXCHANGE_DISCOVER_CRAWLER_SCANNER,
                event.p("type", "Exchange Crawler");
                // Only this type keeps the sender. Because of the return below, removeEmptyList in
                // translateEvent still drops the recipients list when it is empty.
                event.o("sender", row.remove("sender_identifier"));
                event.p(ICD_File, discoverUpdateFile(row, discoverUrlBasedFile(row)));
                // recipients stay in the row for this type
                return;
            case 43: // DCIT_SCP_BOXCRAWLER,
                event.p("type", "Box Crawler");
                event.p(ICD_File, discoverFile(row));
                break;
            case 53: // DCIT_SYMANTEC_ACTFILESHARE
                // No file is built for this type, so its file columns stay in the row.
                event.p("type", "Jive Crawler");
                break;
            default:
                event.p("type", String.valueOf(eventTypeId));
                event.p(ICD_File, discoverFile(row));
        }


        // For the other Discover types recipients and sender_identifier are discarded, so they
        // appear in neither the event nor product_data.
        row.remove(RECIPIENTS);
        row.remove("sender_identifier");
    }

    private static void translateRestIncident(int eventTypeId, Map<String,Object> row, Maps.FMap<String,Object> event) {
        // User, client, device flag and application fields are set for any REST type; types other
        // than 48 and 49 keep the content type_id and build no file.
        event.p("feature_name", "REST Incident");
        event.p("device_time", row.remove("detection_date"));
        event
            .o("user_uid", row.remove("common_user_id"))
            .o("user_name", row.remove("common_user_name"));

        event
            .o("client_domain", row.remove("client_domain"))
            .o("client_user", row.remove("client_user_id"))
            .o("activity", row.remove("common_user_activity_type"))
            .o("device_is_compliant", asBoolean(row.remove("device_is_compliant")))
            .o("device_is_personal", asBoolean(row.remove("device_is_personal")))
            .o("device_is_trusted", asBoolean(row.remove("device_is_trusted_device")))
            .o("device_is_unmanaged", asBoolean(row.remove("device_is_unmanaged")));

        event.o("app_uid", row.remove("common_application"));
        event.o("app_name", row.remove("common_application_report_name"));
        event.o("transaction_uid", row.remove("common_transaction_id"));
        event.o("request_uid", row.remove("rest_request_id"));

        switch (eventTypeId) {
            case 48: // RESTDti
                // The document exposure columns are discarded for Data in Motion so they do not
                // reach product_data.
                row.remove("common_doc_exposed");
                row.remove("common_doc_exposures_internal");
                row.remove("common_doc_exposures_public");
                row.remove("common_doc_is_internal");

                event
                    .p("type_id", FileDetectionType)
                    .p("type", "Data in Motion")
                    .o("device_ip", row.remove("sender_ip"))
                    .o("device_os_name", row.remove("device_os"))
                    .o("device_location", location(row));
                event
                    .o("http_user_agent", row.remove("http_user_agent"))
                    .o("http_browser", row.remove("http_browser"))
                    .p("direction_id", direction((String) row.remove("network_direction")));
                // The first component becomes the file, with its url from http_url,
                // network_protocol and http_method.
                event
                    .o(ICD_File, attachment(row));
                break;

            case 49: // RESTDar
                // on_premises for Data at Rest goes under location, while type 48 puts
                // location_is_inside_office into device_location through location().
                Maps.FMap<String,Object> file = attachment(row);
                Boolean onprem = asBoolean(row.remove("location_is_inside_office"));

                event
                    .p("type_id", FileDetectionType)
                    .p("type", "Data at Rest");
                if (onprem != null) {
                    event.p("location", Collections.singletonMap("on_premises", onprem));
                }

                // Document metadata is added only when a component exists; otherwise the common_*
                // columns stay in the row and reach product_data.
                if (file != null) {
                    file
                        .o("uid", row.remove("common_doc_id"))
                        .o("owner", row.remove("common_owner"))
                        .o("creator", row.remove("common_doc_creator_id"))
                        .o("created", row.remove("common_created"))
                        .o("modified", row.remove("common_last_modified"))
                        .o("accessed", row.remove("common_last_accessed"))
                        .o("folder_uid", row.remove("common_doc_parent_folder_id"))
                        .o("folder", row.remove("common_folder"));
                    event.put(ICD_File, file);
                }
                break;
        }
    }

    /**
     * Matching is case-sensitive, so "upload" also gives 0.
     */
    private static int direction(String direction) {
         if (direction != null) {
             switch (direction) {
                 case "Upload": return 1;
                 case "Download": return 2;
             }
         }
         return 0;
    }

    /**
     * The file is taken from the FileName component or, if there is none, the Body component. Only
     * the first recipient is read, and it is used as the target URL. If no component matches, the
     * file holds only the url.
     */
    private static void httpFileIncident(String scheme, Map<String,Object> row, Maps.FMap<String,Object> event) {
        // sender_identifier becomes sender_email here, whereas email() uses it as header_from.
        event.o("device_ip", row.remove("sender_ip"));
        event.o("message", row.remove("subject"));
        event.o("sender_email", row.remove("sender_identifier"));
        // The chosen component is removed from the list still held in row, so other components
        // remain for product_data.
        Maps.FMap<String,Object> file = getAttachedFile(row);
        // Removing recipients from row drops every recipient after the first.
        List<Map<String,Object>> recipients = Message.cast(row.remove(RECIPIENTS));
        if (!Lists.isEmpty(recipients)) {
            Map<String,Object> r = recipients.get(0);
            file.o("url", url((String) r.get("recipient_identifier"), scheme));
        }
        event.p(ICD_File, file);
    }

    private static void printIncident(Map<String,Object> row, Maps.FMap<String,Object> event) {
        // The file map holds only a name, and is added only when file_name is non-empty.
        event.o("print_job_title", row.remove("print_job_title"));
        event.o("printer_name", row.remove("printer_name"));
        event.o("printer_type", row.remove("printer_type"));

        String filename = (String) row.remove("file_name");
        if (!Strings.isEmpty(filename)) {
            event.put(ICD_File, Collections.singletonMap("name", filename));
        }
    }

    /**
     * Coordinates need both latitude and longitude as numeric strings, parsed as floats, so "51.5"
     * and "-0.12" give [51.5, -0.12]; a non-string value fails the cast and unparsable text
     * throws.
     */
    private static Map<String,Object> location(Map<String,Object> row) {
        Maps.FMap<String,Object> location = Maps.b();
        Object latitude = row.remove("location_latitude");
        if (latitude != null) {
            // Longitude is removed only when latitude is present, so a lone longitude stays in the
            // row for product_data.
            Object longitude = row.remove("location_longitude");
            if (longitude != null) {
                location.p("coordinates", Arrays.asList(
                    Float.parseFloat((String) latitude),
                    Float.parseFloat((String) longitude)
                ));
            }
        }
        location
            .o("desc", row.remove("location_region"))
            .o("country", row.remove("location_region_country"))
            .o("on_premises", asBoolean(row.remove("location_is_inside_office")));
        // Returns null rather than an empty map when none of the location columns were present.
        return location.isEmpty() ? null : location;
    }

    private static int translateCommon(Map<String,Object> row, Maps.FMap<String,Object> event) {
        // Default type; the handlers replace it for the event types they recognise.
        event.p("type_id", ContentDetectionType);

        // event_type_id must be present as an Integer, or the cast or unboxing throws.
        int eventTypeId = (Integer) row.remove("event_type_id");
        event.p("category_id", 8);
        event.p("version", "1.0");

        // Ids are stored as text, so incident_id 42 becomes ref_uid "42".
        moveAsString(row, "incident_id", event, "ref_uid"); // stringify

        mapResponseToDisposition(row, event);
        // severity gives Unknown for a missing or out-of-range id.
        event.p("severity_id", severity(row).value);
        moveAsString(row, "detection_server_id", event, "logging_device_ref_uid"); // stringify
        event.o("logging_device_ip", row.remove("detection_server_ip"));
        event.o("logging_device_name", row.remove("detection_server_name"));
        event.p("logging_device_post_time", row.remove("creation_date"));

        event.o("data_owner_name", row.remove("data_owner_name"));
        event.o("data_owner_email", row.remove("data_owner_email"));
        event.o("num_violations", row.remove("policy_violation_count"));

        // The policy map is added even when none of its columns were present.
        Maps.FMap<String,Object> policy = Maps.b();
        moveAsString(row, "policy_id", policy, "uid");
        policy
            .o("name", row.remove("policy_name"))
            .o("label", row.remove("policy_label"))
            .o("desc", row.remove("policy_description"));
        moveAsString(row, "policy_version", policy, "version");
        policy.o("rule_name", row.remove("policy_condition_name"));
        moveAsString(row, "policy_group_id", policy, "group_uid");
        policy
            .o("group_name", row.remove("policy_group_name"))
            .o("group_desc", row.remove("policy_group_description"))
            .o("rules", violations(Message.cast(row.remove(VIOLATIONS))));
        event.p("policy", policy);

        return eventTypeId;
    }

    /**
     * first_seen is device_time minus the milliseconds since first seen, so device_time must
     * already be set, or time is null and this throws. For example, device_time 10000 and 2500 ms
     * give 7500.
     * scan_date must be a Long or the cast fails.
     */
    private static void translateScanData(Map<String,Object> row, Maps.FMap<String,Object> event) {
        event.o("scan_name", row.remove("target_name"));
        event.o("scan_type", row.remove("target_type"));

        // first_seen is set only for a positive Number; zero, negatives and other types are
        // dropped from the row without effect.
        Object sinceFirstSeen = row.remove("millis_since_first_seen");
        if (sinceFirstSeen instanceof Number) {
            long millis = ((Number) sinceFirstSeen).longValue();
            if (millis > 0) {
                Number time = (Number) event.get("device_time");
                event.o("first_seen", time.longValue() - millis);
            }
        }

        // scan_end adds elapsed_time truncated to int, so scan_date 1000 and elapsed_time 250 give
        // 1250; without scan_date, elapsed_time stays in the row.
        Long start = (Long) row.remove("scan_date");
        if (start != null) {
            event.p("scan_start", start);
            Number elapsed = (Number) row.remove("elapsed_time");
            if (elapsed != null) {
                event.p("scan_end", start + elapsed.intValue());
            }
        }
    }

    /**
     * Copies each gathered violation into a rule with name, dlp_type_id and num_violations,
     * putting null for a key the violation lacks. A null or empty list gives null.
     */
    private static Object violations(List<Map<String,Object>> violations) {
        if (violations != null && !violations.isEmpty()) {
            List<Map<String,Object>> rules = new ArrayList<>(violations.size());
            violations.forEach(value -> {
                Map<String,Object> violation = new HashMap<>(4);
                violation.put("name", value.get("policy_condition_name"));
                violation.put("dlp_type_id", value.get("policy_condition_type"));
                violation.put("num_violations", value.get("condition_violation_count"));
                rules.add(violation);
            });
            return rules;
        }
        return null;
    }

    /**
     * Index 0 is never read by severity, which only accepts 1 to 4; Unknown is reached through its
     * fallback instead.
     */
    private static final Severity[] SeverityMap = {
        Severity.Unknown,
        Severity.Major,    //   1
        Severity.Minor,    //   2
        Severity.Warning,  //   3
        Severity.Info,     //   4
    };

    /**
     * Example: id 2 gives Minor. An id such as 0 or 7 gives Unknown and is put back into the row
     * so it reaches product_data; a missing id also gives Unknown.
     */
    private static Severity severity(Map<String,Object> row) {
        Integer id = (Integer) row.remove("incident_severity_id");
        if (id != null) {
            int sev = id.intValue();
            if (sev > 0 && sev < SeverityMap.length) {
                return SeverityMap[sev];
            } else {
                row.put("incident_severity_id", id);
            }
        }
        return Severity.Unknown;
    }

    // indexed by response action: {disposition id, status id}
    private static final int[][] ResponseToDispositionMap = {
            {2, 1}, {1, 1}, {4, 1}, {4, 1}, {12, 1}, {4, 1}, {4, 2}, {0, 0}, {4, 1}, {1, 1},
            {4, 1}, {4, 1}, {4, 2}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {12, 2}, {12, 1},
            {0, 0}, {12, 1}, {20, 1}, {1, 1}, {21, 1}, {22, 1}, {4, 1}, {4, 1}, {4, 2}, {12, 2},
            {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 2}, {4, 1}, {4, 1}, {4, 1}, {4, 1},
            {0, 0}, {4, 1}, {4, 1}, {4, 2}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 1},
            {4, 1}, {4, 1}, {4, 1}, {4, 2}, {4, 2}, {4, 1}, {4, 2}, {4, 1}, {4, 2}, {4, 2},
            {4, 2}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 1}, {4, 2}, {4, 2}, {4, 1}, {4, 1},
            {4, 1}, {4, 1},
    };

    /**
     * Example: response_action 4 gives response_id 4, id 12 and status_id 1. A missing value, or
     * one outside 0 to 71, gives id 0 and status_id 0, and an out-of-range value is put back into
     * the row.
     */
    private static void mapResponseToDisposition(Map<String,Object> row, Maps.FMap<String,Object> event) {
        Object obj = row.remove("response_action");
        if (obj != null) {
            int resp = (Integer) obj;
            if (resp >= 0 && resp < ResponseToDispositionMap.length) {
                event.put("response_id", resp);
                event.p("id", ResponseToDispositionMap[resp][0]);
                event.p("status_id", ResponseToDispositionMap[resp][1]);
                return;
            } else {
                row.put("response_action", obj);
            }
        }
        event.p("id", 0);
        event.p("status_id", 0);
    }

    /**
     * Key of the recipient list built by mergeEventData.
     */
    private static final String RECIPIENTS = "recipients";

    @SuppressWarnings("unchecked")
    private static Map<String,Object> email(Map<String,Object> row) {
        Maps.FMap<String,Object> email = Maps.b();

        // The list is read, not removed, so recipient fields this method leaves behind stay in the
        // row.
        List<Map<String,Object>> recipients = Message.cast(row.get(RECIPIENTS));
        if (!Lists.isEmpty(recipients)) {
            // A set collapses repeated addresses, so two recipients both sent to the same
            // identifier give one header_to entry.
            Set<String> set = new HashSet<>(recipients.size());
            for (Iterator<Map<String,Object>> it = recipients.iterator(); it.hasNext(); ) {
                Map<String,Object> r = it.next();
                String to = (String) r.remove("recipient_identifier");
                if (!Strings.isEmpty(to)) {
                    set.add(to);
                }
                r.remove("recipient_type");
                // Network and endpoint recipients still hold ip and port, so they stay in the
                // list; a recipient with only identifier and type is removed, and removeEmptyList
                // later drops the list if all go.
                if (r.isEmpty()) {
                    it.remove();
                }
            }
            // header_to is added whenever the list had entries, even if none had a non-empty
            // identifier.
            email.put("header_to", set);
        }

        email.p("direction_id", 2);
        email.o("header_subject", row.remove("subject"));
        email.o("header_from", row.remove("sender_identifier"));
        // attachments returns null when no component is of the FileName type.
        email.o("files", attachments(row));

        return email;
    }

    private static Maps.FMap<String,Object> attachment(Map<String,Object> row) {
        // Removes the whole components list from the row, so components after the first are lost.
        List<Map<String,Object>> components = Message.cast(row.remove(COMPONENTS));
        if (Lists.isEmpty(components)) {
            return null;
        }
        // url(row) is called only when a component exists, so otherwise http_url and its companion
        // columns stay in the row.
        return attachedFile(components.get(0)).o("url", url(row));
    }

    @SuppressWarnings("unchecked")
    private static Maps.FMap<String,Object> getAttachedFile(Map<String,Object> row) {
        List<Map<String,Object>> components = Message.cast(row.get(COMPONENTS));
        if (!Lists.isEmpty(components)) {
            Maps.FMap<String,Object> file = findAttachedFile(components, FileName);
            if (file != null) {
                return file;
            }
            file = findAttachedFile(components, Body);
            if (file != null) {
                return file;
            }
        }
        return Maps.b();
    }

    /**
     * Returns the first component whose component_type equals comp, removing it from the list;
     * null when none matches.
     */
    private static Maps.FMap<String,Object> findAttachedFile(List<Map<String,Object>> components, int comp) {
        for (Iterator<Map<String,Object>> it = components.iterator(); it.hasNext(); ) {
            Map<String,Object> c = it.next();
            Number type = (Number) c.get(Translator.ComponentType);
            // Comparing intValue accepts any Number type for component_type.
            if (type != null && type.intValue() == comp) {
                it.remove();
                return attachedFile(c);
            }
        }
        return null;
    }

    /**
     * Collects every FileName component and removes each from the list, leaving other components
     * in the row. Returns null rather than an empty collection.
     */
    private static Collection<Map<String,Object>> attachments(Map<String,Object> row) {
        List<Map<String,Object>> components = Message.cast(row.get(COMPONENTS));
        if (!Lists.isEmpty(components)) {
            Collection<Map<String,Object>> files = new ArrayList<Map<String,Object>>();
            for (Iterator<Map<String,Object>> it = components.iterator(); it.hasNext(); ) {
                Map<String,Object> c = it.next();
                Number type = (Number) c.get(Translator.ComponentType);
                if (type != null && type.intValue() == Translator.FileName) {
                    files.add(attachedFile(c));
                    it.remove();
                }
            }
            if (!files.isEmpty()) {
                return files;
            }
        }
        return null;
    }

    /**
     * original_size must be present, or size is null and longValue throws. Name and mime type are
     * removed from the component but size and type are only read, so they stay in the component
     * map left in the row.
     */
    private static Maps.FMap<String,Object> attachedFile(Map<String,Object> component) {
        Number size = (Number) component.get(Translator.ComponentSize);
        return Maps.b()
            .o("size", size.longValue())
            .o("name", component.remove(Translator.ComponentName))
            .o("mime_type", component.remove(Translator.ComponentMimeType));
    }

    private static Maps.FMap<String,Object> url(String text) {
        // With no scheme given, the protocol parsed from the text is used.
        return url(text, null);
    }

    /**
     * When a non-empty scheme is given, it replaces the protocol of the parsed URL. When parsing
     * fails, only the raw text is kept. An empty path is left out.
     */
    private static Maps.FMap<String,Object> url(String text, String scheme) {
        // Example: text with protocol http, host h, path /a and query b=1, given scheme https,
        // yields text, scheme https, host h, path /a and query b=1. An empty or null text gives
        // null.
        if (!Strings.isEmpty(text)) {
            Maps.FMap<String,Object> url = Maps.b().o("text", text);
            try {
                URL parsed = new URL(text);
                if (Strings.isEmpty(scheme)) {
                    url.o("scheme", parsed.getProtocol());
                } else {
                    url.o("scheme", scheme);
                }
                url.o("host", parsed.getHost());
                String path = parsed.getPath();
                if (!Strings.isEmpty(path)) {
                    url.put("path", path);
                }
                url.o("query", parsed.getQuery());
            } catch (MalformedURLException e) {}
            return url;
        }
        return null;
    }

    private static Map<String,Object> url(Map<String,Object> row) {
        // network_protocol replaces the parsed scheme. http_method is attached only when http_url
        // is non-empty; otherwise it stays in the row.
        Maps.FMap<String,Object> url = url((String) row.remove("http_url"), (String) row.remove("network_protocol"));
        return url != null ? url.o("method", row.remove("http_method")) : null;
    }

    /**
     * Source path and name plus the size of the first component; the components list is removed
     * from the row.
     */
    private static Map<String,Object> endpointSourceFile(Map<String,Object> row) {
        Maps.FMap<String,Object> file = Maps.b();
        file.o("path", row.remove("source_file_path"));
        file.o("name", row.remove("source_file_name"));
        fileSize(row).ifPresent(size -> file.p("size", size));
        return file;
    }

    /**
     * Destination path, file_name and device_instance_id, with the size of the first component.
     */
    private static Map<String,Object> endpointDestinationFile(Map<String,Object> row) {
        Maps.FMap<String,Object> file = Maps.b();
        file.o("path", row.remove("destination_file_path"));
        file.o("name", row.remove("file_name"));
        file.o("instance_uid", row.remove("device_instance_id"));
        fileSize(row).ifPresent(size -> file.p("size", size));
        return file;
    }

    @SuppressWarnings("unchecked")
    private static Optional<Long> fileSize(Map<String,Object> row) {
        List<Map<String,Object>> components = Message.cast(row.remove(COMPONENTS));
        if (!Lists.isEmpty(components)) {
            Map<String,Object> c = components.get(0);
            Number size = (Number) c.get(ComponentSize);
            return Optional.of(size.longValue());
        }
        return Optional.empty();
    }

    /**
     * Shared base of the Discover files: document name, scanned machine, event_date as modified,
     * and the size from the first component.
     */
    private static Maps.FMap<String,Object> discoverCommonFile(Map<String,Object> row) {
        Maps.FMap<String,Object> file = Maps.b();
        file.o("name", row.remove("document_name"));
        file.o("src_name", row.remove("scanned_machine"));
        file.o("modified", row.remove("event_date"));
        fileSize(row).ifPresent(size -> file.p("size", size));
        return file;
    }

    private static Maps.FMap<String,Object> discoverUpdateFile(Map<String,Object> row, Maps.FMap<String,Object> file) {
        file.o("creator", row.remove("file_created_by"));
        file.o("created", row.remove("file_created_date"));
        file.o("modifier", row.remove("file_modified_by"));
        file.o("accessed", row.remove("file_accessed_date"));
        return file;
    }

    /**
     * Adds the path from resource_location, the creator and date fields and the owner.
     */
    private static Map<String,Object> discoverFile(Map<String,Object> row) {
        return discoverUpdateFile(row, discoverGenFile(row))
            .o("owner", row.remove("file_owner"));
    }

    private static Maps.FMap<String,Object> discoverGenFile(Map<String,Object> row) {
        // resource_location is taken as a plain path here, but is parsed as a url in
        // discoverUrlBasedFile.
        return discoverCommonFile(row)
            .o("path", row.remove("resource_location"));
    }

    private static Maps.FMap<String,Object> discoverUrlBasedFile(Map<String,Object> row) {
        // Path comes from repository_location; resource_location, when non-empty, is parsed by
        // url(text) with the scheme taken from the text.
        Maps.FMap<String,Object> file = discoverCommonFile(row)
            .o("path", row.remove("repository_location"));
        String location = (String) row.remove("resource_location");
        if (!Strings.isEmpty(location)) {
            file.p("url", url(location));
        }
        return file;
    }

    /**
     * Every row refreshes cacheTime. A row whose incident_id equals cachedId only adds its list
     * columns to eventCache and yields null; any other id starts a new cache from this row and
     * returns the previous cached row, null on the first call. Rows of one incident have to arrive
     * together: rows for incidents 5, 6, 5 in that order emit incident 5 twice.
     */
    private Map<String,Object> merge(int queryId, Map<String,Object> row) {
        cacheTime = System.currentTimeMillis();
        // incident_id must be present as an Integer, or the cast or unboxing throws.
        int id = (Integer) row.get("incident_id");
        if (cachedId == id) {
            mergeEventData(queryId, eventCache, row);
            return null; // wait for next row
        } else {
            cachedQueryId = queryId;
            cachedId = id;
            return updateEventCache(eventCache, mergeEventData(queryId, row));
        }
    }

    /**
     * Swaps in the new row and returns the one it replaces.
     */
    private final Map<String,Object> updateEventCache(Map<String,Object> cached, Map<String,Object> row) {
        eventCache = row;
        return cached;
    }

    /**
     * Recipient columns gathered into each recipient map for network and endpoint queries.
     */
    private static final String[] NetworkRecipients = {
        "recipient_identifier",
        "recipient_type",
        "recipient_ip",
        "recipient_port"
    };

    /**
     * Recipient columns gathered for Discover and REST queries.
     */
    private static final String[] Recipients = {
        "recipient_identifier",
        "recipient_type",
    };

    private static final String COMPONENTS = "components";
    /**
     * Component columns gathered into each component map.
     */
    private static final String[] Components = {
        "attachment_name",
        "mime_type",
        "component_type",
        "original_size"
    };

    private static final String VIOLATIONS = "violations";
    /**
     * Violation columns gathered into each map that violations() turns into a policy rule.
     */
    private static final String[] Violations = {
        "condition_violation_count",
        "policy_condition_name",
        "policy_condition_type"
    };

    /**
     * Starts an incident from its first row: the component, violation and recipient columns are
     * moved out of the flat row into lists of at most one entry each, which later rows of the
     * incident extend.
     */
    static Map<String,Object> mergeEventData(int queryId, Map<String,Object> row) {
        List<Map<String,Object>> recipients = new ArrayList<>();
        List<Map<String,Object>> components = new ArrayList<>();
        List<Map<String,Object>> violations = new ArrayList<>();
        add(components, move(row, Components));
        add(violations, move(row, Violations));

        switch (queryId) {
            case Translator.NetworkIncident:
            case Translator.EndpointIncident:
                add(recipients, move(row, NetworkRecipients));
                break;
            case Translator.DiscoverIncident:
            case Translator.RestIncident:
                add(recipients, move(row, Recipients));
                break;
        }
        // The lists replace the flat columns and are stored even when empty. Violations are always
        // removed in translateCommon, while recipients and components may be dropped by
        // removeEmptyList.
        row.put(RECIPIENTS, recipients);
        row.put(COMPONENTS, components);
        row.put(VIOLATIONS, violations);
        return row;
    }

    /**
     * Only the list columns of a later row are used; its other columns are ignored, so every
     * single-valued field comes from the first row. Example: six rows pairing two components with
     * three violations yield lists of two components and three violations, since copy skips
     * entries already present.
     */
    static void mergeEventData(int queryId, Map<String,Object> last, Map<String,Object> row) {
        copy(last, row, COMPONENTS, Components);
        copy(last, row, VIOLATIONS, Violations);
        switch (queryId) {
            case Translator.NetworkIncident:
            case Translator.EndpointIncident:
                copy(last, row, RECIPIENTS, Translator.NetworkRecipients);
                break;
            case Translator.DiscoverIncident:
            case Translator.RestIncident:
                copy(last, row, RECIPIENTS, Translator.Recipients);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<String,Object> last, Map<String,Object> row, String name, String... keys) {
        // The list must already exist in last, as the first-row mergeEventData always stores it.
        List<Map<String,Object>> list = Message.cast(last.get(name));
        Map<String,Object> map = copy(row, keys);
        for (Map<String,Object> r : list) {
            // Entries are compared as whole maps, so a recipient differing only in port is added
            // as a new entry.
            if (map.equals(r)) {
                return;
            }
        }
        // A row with none of the listed columns adds no entry.
        if (!map.isEmpty()) {
            list.add(map);
        }
    }

    /**
     * Removes each key from the source map, so moved columns never reach product_data.
     */
    private static Map<String,Object> move(Map<String,Object> map, String... keys) {
        Map<String,Object> r = new HashMap<>(keys.length);
        for (String k : keys) {
            Maps.put(r, k, map.remove(k));
        }
        return r;
    }

    /**
     * Reads the keys without removing them; later rows are discarded after merging anyway.
     */
    private static Map<String,Object> copy(Map<String,Object> map, String... keys) {
        Map<String,Object> r = new HashMap<>(keys.length);
        for (String k : keys) {
            Maps.put(r, k, map.get(k));
        }
        return r;
    }

    /**
     * Stores the value's toString, so a Long 42 becomes "42"; a null value adds nothing.
     */
    private static void moveAsString(Map<String,Object> src, String skey, Map<String,Object> dst, String dkey) {
        Object o = src.remove(skey);
        if (o != null) {
            dst.put(dkey, o.toString());
        }
    }

    /**
     * Only a Number whose intValue is 0 or 1 maps to false or true; any other number, a string
     * such as "1", or null gives null.
     */
    private static Boolean asBoolean(Object flag) {
        if (flag instanceof Number) {
            switch (((Number) flag).intValue()) {
                case 0: return Boolean.FALSE;
                case 1: return Boolean.TRUE;
            }
        }
        return null;
    }

    /**
     * Skips maps built from rows that had none of the listed columns.
     */
    private static void add(List<Map<String,Object>> list, Map<String,Object> map) {
        if (!map.isEmpty()) {
            list.add(map);
        }
    }

    @SuppressWarnings("unchecked")
    private static void removeEmptyList(Map<String,Object> event, String name) {
        List<Map<String,Object>> list = Message.cast(event.get(name));
        if (Lists.isEmpty(list)) {
            event.remove(name);
        }
    }

}
