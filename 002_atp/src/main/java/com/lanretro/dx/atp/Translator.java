/*
 * Rewrites raw endpoint event maps in place into the domain ICD layout, renaming, moving, decoding
 * and deleting fields and composing a human-readable message. translate decodes the time fields,
 * moves the ref fields aside, then tries four translators in a fixed order: incident records keyed
 * by the "type" string, system activity type ids 8000–8018, reputation lookups (4096) and the
 * security detection ids. The first translator that returns true claims the event. The lookup
 * tables built by the static initializer hold the operation verbs per event type, the AV category
 * to threat type mapping, the category name to classification id mapping and the key whitelist for
 * association records. None of the methods below modify those tables. The helpers share no state
 * beyond these tables; each one mutates the map passed to it.
 */
package com.lanretro.dx.atp;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members. The private constructor below keeps it from being instantiated, so
 * translate is the entry point.
 */
public final class Translator {
    private static final Logger logger = LoggerFactory.getLogger(Translator.class);

    /**
     * Keys inside the enriched_data sub-map. category_name becomes the event's status_detail.
     * rule_description feeds the message text for monitored-source and AMSI events.
     */
    private static final String ENRICHED_DATA = "enriched_data";
    private static final String CATEGORY_NAME = "category_name";
    private static final String STATUS_DETAIL = "status_detail";
    private static final String RULE_DESCRIPTION = "rule_description";

    // field names used in the domain-specific ICDs
    private static final String ICD_SESSION = "session";
    private static final String ICD_USER = "user";
    private static final String NAME = "name";
    private static final String DATA_DIRECTION = "data_direction";

    // connection in the domain specific ICDs
    private static final String CONNECTION = "connection";
    private static final String DIRECTION_ID = "direction_id";
    /**
     * The input keys source_* and target_* are renamed to the output keys src_* and dst_* inside
     * the connection map. external_* and internal_* inputs are dropped from the event, not carried
     * over.
     */
    private static final String SOURCE_IP = "source_ip";
    private static final String SRC_IP = "src_ip";
    private static final String SOURCE_PORT = "source_port";
    private static final String SRC_PORT = "src_port";
    private static final String TARGET_IP = "target_ip";
    private static final String DST_IP = "dst_ip";
    private static final String TARGET_PORT = "target_port";
    private static final String DST_PORT = "dst_port";
    private static final String EXTERNAL_IP = "external_ip";
    private static final String INTERNAL_IP = "internal_ip";
    private static final String EXTERNAL_PORT = "external_port";
    private static final String INTERNAL_PORT = "internal_port";

    /**
     * data_source_url is parsed by url() into file.url or connection.url. The domain and referer
     * variants are removed or moved by the individual translators.
     */
    private static final String DATA_SOURCE_URL = "data_source_url";
    private static final String DATA_SOURCE_URL_DOMAIN = "data_source_url_domain";
    private static final String DATA_SOURCE_URL_REFERER = "data_source_url_referer";

    private static final String HOST_NAME = "host_name";
    private static final String SRC_NAME = "src_name";

    private static final String CATEGORIES = "categories";

    // URL
    private static final String ICD_REFERRER = "referrer";

    private static final String PROTOCOL_ID = "protocol_id";

    // File

    private static final String ICD_PREVALENCE_BAND = "prevalence_band";
    /**
     * translateFileFields renames prevalence_band to rep_prevalence_band and reputation_band to
     * rep_score_band. It derives rep_discovered_band from file_age.
     */
    private static final String ICD_REPPREVALENCE_BAND = "rep_prevalence_band";
    private static final String ICD_REPUTATION_BAND = "reputation_band";
    private static final String ICD_REP_DISCOVERED_BAND = "rep_discovered_band";
    private static final String TARGETED_ATTACK = "targeted_attack";
    private static final String FILE_AGE = "file_age";
    private static final String FILE_HEALTH = "file_health";
    private static final String ICD_REP_PREVALENCE = "rep_prevalence";
    private static final String ICD_REP_DISCOVERED_DATE = "rep_discovered_date";
    private static final String ICD_REP_SCORE_BAND = "rep_score_band";
    private static final String ICD_FILESHA2 = "sha2";
    private static final String URL_TEXT = "text";
    private static final String URL_SCHEME = "scheme";
    private static final String URL_HOST = "host";
    private static final String URL_PATH = "path";
    private static final String URL_QUERY = "query";

    // REPUTATION VALUES
    private static final int REP_SCORE_BAND_KNOWN_GOOD = 9;
    private static final int REP_SCORE_BAND_HIGH_CONFIDENCE_GOOD = 8;
    private static final int REP_SCORE_BAND_MED_CONFIDENCE_GOOD = 7;
    private static final int REP_SCORE_BAND_UNPROVEN = 5;
    private static final int REP_SCORE_BAND_MED_CONFIDENCE_BAD = 2;
    private static final int REP_SCORE_BAND_UNTRUSTED = 1;
    private static final int REP_SCORE_BAND_UNKNOWN = 0;

    /**
     * Output values of getReputationDiscoveredBand. Input file_age 1 through 4 maps in order to
     * 366, 30, 14, 5, and any other input yields 0.
     */
    private static final int REP_DISCOVERED_BAND_UNKNOWN = 0;
    private static final int REP_DISCOVERED_BAND_DAYS_AGO = 5;
    private static final int REP_DISCOVERED_BAND_WEEKS_AGO = 14;
    private static final int REP_DISCOVERED_BAND_MONTHS_AGO = 30;
    private static final int REP_DISCOVERED_BAND_YEARS_AGO = 366;

    // AV TRANSLATION

    private static final String BASH = "bash";
    private static final String SIGNATURE_VERSION = "signature_version";
    private static final String CONTENT_VER = "content_ver";
    private static final String VIRUS_ID = "virus_id";
    private static final String VIRUS_NAME = "virus_name";
    private static final String ICD_THREAT = "threat";
    private static final String RISK_ID = "risk_id";
    private static final String RISK = "risk";
    private static final String CLASSIFICATION_IDS = "classification_ids";
    private static final String SIGNATURES_VERSION = "signatures_version";
    private static final String DETECTION_ENGINE = "detection_engine";
    /**
     * The plain event key "id". translateSystemActivityEvent stores the operation number under it
     * after removing the operation field.
     */
    private static final String THREAT_ID = "id";
    private static final String AMSI_DATA = "amsi_data";
    private static final String APP_NAME = "app_name";
    private static final String PROMPT = "prompt";
    private static final String RESOURCE = "resource";
    private static final String POWERSHELL_PREFIX = "powershell_";
    private static final String MONITOR_DATA = "monitor_data";
    private static final String MONITOR_SOURCE = "monitor_source";
    private static final String REF_EVENT_NAME = "ref_event_name";

    /**
     * Threat categories (AV categories)
     */
    private static final String THREAT_CATEGORIES = "threat_categories";
    /**
     * Numeric AV category codes as they appear, comma-separated, in av.threat_categories.
     * threat_category_map turns each code into one of the four threat types below.
     */
    private static final int THREAT_CATEGORY_MALWARE = 0;
    private static final int THREAT_CATEGORY_NONVIRAL_MALICIOUS =1;
    private static final int THREAT_CATEGORY_RESERVED_MALICIOUS = 2;
    private static final int THREAT_CATEGORY_HEURISTIC = 3;
    private static final int THREAT_CATEGORY_SECURITY_RISK_ON = 4;
    private static final int THREAT_CATEGORY_HACKTOOLS = 5;
    private static final int THREAT_CATEGORY_SPYWARE = 6;
    private static final int THREAT_CATEGORY_TRACKWARE = 7;
    private static final int THREAT_CATEGORY_DIALERS = 8;
    private static final int THREAT_CATEGORY_REMOTE_ACCESS = 9;
    private static final int THREAT_CATEGORY_ADWARE = 10;
    private static final int THREAT_CATEGORY_JOKE = 11;
    private static final int THREAT_CATEGORY_SECURITY_RISK_OFF = 12;
    private static final int THREAT_CATEGORY_ASSESSMENT_TOOL = 13;
    private static final int THREAT_CATEGORY_MISLEADING_APP = 14;
    private static final int THREAT_CATEGORY_PUA = 15;
    private static final int THREAT_CATEGORY_EXPERIMENTAL_HEURISTIC = 16;
    private static final int THREAT_CATEGORY_PARENTAL_CONTROL = 17;
    private static final int THREAT_CATEGORY_REPUTATION_DETECTION = 18;

    // Threat types (ICD)
    private static final int THREAT_TYPE_MALWARE = 1;
    private static final int THREAT_TYPE_PUA = 3;
    private static final int THREAT_TYPE_HEURISTIC = 5;
    private static final int THREAT_TYPE_SECURITY_RISK = 6;

    private static final String EVENT_ACTOR = "event_actor";
    private static final String OPERATION = "operation";
    private static final String ICD_ACTOR = "actor";
    private static final String ICD_PATH = "path";
    private static final String ICD_DATA = "data";
    private static final String ICD_URL = "url";
    private static final String FIRST_EVENT_SEEN = "first_event_seen";
    private static final String LAST_EVENT_SEEN = "last_event_seen";
    private static final String UPDATED = "updated";
    private static final String ICD_START_TIME = "start_time";
    private static final String ICD_MODIFIED_TIME = "modified";
    private static final String ICD_CREATED_TIME = "created";
    private static final String ICD_STARTUP_APP = "startup_app";
    private static final String PARENT_FILE_SHA2 = "parent_file_sha2";
    private static final String SEP_INSTALLED = "sep_installed";
    private static final String SCAN = "scan";
    private static final String AV = "av";
    private static final String ICD_SOURCE = "source";
    private static final String INFECTED = "infected";
    private static final String SIGNATURE_NAME = "signature_name";
    private static final String SIGNATURE_ID = "signature_id";
    private static final String INTRUSION = "intrusion";
    private static final String DEEPSIGHT_DOMAIN = "deepsight_domain";
    private static final String DATA_SOURCE_IP = "data_source_ip";
    private static final String PREVALENCE = "prevalence";
    private static final String FIRST_SEEN = "first_seen";
    private static final String PARENT_FILE_NAME = "parent_file_name";
    private static final String PARENT_INSTALLER_URL = "parent_installer_url";
    private static final String ICD_FILE = "file";
    private static final String ICD_FILE_RESULT = "file_result";
    private static final String ICD_MODULE = "module";
    private static final String ICD_DIRECTORY = "directory";
    private static final String ICD_PROCESS = "process";
    private static final String ICD_REGKEY = "reg_key";
    private static final String ICD_REGVALUE = "reg_value";
    private static final String ICD_PARENT = "parent";
    /**
     * Both values are 14. The IPS case uses the first as its event id and the sandboxing case uses
     * the second.
     */
    private static final int HOST_NETWORK_DETECTION_ID_DETECTED = 14;
    private static final int FILE_DETECTION_ID_DETECTED = 14;

    /**
     * Inclusive bounds for system activity handling. Ids inside the range that have no case in the
     * switch, such as 8008 or 8017, reach the default branch and return false after the event has
     * already been altered.
     */
    private static final int ICD_SYSTEM_ACTIVITY_MIN = 8000;
    private static final int ICD_SESSION_EVENT_TYPE = 8000;
    private static final int ICD_PROCESS_EVENT_TYPE = 8001;
    private static final int ICD_MODULE_EVENT_TYPE = 8002;
    private static final int ICD_FILE_EVENT_TYPE = 8003;
    private static final int ICD_DIRECTORY_EVENT_TYPE = 8004;
    private static final int ICD_REGISTRY_KEY_EVENT_TYPE = 8005;
    private static final int ICD_REGISTRY_VALUE_EVENT_TYPE = 8006;
    private static final int ICD_NETWORK_EVENT_TYPE = 8007;
    private static final int ICD_KERNEL_EVENT_TYPE = 8009;
    private static final int ICD_MONITORED_SOURCE_EVENT_TYPE = 8015;
    private static final int ICD_STARTUP_APPLICATION_CONFIGURATION_CHANGE_EVENT_TYPE = 8016;
    private static final int ICD_AMSI_EVENT_TYPE = 8018;

    /**
     * Tied to the AMSI id, so any handled system activity type above 8018 also needs this bound
     * raised.
     */
    private static final int ICD_SYSTEM_ACTIVITY_MAX = ICD_AMSI_EVENT_TYPE;

    /**
     * Incoming type ids from the endpoint feed. translateSecurityEvent and
     * translateReputationLookup replace type_id with the ICD ids declared below.
     */
    private static final int EDR_REPUTATION_LOOKUP_TYPE = 4096;
    private static final int EDR_SUSPICIOUS_FILE_DETECTION_TYPE = 4099;
    private static final int EDR_SONAR_DETECTION_TYPE = 4100;
    private static final int EDR_ANTIVIRUS_TYPE = 4102;
    private static final int EDR_BLACKLIST_TYPE = 4112;
    private static final int EDR_VANTAGE_DETECTION_TYPE = 4113;
    private static final int EDR_SANDBOXING_DETECTION_TYPE = 4117;
    private static final int EDR_BLACKLIST_FILE_TYPE = 4118;
    private static final int EDR_ANTIVIRUS_DETECTION_TYPE = 0x1101; // 4353
    private static final int EDR_IPS_DETECTION_TYPE = 4098;

    /**
     * Outgoing ICD type ids written back into type_id.
     */
    private static final int ICD_REPUTATION_LOOKUP_TYPE = 5;
    private static final int ICD_FILE_DETECTION_TYPE = 8031;
    private static final int ICD_PROCESS_DETECTION_TYPE = 8027;
    private static final int ICD_HOST_NETWORK_DETECTION_TYPE = 8040;
    private static final int ICD_NETWORK_DETECTION_TYPE = 8050;

    /**
     * Outgoing ICD type ids for incident records, one per translator: create, update or comment,
     * close, and associate.
     */
    private static final int ICD_INCIDENT_CREATE_TYPE = 8075;
    private static final int ICD_INCIDENT_UPDATE_TYPE = 8076;
    private static final int ICD_INCIDENT_CLOSE_TYPE  = 8077;
    private static final int ICD_INCIDENT_ASSOCIATE_TYPE = 8078;

    // Incident event source types
    private static final String INCIDENTS_CREATED = "incidents_created";
    private static final String INCIDENTS_UPDATED = "incidents_updated";
    private static final String INCIDENTEVENTS_CREATED = "incidentevents_created";

    // Incident Event attributes
    private static final String INCIDENT = "incident";
    private static final String ATP_RULE_ID = "atp_rule_id";
    private static final String ATP_INCIDENT_ID = "atp_incident_id";
    private static final String ICD_INCIDENT_UID = "incident_uid";
    private static final String REST_OP = "rest_op";
    private static final String EVENT_UUID = "event_uuid";
    private static final String EVENT_DESC = "event_desc";
    /**
     * Values of rest_op on an incidents_updated record. Any other value leaves only the common
     * incident changes in place.
     */
    private static final String REPLACE = "replace";
    private static final String ADD_COMMENT = "add_comment";
    private static final String STATE = "state";
    private static final String ICD_STATE_ID = "state_id";

    private static final String PRIORITY_LEVEL = "priority_level";
    private static final String ICD_PRIORITY_ID = "priority_id";
    private static final String SUMMARY = "summary";
    private static final String USER_ID = "user_id";

    // ATP specific fields
    private static final String CMD_LINE = "cmd_line";
    private static final String INCIDENT_RESPONDER_NAME = "incident_responder_name";
    private static final String ICD_REMEDIATION = "remediation";
    private static final String RECOMMENDED_ACTION = "recommended_action";

    // fields pulled up or down from the file to the actor
    private static final String SIGNATURE_LEVEL_ID = "signature_level_id";
    private static final String CONTENT_TYPE = "content_type";
    private static final String FAMILY_ID = "family_id";

    // fields pulled up or down from the user to the session
    private static final String ATTR_IS_ADMIN = "is_admin";
    private static final String ATTR_ADMIN = "admin";

    // incident states
    private static final Integer INCIDENT_STATE_CLOSE = 4;
    /**
     * Incident state Close
     */
    private static final int ICD_INCIDENTSTATECLOSE = 5;

    /**
     * On close, the resolution value is moved into the event id.
     */
    private static final String RESOLUTION = "resolution";

    // incident severity values
    /**
     * Severity info
     */
    private static final int ICD_INCIDENTPRIORITYINFO = 1;
    /**
     * Severity normal
     */
    private static final int ICD_INCIDENTPRIORITYNORMAL = 2;
    /**
     * Severity critical
     */
    private static final int ICD_INCIDENTPRIORITYCRITICAL = 4;

    /**
     * Whitelist for incidentevents_created records. translateIncidentAssociateEvent deletes every
     * key not listed here, so any field an association record must keep has to be added to this
     * set.
     */
    private static final HashSet<String> assocInclusionSet = new HashSet<>();

    /**
     * Builder variable for the static initializer. It is reassigned to a fresh map for each event
     * type before that map is stored in operation_map.
     */
    private static Map<Integer, String> operationIds = new HashMap<>();
    /**
     * Event type → (operation id → verb phrase). Most phrases carry their own surrounding spaces
     * because the message is built as actor file name + phrase + target with no separators added.
     */
    private static final Map<Integer, Map<Integer, String>> operation_map = new HashMap<>();
    /**
     * AV category code → ICD threat type. Every code from 0 to 18 has an entry; other codes look
     * up to null and are skipped.
     */
    private static final Map<Integer, Integer> threat_category_map = new HashMap<>();
    /**
     * Lower-case category name → classification id. Lookups lowercase the input first, so every
     * key here must be lower-case and must match the whole category text.
     */
    private static final Map<String, Integer> event_category_map = new HashMap<>();

    /**
     * Severity ids come from the shared Severity enum, so these values follow that enum.
     */
    private static final int ICD_INFORMATIONAL = Severity.Info.value;
    private static final int ICD_WARNING = Severity.Warning.value;
    private static final int ICD_MAJOR = Severity.Major.value;
    private static final int ICD_CRITICAL = Severity.Critical.value;

    private static final String EMPTY = "";

    /**
     * Ends in a trailing space for types whose message continues with a target. The session and
     * kernel tables use a variant without the trailing space because nothing follows the phrase
     * there.
     */
    private static final String PERFORMED_UNKNOWN_OPERATION = " performed unknown operation ";

    static {
        // Keys kept on association records. ref_incident_uid and category_id are listed because
        // translateIncidentEvent sets them before the filter runs.
        assocInclusionSet.add("device_name");
        assocInclusionSet.add("device_ip");
        assocInclusionSet.add("device_uid");
        assocInclusionSet.add("device_time");
        assocInclusionSet.add("message");
        assocInclusionSet.add("product_name");
        assocInclusionSet.add("product_ver");
        assocInclusionSet.add("status_id");
        assocInclusionSet.add("time");
        assocInclusionSet.add("timezone");
        assocInclusionSet.add("user_name");
        assocInclusionSet.add("ref_log_time");
        assocInclusionSet.add("ref_log_name");
        assocInclusionSet.add("ref_orig_uid");
        assocInclusionSet.add("incident");
        assocInclusionSet.add("event_desc");
        assocInclusionSet.add("event_uuid");
        assocInclusionSet.add("ref_incident_uid");
        assocInclusionSet.add("category_id");

        // system activity operations by event type
        operationIds.put(0, " performed unknown operation");
        operationIds.put(1, " logged on ");
        operationIds.put(2, " logged off");
        operation_map.put(ICD_SESSION_EVENT_TYPE, operationIds);

        operationIds = new HashMap<>();
        operationIds.put(0, PERFORMED_UNKNOWN_OPERATION);
        operationIds.put(1, " launched ");
        operationIds.put(2, " terminated ");
        operationIds.put(3, " opened ");
        operationIds.put(4, " injected ");
        operation_map.put(ICD_PROCESS_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, PERFORMED_UNKNOWN_OPERATION);
        operationIds.put(1, " loaded ");
        operationIds.put(2, " unloaded ");
        operation_map.put(ICD_MODULE_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, PERFORMED_UNKNOWN_OPERATION);
        operationIds.put(1, " created ");
        operationIds.put(2, " deleted ");
        operationIds.put(3, " opened ");
        operationIds.put(4, " renamed ");
        operationIds.put(5, " modified ");
        operationIds.put(6, " set attributes ");
        operationIds.put(7, " set security ");
        operationIds.put(8, " got attributes ");
        operationIds.put(9, " got security ");
        operationIds.put(10, " encrypted ");
        operationIds.put(11, " decrypted ");
        operation_map.put(ICD_FILE_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, PERFORMED_UNKNOWN_OPERATION);
        operationIds.put(1, " created directory ");
        operationIds.put(2, " deleted directory ");
        // The directory table has no entry for operation 3, so that id looks up to the empty
        // string and the actor name runs straight into the path.
        operationIds.put(4, " renamed directory ");
        operationIds.put(5, " modified directory ");
        operationIds.put(6, " set attributes ");
        operationIds.put(7, " set security ");
        operationIds.put(8, " got attributes ");
        operationIds.put(9, " got security ");
        operationIds.put(10, " encrypted directory ");
        operationIds.put(11, " decrypted directory ");
        operation_map.put(ICD_DIRECTORY_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, PERFORMED_UNKNOWN_OPERATION);
        operationIds.put(1, " created registry key ");
        operationIds.put(2, " deleted registry key ");
        operationIds.put(3, " opened registry key ");
        operationIds.put(4, " renamed registry key ");
        operationIds.put(5, " set registry key security descriptor ");
        operationIds.put(6, " restored registry key ");
        operation_map.put(ICD_REGISTRY_KEY_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, PERFORMED_UNKNOWN_OPERATION);
        operationIds.put(1, " got registry value ");
        operationIds.put(2, " set registry value ");
        operationIds.put(3, " deleted registry value ");
        operation_map.put(ICD_REGISTRY_VALUE_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        // For network events, 0 means an unknown state rather than an unknown operation.
        operationIds.put(0, " unknown state ");
        operationIds.put(1, " connected to ");
        operationIds.put(2, " disconnected from ");
        operation_map.put(ICD_NETWORK_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, " performed unknown operation");
        operationIds.put(1, " created");
        operationIds.put(2, " read");
        operationIds.put(3, " deleted");
        operation_map.put(ICD_KERNEL_EVENT_TYPE, operationIds);

        operationIds =  new HashMap<>();
        operationIds.put(0, " unknown");
        operationIds.put(1, " created");
        operationIds.put(2, " deleted");
        operationIds.put(3, " modified");
        operation_map.put(ICD_STARTUP_APPLICATION_CONFIGURATION_CHANGE_EVENT_TYPE, operationIds);


        // Threat category map:
        threat_category_map.put(THREAT_CATEGORY_MALWARE, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_NONVIRAL_MALICIOUS, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_RESERVED_MALICIOUS, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_HEURISTIC, THREAT_TYPE_HEURISTIC);
        threat_category_map.put(THREAT_CATEGORY_SECURITY_RISK_ON, THREAT_TYPE_SECURITY_RISK);
        threat_category_map.put(THREAT_CATEGORY_HACKTOOLS, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_SPYWARE, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_TRACKWARE, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_DIALERS, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_REMOTE_ACCESS, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_ADWARE, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_JOKE, THREAT_TYPE_MALWARE);
        threat_category_map.put(THREAT_CATEGORY_SECURITY_RISK_OFF, THREAT_TYPE_SECURITY_RISK);
        threat_category_map.put(THREAT_CATEGORY_ASSESSMENT_TOOL, THREAT_TYPE_SECURITY_RISK);
        threat_category_map.put(THREAT_CATEGORY_MISLEADING_APP, THREAT_TYPE_PUA);
        threat_category_map.put(THREAT_CATEGORY_PUA, THREAT_TYPE_PUA);
        threat_category_map.put(THREAT_CATEGORY_EXPERIMENTAL_HEURISTIC, THREAT_TYPE_HEURISTIC);
        threat_category_map.put(THREAT_CATEGORY_PARENTAL_CONTROL, THREAT_TYPE_SECURITY_RISK);
        threat_category_map.put(THREAT_CATEGORY_REPUTATION_DETECTION, THREAT_TYPE_MALWARE);

        // Event categories: AV scan
        event_category_map.put("adware", 3);
        event_category_map.put("backdoor", 6);
        event_category_map.put("bot", 12);
        event_category_map.put("ddos", 19);
        event_category_map.put("dialer", 21);
        event_category_map.put("dos", 22);
        event_category_map.put("hack tool", 32);
        event_category_map.put("keylogger", 37);
        event_category_map.put("mass-mailer", 40);
        event_category_map.put("potentially unwanted application (pua)", 49);
        event_category_map.put("rootkit", 56);
        event_category_map.put("spyware", 62);
        event_category_map.put("trojan", 67);
        event_category_map.put("virus", 68);
        event_category_map.put("worm", 71);

    }

    private Translator() { }

    /**
     * Mutates the given map and returns it (via Maps.put) when a translator claims the event, or
     * null otherwise. In both cases the original uuid has already been moved to ref_uid, so the
     * caller's map is changed even on a null result.
     */
    static Map<String, Object> translate(Map<String, Object> event) {
        if (logger.isTraceEnabled()) {
            logger.trace("Translate event:\n{}", Json.format(event));
        }
        try {
            // getTime yields null when the value is missing or cannot be decoded, so a bad time
            // never aborts the translation.
            Maps.put(event, "time", getTime(event, "time"));
            Maps.put(event, "device_time", getTime(event, "device_time"));
            // save the ref data
            Maps.put(event, "ref_orig_uid", event.remove("ref_uid"));
            Maps.put(event, "ref_log_name", event.remove("log_name"));
            Maps.put(event, "ref_log_time", event.remove("log_time"));

            // A missing type_id becomes 0, which only the incident path can still claim. A type_id
            // that is not an Integer throws ClassCastException here, and the catch below turns it
            // into a null result.
            final int typeId = (Integer) event.getOrDefault("type_id", 0);
            // The || chain stops at the first translator that returns true. Each translator edits
            // the event before deciding, so a later translator sees the changes made by earlier
            // ones that returned false.
            boolean translated = translateIncidentEvent(event)
                    || translateSystemActivityEvent(typeId, event)
                    || translateReputationLookup(typeId, event)
                    || translateSecurityEvent(typeId, event);
            if (translated) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Translated event:\n{}", Json.format(event));
                }
                // sep_installed is dropped only from translated events.
                event.remove(SEP_INSTALLED);
                return Maps.put(event, "ref_uid", event.remove("uuid"));
            } else {
                Maps.put(event, "ref_uid", event.remove("uuid"));
                return null;
            }
        } catch (Exception e) {
            logger.warn("Error occurred while transforming event:\n{}", Json.format(event), e);
            return null;
        }
    }

    /**
     * Moves signature_level_id from the process level down into its file sub-map. The value stays
     * in place when there is no file map, and nothing happens when the value is null.
     */
    private static void restoreSignatureLevelIdFromProcess(Map<String, Object> process) {
        Object signatureLevelId = process.get(SIGNATURE_LEVEL_ID);
        if (null == signatureLevelId) {
            return;
        }

        Object file = process.get(ICD_FILE);
        if (!(file instanceof Map)) {
            return;
        }

        ((Map<String, Object>) file).put(SIGNATURE_LEVEL_ID, signatureLevelId);
        process.remove(SIGNATURE_LEVEL_ID);
    }

    /**
     * Applies the move to both the actor and the process sub-maps, whichever are maps.
     */
    private static void restoreSignatureLevelId(Map<String, Object> event) {
        Object actor = event.get(ICD_ACTOR);
        if (actor instanceof Map) {
            restoreSignatureLevelIdFromProcess((Map<String, Object>) actor);
        }
        Object process = event.get(ICD_PROCESS);
        if (process instanceof Map) {
            restoreSignatureLevelIdFromProcess((Map<String, Object>) process);
        }
    }
    
    /**
     * rename admin to is_admin
     */
    private static void restoreSessionAdminToIsAdmin(Map<String, Object> event) {
        // Covers actor.session and process.session only; a top-level session map is left as it is.
        Object actor = event.get(ICD_ACTOR);
        if (actor instanceof Map) {
            restoreSessionAdminToIsAdminFromProcess((Map<String, Object>) actor);
        }
        Object process = event.get(ICD_PROCESS);
        if (process instanceof Map) {
            restoreSessionAdminToIsAdminFromProcess((Map<String, Object>) process);
        }
    }

    /**
     * Because containsKey is used, an explicit null admin value is still moved. Any existing
     * is_admin value is overwritten.
     */
    private static void restoreSessionAdminToIsAdminFromProcess(Map<String, Object> process) {
        Object sessionObj = process.get(ICD_SESSION);
        if (sessionObj instanceof Map) {
            Map<String, Object> session = (Map<String, Object>) sessionObj;
            if (session.containsKey(ATTR_ADMIN)) {
                session.put(ATTR_IS_ADMIN, session.get(ATTR_ADMIN));
                session.remove(ATTR_ADMIN);
            }
        }
    }

    /**
     * Move down the family_id from file to file.content_type
     */
    private static void moveDownFamilyIdFromFileToFileContentType(Object fileObj) {
        // Takes Object so callers can pass raw get() results; non-maps are ignored. A content_type
        // that is not a map is replaced, for example {family_id:7, content_type:"x"} becomes
        // {content_type:{family_id:7}}.
        if( !(fileObj instanceof Map)){
            return;
        }
        Map<String, Object> file = (Map<String, Object>) fileObj;
        if(file.containsKey(FAMILY_ID)) {
            if (!(file.get(CONTENT_TYPE) instanceof Map)) {
                file.put(CONTENT_TYPE, new HashMap<String, Object>());
            }
            ((Map<String, Object>) file.get(CONTENT_TYPE)).put(FAMILY_ID, file.get(FAMILY_ID));
            file.remove(FAMILY_ID);
        }
    }

    /**
     * Handles type ids 8000–8018. It builds the message from the actor's file name, the operation
     * phrase and a per-type target, and sets category_id 5 and id to the operation number. It
     * returns false only when the type is in range but has no case below.
     */
    private static boolean translateSystemActivityEvent(int typeId, Map<String, Object> event) {
        if (typeId < ICD_SYSTEM_ACTIVITY_MIN || typeId > ICD_SYSTEM_ACTIVITY_MAX) {
            return false;
        }

        // The operation value must be an Integer or null. It is removed here and written back
        // under "id" further down.
        Integer id = (Integer) event.remove(OPERATION);
        String operation;
        if (id != null) {
            // An unknown type or operation id yields the empty phrase, so the message is then just
            // the actor name and the target.
            Map<Integer, String> map = operation_map.getOrDefault(typeId, Collections.emptyMap());
            operation = map.getOrDefault(id, EMPTY);
        } else {
            operation = EMPTY;
        }

        // event_actor is renamed to actor. The actor file's name becomes the prefix of every
        // message, or the empty string when there is no actor file.
        String actorFileName = EMPTY;
        final Map<String, Object> actor = Message.cast(event.remove(EVENT_ACTOR));
        if (actor != null) {
            final Map<String, Object> actorFile = Message.cast(actor.get(ICD_FILE));
            if (actorFile != null) {
                // The name is cast to String, so a non-string name throws and the whole event is
                // dropped by translate.
                actorFileName = (String) actorFile.getOrDefault(NAME, EMPTY);
                Maps.put(actorFile, ICD_CREATED_TIME, getTime(actorFile, ICD_CREATED_TIME));
                Maps.put(actorFile, ICD_MODIFIED_TIME, getTime(actorFile, ICD_MODIFIED_TIME));
                moveDownFamilyIdFromFileToFileContentType(actorFile);
            }
            Maps.put(actor, ICD_START_TIME, getTime(actor, ICD_START_TIME));
            Maps.put(event, ICD_ACTOR, actor);
        }

        // Runs after the actor has been stored under "actor", so the moves reach the actor's file
        // and session.
        restoreSignatureLevelId(event);
        restoreSessionAdminToIsAdmin(event);

        event.remove("user_sid");

        Object message;
        // The enriched data is removed from the event but kept in a local, because the
        // monitored-source and AMSI cases read its rule_description later.
        final Map<String, Object> enrichedData = Message.cast(event.remove(ENRICHED_DATA));
        if (enrichedData != null) {
            Maps.put(event, STATUS_DETAIL, enrichedData.get(CATEGORY_NAME));
        }
        event.put("category_id", 5);
        Maps.put(event, THREAT_ID, id);

        switch (typeId) {
            // The message is the session user name plus the phrase, and the name is also copied to
            // the top-level user_name. Without a user name only the phrase remains.
            case ICD_SESSION_EVENT_TYPE:
                message = EMPTY;
                Map<String, Object> session = Message.cast(event.get(ICD_SESSION));
                if (session != null) {
                    Map<String, Object> user = Message.cast(session.get(ICD_USER));
                    if (user != null) {
                        // The name is not cast, so any non-null value is stringified when the
                        // message is concatenated.
                        message = user.get(NAME);
                        if (message != null) {
                            event.put("user_name", message);
                        } else {
                            message = EMPTY;
                        }
                    }
                }
                event.put("message", message + operation);
                break;
            // Target is process.file.path, for example actor "cmd.exe", operation 1 and path
            // "C:\t\a.exe" give "cmd.exe launched C:\t\a.exe".
            case ICD_PROCESS_EVENT_TYPE:
                String processFilePath = EMPTY;
                Map<String, Object> process = Message.cast(event.get(ICD_PROCESS));
                if (process != null) {
                    Map<String, Object> processFile = Message.cast(process.get(ICD_FILE));
                    if (processFile != null) {
                        processFilePath = (String) processFile.getOrDefault(ICD_PATH, EMPTY);
                        Maps.put(processFile, ICD_CREATED_TIME, getTime(processFile, ICD_CREATED_TIME));
                        Maps.put(processFile, ICD_MODIFIED_TIME, getTime(processFile, ICD_MODIFIED_TIME));
                        moveDownFamilyIdFromFileToFileContentType(processFile);
                    }
                }
                event.put("message", actorFileName + operation + processFilePath);
                break;
            // The event's file is moved under "module". Only its modified time is decoded and
            // family_id is not moved down, unlike the other file-bearing cases.
            case ICD_MODULE_EVENT_TYPE:
                String moduleFilePath = EMPTY;
                Map<String, Object> module = Message.cast(event.remove(ICD_FILE));
                if (module != null) {
                    event.put("module", module);
                    Maps.put(module, ICD_MODIFIED_TIME, getTime(module, ICD_MODIFIED_TIME));
                    moduleFilePath = (String) module.getOrDefault(ICD_PATH, EMPTY);
                }
                event.put("message", actorFileName + operation + moduleFilePath);
                break;
            // Decodes both times on the event's file, then moves family_id down on both file and
            // file_result. The message is built from the path before that move, which does not
            // affect it.
            case ICD_FILE_EVENT_TYPE:
                String file_path = EMPTY;
                Map<String, Object>  file = Message.cast(event.get(ICD_FILE));
                if (file != null) {
                    file_path = (String) file.getOrDefault(ICD_PATH, EMPTY);
                    Maps.put(file, ICD_CREATED_TIME, getTime(file, ICD_CREATED_TIME));
                    Maps.put(file, ICD_MODIFIED_TIME, getTime(file, ICD_MODIFIED_TIME));
                }
                event.put("message", actorFileName + operation + file_path);
                moveDownFamilyIdFromFileToFileContentType(event.get(ICD_FILE));
                moveDownFamilyIdFromFileToFileContentType(event.get(ICD_FILE_RESULT));
                break;
            case ICD_DIRECTORY_EVENT_TYPE:
                String dir_path = EMPTY;
                Map<String, Object>  dir = Message.cast(event.get(ICD_DIRECTORY));
                if (dir != null) {
                    dir_path = (String) dir.getOrDefault(ICD_PATH, EMPTY);
                    Maps.put(dir, ICD_MODIFIED_TIME, getTime(dir, ICD_MODIFIED_TIME));
                }
                event.put("message", actorFileName + operation + dir_path);
                break;
            // Maps.getIn reads reg_key.path, and asString turns a missing path into the empty
            // string.
            case ICD_REGISTRY_KEY_EVENT_TYPE:
                String reg_path = asString(Maps.getIn(event, new String[] { ICD_REGKEY, ICD_PATH }));
                event.put("message", actorFileName + operation + reg_path);
                break;
            // Requires a reg_value map; if it is absent, the dereference throws and translate
            // returns null. For example, path "HKLM\x" with data "1" gives "... set registry value
            // HKLM\x: 1".
            case ICD_REGISTRY_VALUE_EVENT_TYPE:
                Map<String, Object> regValue = Message.cast(event.get(ICD_REGVALUE));
                event.put("message", actorFileName + operation + regValue.get(ICD_PATH) + ": " + regValue.get(ICD_DATA));
                break;
            // Reuses any existing connection map, fills it from the top-level source and target
            // fields, and ends the message with dst_ip:dst_port. Ports come from lists, so a
            // target_port of [443, 80] yields 443.
            case ICD_NETWORK_EVENT_TYPE:
                // This uses an existing connection map or a new one.
                Map<String, Object> connection = connection(event);
                translateConnection(connection, event);
                event.put(CONNECTION, connection);
                event.put("message", actorFileName + operation + connection.get(DST_IP) + ":" + connection.get(DST_PORT));
                break;
            case ICD_KERNEL_EVENT_TYPE:
                event.put("message", actorFileName + operation);
                break;
            // id is forced to 4, replacing the operation number set above. monitor_data and
            // monitor_source are renamed to data and source before the description is built.
            case ICD_MONITORED_SOURCE_EVENT_TYPE:
                event.put("id", 4);
                Maps.put(event, "data", event.remove(MONITOR_DATA));
                Maps.put(event, "source", event.remove(MONITOR_SOURCE));
                event.put("message", getMonitoredSourceEventDescription(actorFileName, enrichedData, event));
                break;
            case ICD_STARTUP_APPLICATION_CONFIGURATION_CHANGE_EVENT_TYPE:
                String startupAppFilePath = EMPTY;
                Map<String, Object> startupApp = Message.cast(event.get(ICD_STARTUP_APP));
                if (startupApp != null) {
                    Map<String, Object> startupAppFile = Message.cast(startupApp.get(ICD_FILE));
                    if (startupAppFile != null) {
                        startupAppFilePath = (String) startupAppFile.getOrDefault(ICD_PATH, EMPTY);
                        Maps.put(startupAppFile, ICD_CREATED_TIME, getTime(startupAppFile, ICD_CREATED_TIME));
                        Maps.put(startupAppFile, ICD_MODIFIED_TIME, getTime(startupAppFile, ICD_MODIFIED_TIME));
                        moveDownFamilyIdFromFileToFileContentType(startupAppFile);
                    }
                }
                event.put("message", actorFileName + operation +  " startup item " + startupAppFilePath);
                break;
            // id is forced to 4 and amsi_data becomes data. Without an actor no message key is
            // written for this type.
            case ICD_AMSI_EVENT_TYPE:
                event.put("id", 4);
                Maps.put(event, "data", event.remove(AMSI_DATA));
                if (actor != null) {
                    event.put("message", getAMSIEventDescription(actor, actorFileName, enrichedData, event));
                }
                break;
            // The event has already lost its operation and actor fields and gained category_id, so
            // the later translators see the altered map.
            default:
                logger.warn("Unsupported system activity event: {}", typeId);
                return false;
        }
        return true;
    }

    /**
     * Only for type 4096. It sets category 3, ICD type 5, id 4 and informational severity. It
     * translates the file, builds the parent file block, and drops the URL domain, source IP and
     * direction fields.
     */
    private static boolean translateReputationLookup(int typeId, Map<String, Object> event) {
        if (typeId == EDR_REPUTATION_LOOKUP_TYPE) {
            event.put("category_id", 3);
            event.put("type_id", ICD_REPUTATION_LOOKUP_TYPE);
            event.put("id", 4);
            event.put("severity_id", ICD_INFORMATIONAL);
            Map<String, Object> file = Message.cast(event.get(ICD_FILE));
            String filename;
            if (file != null) {
                filename = (String) file.getOrDefault(NAME, EMPTY);
                // translateFileFields also consumes data_source_url and data_source_url_referer
                // from the event.
                translateFileFields(file,event);
            } else {
                filename = EMPTY;
            }
            event.put("message", "Reputation request for " + filename);

            transformParentFileDataFields(event);

            event.remove(DATA_SOURCE_URL_DOMAIN);
            event.remove(DATA_SOURCE_IP);
            event.remove(DATA_DIRECTION);
            return true;
        }
        return false;
    }

    /**
     * Maps each supported EDR detection id to an ICD detection type after the shared setup in
     * initSecurityEvent. Any other id returns false, which leaves the event untranslated.
     */
    private static boolean translateSecurityEvent(int typeId, Map<String, Object> event) {
        switch (typeId)
        {
            case EDR_IPS_DETECTION_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_HOST_NETWORK_DETECTION_TYPE);
                event.put("id", HOST_NETWORK_DETECTION_ID_DETECTED);
                event.put("severity_id", ICD_WARNING);

                // The one-argument translateConnection always builds a new connection map and
                // takes src_name from host_name. The system activity path instead fills an
                // existing map and uses device_name.
                translateConnection(event);
                Map<String, Object> connectionData = Message.cast(event.get(CONNECTION));

                Map<String, Object> intrusionData = Message.cast(event.remove(INTRUSION));
                if (intrusionData != null) {
                    // protocol_id arrives as a string and is parsed to an Integer on the
                    // connection. A non-numeric value throws, and translate drops the event.
                    String protocolId = (String) intrusionData.remove(PROTOCOL_ID);
                    if (protocolId != null) {
                        Maps.put(connectionData, PROTOCOL_ID, Integer.valueOf(protocolId));
                    }
                }

                // The threat map is attached even if no signature or category data fills it.
                Map<String, Object> threatData = new HashMap<>();
                event.put(ICD_THREAT, threatData);

                // make threat id an integer
                String signatureId = (String) event.remove(SIGNATURE_ID);
                if (signatureId != null) {
                    threatData.put("id", Integer.valueOf(signatureId));
                }
                threatData.put(NAME, event.remove(SIGNATURE_NAME));

                List<String> eventCategories = Message.cast(event.remove(CATEGORIES));
                if (eventCategories != null) {
                    transformEventCategoriesToThreatCategories(threatData, eventCategories);
                }
                Map<String, Object> scanData = Message.cast(event.remove(SCAN));
                if (scanData != null) {
                    // The scan block is consumed, and its signatures_version becomes the event's
                    // content_ver.
                    Maps.put(event, CONTENT_VER, scanData.get("signatures_version"));
                }

                // This replaces any actor that initSecurityEvent copied from event_actor. The new
                // actor holds only the event's file, which may be null.
                Map<String, Object> iPSActorData = new HashMap<>();
                Map<String, Object> iPSFile = Message.cast(event.remove(ICD_FILE));
                String url = (String) event.remove(DATA_SOURCE_URL_REFERER);
                // The referer URL is parsed into actor.file.url. A file map is created for it when
                // the event had none.
                if (!Strings.isEmpty(url)) {
                    if (iPSFile == null) {
                        iPSFile = new HashMap<>();
                    }
                    iPSFile.put(ICD_URL, url(url));
                }

                iPSActorData.put(ICD_FILE, iPSFile);
                event.put(ICD_ACTOR, iPSActorData);

                event.remove(DEEPSIGHT_DOMAIN);
                event.remove(EXTERNAL_PORT);
                event.remove(INTERNAL_PORT);
                event.remove(INFECTED);
                break;
            case EDR_SUSPICIOUS_FILE_DETECTION_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_FILE_DETECTION_TYPE);
                event.put("id", 4);
                event.put("severity_id", ICD_INFORMATIONAL);
                Map<String, Object> file = Message.cast(event.get(ICD_FILE));
                String filename;
                if (file != null) {
                    filename = (String) file.getOrDefault(NAME, EMPTY);
                    translateFileFields(file, event);
                } else {
                    filename = EMPTY;
                }
                event.put("message", "Suspicious file " + filename + " detected");
                // file_health is removed after translateFileFields has already pruned the null
                // entries and reputation fields.
                Map<String, Object> fileObj = Message.cast(event.get(ICD_FILE));
                if (null != fileObj) {
                    fileObj.remove(FILE_HEALTH);
                }
                break;
            case EDR_SONAR_DETECTION_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_PROCESS_DETECTION_TYPE);
                event.put("id", 4);
                event.put("severity_id", ICD_WARNING);

                // The message must be built before translateBashDataFields removes the bash block,
                // because sonarEventMessage reads that block.
                event.put("message", sonarEventMessage(event));

                translateBashDataFields(event);
                Map<String, Object> actorData = Message.cast(event.get(ICD_ACTOR));
                if (actorData == null) {
                    actorData = new HashMap<>();
                    event.put(ICD_ACTOR, actorData);
                }
               // The event's file is moved into actor.file, replacing whatever file the actor
               // already had.
               actorData.put("file", event.remove(ICD_FILE));
                break;
            case EDR_ANTIVIRUS_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_FILE_DETECTION_TYPE);
                event.put("id", 4);
                event.put("severity_id", ICD_WARNING);
                transformAvDataFields(event);
                break;
            // These three ids get only the shared setup and a type change; their id stays the
            // operation value set in initSecurityEvent.
            case EDR_BLACKLIST_TYPE:
            case EDR_VANTAGE_DETECTION_TYPE:
            case EDR_BLACKLIST_FILE_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_NETWORK_DETECTION_TYPE);
                break;
            case EDR_SANDBOXING_DETECTION_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_FILE_DETECTION_TYPE);
                // This overrides the id that initSecurityEvent took from the operation field.
                event.put("id", FILE_DETECTION_ID_DETECTED);
                break;
            // 4353 is reported as a network detection, and its threat sub-map is reshaped by
            // transformThreatFields.
            case EDR_ANTIVIRUS_DETECTION_TYPE:
                initSecurityEvent(event);
                event.put("type_id", ICD_NETWORK_DETECTION_TYPE);
                transformThreatFields(event);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Setup shared by all security detections: category_id 1, operation moved to id, event_actor
     * renamed to actor with times decoded, session user name lifted, and enriched category name
     * moved to status_detail.
     */
    private static void initSecurityEvent(Map<String, Object> event) {
        final Map<String, Object> actor = Message.cast(event.remove(EVENT_ACTOR));

        // The process is read, not removed, so it stays on the event unless a later step (such as
        // transformAvDataFields) takes it.
        final Map<String, Object> process = Message.cast(event.get(ICD_PROCESS));
        event.put("category_id", 1);
        Maps.put(event, "id", event.remove(OPERATION));
        if (actor != null) {
            event.put(ICD_ACTOR, actor);
            Maps.put(actor, ICD_START_TIME, getTime(actor, ICD_START_TIME));
            cleanupFileTimes(Message.cast(actor.get(ICD_FILE)));
        }
        if (process != null) {
            cleanupFileTimes(Message.cast(process.get(ICD_FILE)));
        }

        transformSessionFields(event);

        final Map<String, Object> enrichedData = Message.cast(event.remove(ENRICHED_DATA));
        if (enrichedData != null) {
            Maps.put(event, STATUS_DETAIL, enrichedData.get(CATEGORY_NAME));
        }
    }

    /**
     * Claims any event with a non-null "type" string that names a known incident record. An
     * unknown type still leaves ref_incident_uid and category_id set before returning false.
     */
    private static boolean translateIncidentEvent( final Map<String, Object> event ) {
        String type = (String) event.get("type");

        if (null != type ) {
            // toString makes numeric incident ids into strings.
            final Object incidentId = event.remove(ATP_INCIDENT_ID);
            if(incidentId != null){
                event.put("ref_incident_uid", incidentId.toString());
            }

            event.put("category_id", 1);

            switch (type) {
                case INCIDENTS_CREATED: //incident is created
                    translateIncidentCreateEvent( event );
                    // The event's uuid becomes incident_uid here, so translate later finds no uuid
                    // and ref_uid is stored from a missing value for created and updated
                    // incidents.
                    Maps.put(event, ICD_INCIDENT_UID, event.remove("uuid"));
                    break;
                case INCIDENTS_UPDATED: //incident is updated
                    // rest_op is cast to String. Values other than replace and add_comment get
                    // only the common incident changes.
                    String restOp = (String) event.get(REST_OP);
                    if(REPLACE.equals(restOp)) {
                        translateIncidentUpdateEvent(event);
                    }else if (ADD_COMMENT.equals(restOp)) {
                        translateIncidentCommentEvent(event);
                    }
                    Maps.put(event, ICD_INCIDENT_UID, event.remove("uuid"));
                    break;
                // No incident_uid move here; translateIncidentAssociateEvent sets it from the
                // incident field instead.
                case INCIDENTEVENTS_CREATED://data is associated to incident
                    translateIncidentAssociateEvent(event);
                    break;
                default:
                    return false;
            }
            event.remove(ATP_RULE_ID);
            event.remove(FIRST_EVENT_SEEN);
            event.remove(LAST_EVENT_SEEN);
            event.remove(UPDATED);

            return true;
        }

        return false;
    }

    /**
     * Priority levels 1, 2 and 3 map to priority_id 1, 2 and 4 with severity Info, Major and
     * Critical. A number outside 1..3 is put back under priority_level and no priority_id or
     * severity_id is set here.
     */
    private static void translateIncidentPriority( Map<String, Object> event ) {
        final Object priority = event.remove( PRIORITY_LEVEL );

        if (priority instanceof Number) {
            switch(((Number) priority).intValue()) {
                case 1:
                    event.put( ICD_PRIORITY_ID, ICD_INCIDENTPRIORITYINFO ); // Informational
                    event.put("severity_id", ICD_INFORMATIONAL );
                    break;
                case 2:
                    event.put( ICD_PRIORITY_ID, ICD_INCIDENTPRIORITYNORMAL); // Normal
                    event.put("severity_id", ICD_MAJOR );
                    break;
                case 3:
                    event.put( ICD_PRIORITY_ID, ICD_INCIDENTPRIORITYCRITICAL ); // Critical
                    event.put("severity_id", ICD_CRITICAL );
                    break;
                default:
                    logger.warn( "Invalid incident priority_level: {}", priority  );
                    event.put(PRIORITY_LEVEL, priority);
                    break;
            }
        } else {
            // A missing level defaults to informational priority. A non-numeric level is put back
            // unchanged; both of these branches then set informational severity.
            if( priority == null ) {
                logger.warn("Missing priority_level, using the default informational priority and severity");
                event.put(ICD_PRIORITY_ID, ICD_INCIDENTPRIORITYINFO); // Informational
            }else {
                logger.warn( "Invalid incident priority_level: {}", priority  );
                event.put(PRIORITY_LEVEL, priority);
            }
            event.put("severity_id", ICD_INFORMATIONAL);
        }
    }

    /**
     * Maps summary to message and recommended_action to remediation, then derives priority and
     * severity from priority_level.
     */
    private static void translateIncidentCreateEvent( Map<String, Object> event ) {
        if (logger.isTraceEnabled()) {
            logger.trace( "Incident event: Created a new incident" );
        }
        event.put( "type_id", ICD_INCIDENT_CREATE_TYPE);
        event.put( "id", 4);

        Maps.put(event, "message", event.remove(SUMMARY));
        Maps.put(event, ICD_REMEDIATION, event.remove(RECOMMENDED_ACTION));

        translateIncidentPriority( event );
    }

    /**
     * State 4 makes this a close record whose id is the resolution and whose state_id is 5. Any
     * other state makes a regular update with message, remediation and priority.
     */
    private static void translateIncidentUpdateEvent(Map<String, Object> event) {
        if (logger.isTraceEnabled()) {
            logger.trace("Processing Incident Update Event");
        }
        Object incidentState = event.get(STATE);
        event.remove(REST_OP);

        if (INCIDENT_STATE_CLOSE.equals(incidentState)) {
            event.put("type_id", ICD_INCIDENT_CLOSE_TYPE);
            event.put( "id", event.remove(RESOLUTION));

            event.put("severity_id", ICD_INFORMATIONAL);

            event.put(ICD_STATE_ID, ICD_INCIDENTSTATECLOSE);

            event.remove(STATE);
        } else {
            event.put("type_id", ICD_INCIDENT_UPDATE_TYPE);
            event.put( "id", 4);
            Maps.put(event, "message", event.remove(SUMMARY));
            Maps.put(event, ICD_REMEDIATION, event.remove(RECOMMENDED_ACTION));
            // Set incident priority
            translateIncidentPriority( event );
        }
    }

    /**
     * The rest_op value itself becomes status_detail and the responder name becomes user_name.
     * These use plain put, so missing values are stored as null.
     */
    private static void translateIncidentCommentEvent( Map<String, Object> event ) {
        logger.trace( "Processing Incident Add Comment Event");

        event.put("type_id", ICD_INCIDENT_UPDATE_TYPE);
        event.put("id", 4);
        event.put("message", event.remove("comment"));
        event.put(STATUS_DETAIL, event.remove(REST_OP));
        event.put("user_name", event.remove(INCIDENT_RESPONDER_NAME));

        event.remove(USER_ID);
    }

    /**
     * Deletes every key outside assocInclusionSet before renaming, so the renamed fields
     * (incident, event_desc, event_uuid) must themselves be on the whitelist to survive.
     */
    private static void translateIncidentAssociateEvent( Map<String, Object> event ) {
        logger.trace( "Incident Event: association record" );

        event.keySet().removeIf(
                key -> !assocInclusionSet.contains( key )
        );
        event.put("type_id", ICD_INCIDENT_ASSOCIATE_TYPE);
        event.put("id", 4);
        event.put("severity_id", ICD_INFORMATIONAL);
        Maps.put(event,"message", event.remove(EVENT_DESC));

        Maps.put(event, ICD_INCIDENT_UID, event.remove(INCIDENT));
        // The association's event_uuid becomes uuid, which translate then moves into ref_uid.
        event.put("uuid", event.remove(EVENT_UUID));
    }

    /**
     * Decodes only the modified time; created times on security event files are left as received.
     */
    private static void cleanupFileTimes(final Map<String, Object> file) {
        if (file != null) {
            Maps.put(file, ICD_MODIFIED_TIME, getTime(file, ICD_MODIFIED_TIME));
        }
    }

    /**
     * Returns the decoded value, or null when the key is absent or TimeUtils rejects the value. A
     * rejection is logged rather than thrown, so a bad timestamp only blanks that one field.
     */
    private static Object getTime(Map<String, Object> map, String name) {
        Object time = map.get(name);
        if (time != null) {
            try {
                return TimeUtils.decodeTime(time);
            } catch (Exception timeException) {
                logger.warn("Invalid time value {}: {}", name, time);
                if (logger.isTraceEnabled()) {
                    logger.trace("Invalid time found in event:\n{}", Json.format(map));
                }
            }
        }
        return null;
    }

    /**
     * Picks the first available description: enriched rule_description (joined with " logged: "),
     * then ref_event_name (joined with " logged "), then a generic text, each prefixed with the
     * actor file name.
     */
    private static String getMonitoredSourceEventDescription(String actorFileName,
            Map<String, Object> enrichedData,
            Map<String, Object> event) {
        // Got see if we have a useful description in enriched_data
        // for example:
        // The registry key \registry\machine\system\controlset001\services\msk80service was accessed by the process request
        if (enrichedData !=null) {
            String ruleDescription = (String) enrichedData.get(RULE_DESCRIPTION);
            if (!Strings.isEmpty(ruleDescription)){
                return actorFileName + " logged: " + ruleDescription;
            }
        }

        // see if we have a ref_event_name
        // for example:  Firewall Config Changed
        String refEventName = (String) event.get(REF_EVENT_NAME);
        if (!Strings.isEmpty(refEventName)){
            return actorFileName + " logged " + refEventName;
        }

        // return generic
        return actorFileName + " logged an event";
    }

    /**
     * Removes app_name from the actor. For apps whose name starts with "powershell_" in any case,
     * it tries, in order, the analysis activity, an interactive prompt, a system32 resource, MITRE
     * technique names, and finally a plain "PowerShell activity".
     */
    private static String getAMSIEventDescription(Map<String, Object> actor, String actorFileName,
            Map<String, Object> enrichedData, Map<String, Object> event) {

        String appName = (String) actor.remove(APP_NAME);
        if (!Strings.isEmpty(appName) && appName.toLowerCase().startsWith(POWERSHELL_PREFIX)) {

            String powershellPrefix = "PowerShell activity: ";

            // if there is analysis info use that
            String amsiActivity =  getAMSIAnalysisActivity(event);
            if (amsiActivity != null) {
                return powershellPrefix + amsiActivity;
            }

            String amsiData = (String) event.get(ICD_DATA);
            if (amsiData != null) {
                if (amsiData.equalsIgnoreCase(PROMPT)) {
                    // amsi activities = null, no attacks
                    return  "PowerShell interactive prompt";
                }
            }

            String amsiResource = (String) event.get(RESOURCE);
            if (amsiResource != null) {
                // The resource is lowercased before the check, so any casing of \windows\system32
                // matches.
                if (amsiResource.toLowerCase().contains("\\windows\\system32")) {
                    return "PowerShell utility activity";
                }
            }

            // default to at least saying PowerShell activity and if there is an attack then we can identify the attack techniques
            String mitreTechniques = getMitreAttackTechniques(event);
            if (!Strings.isEmpty(mitreTechniques)) {
                return powershellPrefix +  mitreTechniques;
            } else {
                return "PowerShell activity";
            }
        }

        // if there is there rule description then use that.
        if (enrichedData != null) {
            String ruleDescription = (String) enrichedData.get(RULE_DESCRIPTION);
            if (!Strings.isEmpty(ruleDescription)) {
                return ruleDescription + " for " + actorFileName;
            }
        }
        return actorFileName;
    }

    /**
     * Parses the analysis string as JSON and returns the first entry of its activities list, or
     * null when either is missing or empty. Only parse errors are caught here; other failures
     * reach translate.
     */
    private static String getAMSIAnalysisActivity(Map<String, Object> event) {
        // only the first entry of analysis.activities is used from the analysis JSON
        String analysis = (String) event.get("analysis");
        try {
            Map<String, Object> analysisObj = JsonParser.to(analysis);
            if (analysisObj == null) {
                return null;
            }
            List<String> activities = Message.cast(analysisObj.get("activities"));
            if (Lists.isEmpty(activities)) {
                return null;
            } else {
                return activities.get(0);
            }
        } catch (JsonParseException e) {
            logger.warn("Invalid JSON in analysis field: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Joins the non-empty technique_name values with ", ", for example two attacks named A and B
     * give "A, B". It returns null when no attack has a name.
     */
    private static String getMitreAttackTechniques(Map<String, Object> event) {
        List<Map<String, Object>> attacks = Message.cast(event.get("attacks"));
        if (Lists.isEmpty(attacks)) {
            return null; // no attacks
        }
        // return the technique_name for each attack
        List<String> techniquesList = new ArrayList<>();
        for (Map<String, Object> attack : attacks) {
            String technique = (String) attack.get("technique_name");
            if (!Strings.isEmpty(technique)) {
                techniquesList.add(technique);
            }
        }
        if(techniquesList.isEmpty()) {
            return null; // no technique names
        }
        return String.join(", ", techniquesList);
    }

    /**
     * Lowercases each name, looks it up, and uses 0 for unknown names. The set removes duplicates,
     * for example ["Trojan", "worm", "Foo", "trojan"] gives [0, 67, 71].
     */
    private static void transformEventCategoriesToThreatCategories(Map<String, Object> threatData, List<String> eventCategories) {
        HashSet<Integer> categoryIds = new HashSet<>();
        for (String eventCategory : eventCategories) {
            Integer categoryId = event_category_map.get(eventCategory.toLowerCase());
            if (categoryId != null) {
                categoryIds.add(categoryId);
            } else {
                categoryIds.add(0); // Unknown
            }
        }
        // sorted for a stable order
        List<Integer> idList = new ArrayList<>(categoryIds);
        Collections.sort(idList);
        threatData.put(CLASSIFICATION_IDS, idList);
    }

    /**
     * Malware returns at once; Security Risk always replaces the current pick; Heuristic replaces
     * anything but Security Risk; PUA is taken only when nothing is picked yet. For example "15,
     * 3" gives 5, "4, 3" gives 6, and "15, 6" gives 1.
     */
    private static void transformAvCategoriesToThreatType(Map<String, Object> avData, Map<String, Object> threatData) {
        String threatCategories = (String) avData.get(THREAT_CATEGORIES);
        if (Strings.isEmpty(threatCategories)) {
            return;
        }
        // threat_categories = "7, 6"
        String[] threatArr = threatCategories.split(", ");
        Integer lastTypeId = null;
        for (String cat : threatArr) {
            Integer typeId = mapAvCategoryThreatType(cat);
            if (typeId == null) {
                continue; // unknown or unparsable category
            }
            switch (typeId)
            {
                case THREAT_TYPE_MALWARE:
                    lastTypeId = typeId;
                    Maps.put(threatData, "type_id", lastTypeId);
                    return; // We found Malware (a confirmed Threat)
                case THREAT_TYPE_PUA:
                    if (lastTypeId == null) {
                        lastTypeId = typeId;
                    }
                    break;
                case THREAT_TYPE_HEURISTIC:
                    if (lastTypeId == null || lastTypeId != THREAT_TYPE_SECURITY_RISK) {
                        lastTypeId = typeId;
                    }
                    break;
                case THREAT_TYPE_SECURITY_RISK:
                    lastTypeId = typeId;
                    break;
            }

        }
        // When no category maps to a threat type, lastTypeId is still null here.
        Maps.put(threatData, "type_id", lastTypeId);
    }

    /**
     * Non-numeric codes are logged and yield null. Numeric codes outside 0..18 yield null silently
     * through the map lookup.
     */
    private static Integer mapAvCategoryThreatType(String threatCategory) {
        try {
            return threat_category_map.get(Integer.parseInt(threatCategory));
        } catch (NumberFormatException e) {
            logger.warn("Error mapping AV category to threat type {}", e.getMessage());
        }
        return null;
    }

    private static String asString(Object o) {
        return o == null ? EMPTY : o.toString();
    }

    /**
     * For the AV type: scan.signatures_version becomes content_ver, and threat.detection_engine is
     * removed. The av block is converted into threat.type_id only when a threat map exists. The
     * process is always removed, and a non-empty cmd_line replaces the actor with one holding just
     * that cmd_line.
     */
    private static void transformAvDataFields(Map<String, Object> event) {
        Map<String, Object> scanData = Message.cast(event.remove(SCAN));
        if (scanData != null) {
            Maps.put(event, CONTENT_VER, scanData.get(SIGNATURES_VERSION));
        }

        Map<String, Object> threatData = Message.cast(event.get(ICD_THREAT));
        if (threatData != null) {
            threatData.remove(DETECTION_ENGINE);

            Map<String, Object> avData = Message.cast(event.remove(AV));
            if (avData != null) {
                transformAvCategoriesToThreatType(avData, threatData);
            }
        }

        Map<String, Object> processData = Message.cast(event.remove(ICD_PROCESS));
        if (processData != null) {
            String cmdLine = (String) processData.get(CMD_LINE);
            if (!Strings.isEmpty(cmdLine)) {
                Map<String, Object> actorData = new HashMap<>();
                actorData.put(CMD_LINE, cmdLine);
                event.put(ICD_ACTOR, actorData);
            }
        }
    }

    /**
     * Prefers bash.bpe_description. Otherwise it builds "SONAR reported ..." from the disposition
     * digit, file name and virus name, or from the contacted URL domain. Without a bash block it
     * returns a fixed text.
     */
    private static String sonarEventMessage(Map<String, Object> event) {
        Map<String, Object> bashData = Message.cast(event.get(BASH));
        if (bashData != null) {
            String description = (String) bashData.get("bpe_description");
            if (description != null) {
                return description;
            }

            StringBuilder desc = new StringBuilder("SONAR reported ");
            // This removal happens only when bash exists without bpe_description, so in other
            // cases data_source_url_domain remains on the event.
            Object dataSourceUrl = event.remove(DATA_SOURCE_URL_DOMAIN);
            // dataSourceUrl is an extracted url that was malicious
            String externalIp = (String) event.get("external_ip");
            // we can't present the File if the external_ip shows that
            // SONAR extracted the content from the right side of an "@"
            // So make sure there is no "@" in the externalIP or there is just no externalIP

            if (dataSourceUrl == null || (externalIp != null && externalIp.indexOf('@') != -1))  {
                Object disposition = bashData.get("disposition");
                if (disposition != null) {
                    String d = (String)disposition;
                    if (!Strings.isEmpty(d)) {
                        // Only the first character of the disposition is checked; any other first
                        // character adds no wording before the file name.
                        switch (d.charAt(0)) {
                            case '3':
                                desc.append("malicious file ");
                                break;
                            case '2':
                                desc.append("suspicious file ");
                                break;
                            case '1':
                                desc.append("activity by ");
                                break;
                            case '0':
                                desc.append("an unknown file ");
                                break;
                        }
                    }
                }
                appendFileName(Message.cast(event.get(ICD_FILE)), desc);
                Object virus = bashData.get("virus_name");
                if (virus != null) {
                    desc.append(" with heuristic signature ").append(virus);
                }
            } else {
                // URL form, for example "SONAR reported that a.exe contacted malicious URL "
                // followed by the domain.
                desc.append("that ");
                appendFileName(Message.cast(event.get(ICD_FILE)), desc);
                desc.append(" contacted malicious URL ").append(dataSourceUrl);
            }

            return desc.toString();
        } else {
            return "SONAR Report Data";
        }
    }

    /**
     * Appends the file name, falling back to the sha2 hash, and appends nothing when both are
     * missing.
     */
    private static void appendFileName(final Map<String, Object> file, final StringBuilder desc) {
        if (file != null) {
            Object name = file.get("name");
            if (name != null) {
                desc.append(name);
            } else {
                Object sha2 = file.get(ICD_FILESHA2);
                if (sha2 != null) {
                    desc.append(sha2);
                }
            }
        }
    }

    /**
     * Replaces any existing threat map with one built from the bash virus_id and virus_name, and
     * moves the bash signature_version to content_ver.
     */
    private static void translateBashDataFields(Map<String, Object> event) {
        Map<String, Object> bashData = Message.cast(event.remove(BASH));
        if (bashData != null) {
            Map<String, Object> threatMap = new HashMap<>();
            event.put(ICD_THREAT, threatMap);

            Maps.put(threatMap, "id", bashData.get(VIRUS_ID));
            Maps.put(threatMap, "name", bashData.get(VIRUS_NAME));
            Maps.put(event, CONTENT_VER, bashData.get(SIGNATURE_VERSION));
        }
    }

    /**
     * Builds parent.file from the flat parent_file_name and parent_file_sha2 fields, merged into
     * any existing parent.file map. parent_installer_url is consumed only when that file map is
     * non-empty. The parent key is written back only when it ends up non-empty.
     */
    private static void transformParentFileDataFields(Map<String, Object> event) {
        // getMap removes the key, so an existing parent that ends up empty disappears from the
        // event.
        Map<String, Object> parentData = getMap(event, "parent");
        Map<String, Object> fileData = getMap(parentData, "file");

        String parentFileName = (String) event.remove(PARENT_FILE_NAME);
        String parentFileSha2 = (String) event.remove(PARENT_FILE_SHA2);
        if (!Strings.isEmpty(parentFileName) || !Strings.isEmpty(parentFileSha2)) {
            Maps.put(fileData, NAME, parentFileName);
            Maps.put(fileData, ICD_FILESHA2, parentFileSha2);
        }

        if (!fileData.isEmpty()) {
            String value = (String) event.remove(PARENT_INSTALLER_URL);
            if (!Strings.isEmpty(value)) {
                fileData.put(ICD_URL, url(value));
            }
            parentData.put(ICD_FILE, fileData);
        }

        if (!parentData.isEmpty()) {
            event.put(ICD_PARENT, parentData);
        }
    }

    /**
     * Removes the key and returns its map, or a new empty map, so callers can fill the result
     * without null checks.
     */
    private static final Map<String, Object> getMap(Map<String, Object> event, String name) {
        Map<String, Object> data = Message.cast(event.remove(name));
        return data != null ? data : new HashMap<>();
    }

    private static Map<String, Object> url(String urlText) {
        Map<String, Object> map = new HashMap<>();
        map.put(URL_TEXT, urlText);
        String cleanUrl = urlText;
        if (!cleanUrl.toLowerCase().startsWith("http")) {
            cleanUrl = "http://" + urlText;
        }
        try {
            URL url = new URL(cleanUrl);
            map.put(URL_HOST, url.getHost());
            map.put(URL_SCHEME, url.getProtocol());
            Maps.put(map, URL_PATH, url.getPath());
            Maps.put(map, URL_QUERY, url.getQuery());
        } catch (MalformedURLException e) {
            logger.debug("Malformed URL: {}", cleanUrl);
        }
        return map;
    }

    private static int getReputationScoreBand(int edrBand) {
        switch (edrBand) {
            case 1: return REP_SCORE_BAND_KNOWN_GOOD;
            case 2: return REP_SCORE_BAND_HIGH_CONFIDENCE_GOOD;
            case 3: return REP_SCORE_BAND_MED_CONFIDENCE_GOOD;
            case 4: return REP_SCORE_BAND_UNPROVEN;
            case 5: return REP_SCORE_BAND_MED_CONFIDENCE_BAD;
            case 6: return REP_SCORE_BAND_UNTRUSTED;
        }
        return  REP_SCORE_BAND_UNKNOWN;
    }

    private static int getReputationDiscoveredBand(int edrFileAge) {
        switch (edrFileAge) {
            case 1: return  REP_DISCOVERED_BAND_YEARS_AGO;
            case 2: return  REP_DISCOVERED_BAND_MONTHS_AGO;
            case 3: return  REP_DISCOVERED_BAND_WEEKS_AGO;
            case 4: return  REP_DISCOVERED_BAND_DAYS_AGO;
        }
        return  REP_DISCOVERED_BAND_UNKNOWN;
    }

    /**
     * Moves the event's data_source_url and referer into file.url. It renames the prevalence
     * fields, decodes first_seen into rep_discovered_date, and maps reputation_band and file_age
     * to bands (for example band 2 becomes 8 and age 3 becomes 14). A non-numeric band stops the
     * remaining steps, and that failure is logged only at trace level.
     */
    private static void translateFileFields(Map<String, Object> file, Map<String, Object> event) {
        try {
            String value = (String) event.remove(DATA_SOURCE_URL);
            // An empty URL still yields a map so the referrer can be added. file.url is set only
            // if either piece is present.
            Map<String, Object> urlData =  Strings.isEmpty(value) ? new HashMap<>() : url(value);
            Maps.put(urlData, ICD_REFERRER, event.remove(DATA_SOURCE_URL_REFERER));

            if (!urlData.isEmpty()) {
                file.put(ICD_URL, urlData);
            }

            Maps.put(file, ICD_REPPREVALENCE_BAND, file.remove(ICD_PREVALENCE_BAND));
            Maps.put(file, ICD_REP_PREVALENCE, file.remove(PREVALENCE));
            Maps.put(file, ICD_REP_DISCOVERED_DATE, getTime(file, FIRST_SEEN ));
            file.remove(FIRST_SEEN);

            Object reputation = file.remove(ICD_REPUTATION_BAND);
            if (reputation != null) {
                // toString lets the band arrive as a number or a numeric string.
                file.put(ICD_REP_SCORE_BAND, getReputationScoreBand(Integer.parseInt(reputation.toString())));
            }
            Object fileAge = file.remove(FILE_AGE);
            if (fileAge != null) {
                file.put(ICD_REP_DISCOVERED_BAND, getReputationDiscoveredBand(Integer.parseInt(fileAge.toString())));
            }

            // Drops every null-valued entry, including the keys just written from absent source
            // fields.
            file.values().removeIf(Objects::isNull);
            file.remove(TARGETED_ATTACK);
        } catch(NumberFormatException e) {
            if(logger.isTraceEnabled()) {
                logger.trace("Error transforming file fields: {}", e.getMessage());
            }
        }
    }

    /**
     * Renames threat.risk to risk_id, defaulting to -1 when risk is absent. A single category_id
     * becomes a one-element array under classification_ids, unlike the sorted List built for IPS
     * events.
     */
    private static void transformThreatFields(Map<String,Object> data) {
        Map<String,Object> threatData = Message.cast(data.get(ICD_THREAT));
        if (null != threatData) {
            Object value = threatData.get(RISK);
            if (null != value) {
                threatData.put(RISK_ID, value);
                threatData.remove(RISK);
            } else {
                threatData.put(RISK_ID, -1);
            }

            value = threatData.get("category_id");
            if (null != value) {
                threatData.put(CLASSIFICATION_IDS, new Object[]{value});
                threatData.remove("category_id");
            }
        }
    }

    /**
     * Moves session.user.name to the top-level user_name, removing it from the session.
     */
    private static void transformSessionFields(Map<String,Object> data) {
        Map<String, Object> sessionData = Message.cast(data.get(ICD_SESSION));
        if (sessionData != null) {
            Map<String, Object> sessionDataUser = Message.cast(sessionData.get(ICD_USER));
            if (sessionDataUser != null) {
                Maps.put(data,"user_name", sessionDataUser.remove(NAME));
            }
        }
    }

    /**
     * Used for IPS events. It always creates a new connection map, replacing any existing one, and
     * removes the URL domain and external and internal IP fields. host_name is copied, not moved.
     */
    private static void translateConnection(Map<String, Object> data) {
        Map<String, Object> connectionData = new HashMap<>();

        String value = (String) data.remove(DATA_SOURCE_URL);
        data.remove(DATA_SOURCE_URL_DOMAIN);
        if (!Strings.isEmpty(value)) {
            connectionData.put(ICD_URL, url(value));
        }

        data.put(CONNECTION, connectionData);

        Maps.put(connectionData, SRC_NAME, data.get(HOST_NAME));
        Maps.put(connectionData, DIRECTION_ID, data.remove(DATA_DIRECTION));
        Maps.put(connectionData, SRC_IP, data.remove(SOURCE_IP));
        Maps.put(connectionData, DST_IP, data.remove(TARGET_IP));
        Maps.put(connectionData, SRC_PORT, port(data.remove(SOURCE_PORT)));
        Maps.put(connectionData, DST_PORT, port(data.remove(TARGET_PORT)));
        data.remove(EXTERNAL_IP);
        data.remove(INTERNAL_IP);
    }

    /**
     * Returns the event's existing connection map or a new one. The caller must store a new one on
     * the event itself.
     */
    private static Map<String,Object> connection(Map<String,Object> event) {
        Map<String, Object> con = Message.cast(event.get(CONNECTION));
        return con != null ? con : new HashMap<>();
    }

    /**
     * Used for system activity network events. It fills the given map and takes src_name from
     * device_name, and it leaves data_source_url_domain on the event.
     */
    private static void translateConnection(Map<String,Object> connection, Map<String,Object> event) {
        String value = (String) event.remove(DATA_SOURCE_URL);
        if (!Strings.isEmpty(value)) {
            connection.put(ICD_URL, url(value));
        }

        Maps.put(connection, DIRECTION_ID, event.remove(DATA_DIRECTION ));

        Maps.put(connection, SRC_NAME, event.get("device_name"));
        Maps.put(connection, SRC_IP, event.remove(SOURCE_IP));
        Maps.put(connection, SRC_PORT, port(event.remove(SOURCE_PORT)));
        Maps.put(connection, DST_IP, event.remove(TARGET_IP));
        Maps.put(connection, DST_PORT, port(event.remove(TARGET_PORT)));
        event.remove(EXTERNAL_IP);
        event.remove(INTERNAL_IP);
    }

    /**
     * Ports arrive as lists and only the first element is used. An empty list or any non-list
     * value, such as a bare number, gives null, and list elements are expected to be Integers.
     */
    private static Integer port(Object obj) {
        if (obj instanceof List) {
            List<Integer> list = Message.cast(obj);
            return list.isEmpty() ? null : list.get(0);
        }
        return null;
    }
}
