/*
 * Holds field names and numeric codes for email events, plus static helpers that turn a raw record
 * map into the output shape. The helpers read by removing keys from the input map. This leaves
 * behind only the keys no helper consumed, such as the "isOutbound" flag that email() uses through
 * direction(). The put* helpers and removeEmptyValues both keep empty values out of the result:
 * the first by skipping them on insert, the second by removing them afterwards. The class has a
 * private constructor, so it is only a holder of constants and static methods.
 */
package com.lanretro.dx.sesc;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud SESC Email Schema.
 * 
 * Constants, conversion and utility methods.
 * 
 */
@SuppressWarnings("nls")
final class EmailSchema
{

    /**
     * Used only by parseUrl, and only at debug level, to record text that java.net.URL rejects.
     */
    private static final Logger logger = LoggerFactory.getLogger(EmailSchema.class);

    static final String X_MSG_REF              = "xMsgRef";
    static final String EMAIL_INCIDENTS        = "incidents";
    static final String EMAIL_INCIDENT         = "incident";
    static final String EMAIL_ACTION           = "action";
    static final String EMAIL_SEVERITY         = "severity";
    static final String EMAIL_TIMESTAMP        = "timestamp";
    static final String EMAIL_SECURITY_SERVICE = "securityService";
    static final String EMAIL_DETECTION_METHOD = "detectionMethod";
    static final String EMAIL_SERVICE          = "service";
    static final String EMAIL_VERDICT          = "verdict";
    static final String EMAIL_EVENT            = "event";

    static final String ICD_DirectionId    = "direction_id";
    static final String ICD_StatusDetail   = "status_detail";
    static final String ICD_Email          = "email";
    static final String ICD_EmailUid       = "email_uid";
    static final String ICD_EmailLongUid   = "email_long_uid";
    static final String ICD_EmailAuth      = "email_auth";
    static final String ICD_Location       = "location";
    static final String ICD_Threat         = "threat";
    static final String ICD_File           = "file";
    static final String ICD_URL            = "url";

    static final String ICD_TLS            = "tls";

    static final int ICD_EmailActivity       = 8011;
    static final int ICD_EmailFileActivity   = 8012;
    static final int ICD_EmailUrlActivity    = 8013;
    static final int ICD_EmailDelivery       = 8019;
    static final int ICD_EmailFileDetection  = 8034;
    static final int ICD_EmailDetection      = 8035;
    static final int ICD_EmailUrlDetection   = 8036;
    static final int ICD_EmailThreatAnalytics    = 8039;

    /**
     * Codes that direction() returns; email() stores them under "direction_id".
     */
    static final int ICD_DirectionUnknown  = 0;
    static final int ICD_DirectionInbound  = 1;
    static final int ICD_DirectionOutbound = 2;

    static final int ICD_DispositionUnknown     = 0;
    static final int ICD_DispositionBlocked     = 1;
    static final int ICD_DispositionAllowed     = 2;
    static final int ICD_DispositionLogged      = 4;
    static final int ICD_DispositionIsolated    = 5;
    static final int ICD_DispositionQuarantined = 12;
    static final int ICD_DispositionTagged      = 16;

    private EmailSchema() { }

    /**
     * Stores the value only when Strings.isEmpty reports it non-empty, so the map gets no entry
     * rather than an empty one.
     */
    static final void putString(Map<String, Object> map, String name, String value) {
        if (!Strings.isEmpty(value)) {
            map.put(name, value);
        }
    }

    /**
     * Same as the String overload, but the value is cast first, so the caller must pass a String
     * (or null); any other type throws ClassCastException.
     */
    static final void putString(Map<String, Object> map, String name, Object value) {
        if (!Strings.isEmpty((String) value)) {
            map.put(name, value);
        }
    }

    /**
     * Keeps only values whose intValue() is above zero, so zero and negatives are dropped; a
     * Double of 0.5 truncates to 0 and is dropped too. A null value throws NullPointerException on
     * the unboxing call.
     */
    static final void putNumber(Map<String, Object> map, String name, Object value) {
        if (((Number) value).intValue() > 0) {
            map.put(name, value);
        }
    }

    /**
     * The value must be a List; it is stored only when Lists.isEmpty reports it non-empty.
     */
    static final void putList(Map<String, Object> map, String name, Object value) {
        if (!Lists.isEmpty((List<?>) value)) {
            map.put(name, value);
        }
    }

    /**
     * Removing the key consumes the flag, so it does not stay in the record as a leftover field.
     */
    static int direction(Map<String, Object> data) {
        Object isOutbound = data.remove("isOutbound");
        // A missing or non-Boolean value fails this check and yields Unknown (0). true gives
        // Outbound (2) and false gives Inbound (1).
        if (isOutbound instanceof Boolean) {
            return ((Boolean) isOutbound).booleanValue() ? ICD_DirectionOutbound : ICD_DirectionInbound;
        }
        return ICD_DirectionUnknown;
    }

    /**
     * Treats a numeric input as seconds and returns milliseconds: 90 becomes 90000. Anything else,
     * including null or a numeric String, falls back to the current clock time.
     */
    static Long parseTimeInSeconds(Object time) {
        if (time instanceof Number) {
            return Long.valueOf(((Number) time).longValue() * 1000); // Convert seconds to ms
        }
        return Long.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns null for empty text. Otherwise the map always has "text", and gains scheme, host,
     * port, path and query only when java.net.URL can parse it.
     */
    static Map<String, Object> parseUrl(String urlText) {
        if (Strings.isEmpty(urlText)) {
            return null;
        }
        Map<String, Object> urlObject = new HashMap<String, Object>(8);
        urlObject.put("text", urlText);
        try {
            URL url = new URL(urlText);
            urlObject.put("scheme", url.getProtocol());
            urlObject.put("host", url.getHost());
            int port = url.getPort();
            // URL.getPort() returns -1 when no port is written in the text, so the key is left out
            // rather than stored as -1.
            if (port > 0) {
                urlObject.put("port", Integer.valueOf(port));
            }
            putString(urlObject, "path", url.getPath());
            putString(urlObject, "query", url.getQuery());
        } catch (MalformedURLException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not parse URL: {}", urlText, e);
            }
        }
        return urlObject;
    }

    /**
     * Moves the message fields out of data under new key names. The String fields go through
     * putString and are skipped when empty. header_to, smtp_to and size are copied as they are,
     * even when null, so removeEmptyValues is needed later to drop them. The direction() call also
     * consumes "isOutbound".
     */
    static Map<String, Object> email(Map<String, Object> data) {
        Map<String, Object> email = new HashMap<String, Object>(16);

        putString(email, "header_message_id", (String) data.remove("messageId"));
        putString(email, "header_subject", (String) data.remove("subject"));
        putString(email, "header_from", (String) data.remove("headerFrom"));
        putString(email, "header_reply_to", (String) data.remove("headerReplyTo"));
        email.put("header_to", data.remove("headerTo"));

        putString(email, "smtp_from", (String) data.remove("envFrom"));
        email.put("smtp_to", data.remove("envTo"));
        putString(email, "smtp_hello", (String) data.remove("HELOString"));
        email.put("size", data.remove("messageSize"));

        putString(email, "sender_ip", (String) data.remove("senderIp"));

        email.put("direction_id", direction(data));
        return email;
    }

    /**
     * Removes "severity" from the incident and returns a numeric level. LOW, MEDIUM and HIGH all
     * map to Info, CRITICAL maps to Major, and everything else yields Unknown.
     */
    static int severityId(Map<String, Object> incident) {
        String severity = (String) incident.remove("severity");
        if (!Strings.isEmpty(severity)) {
            switch (severity) {
                case "LOW":
                case "MEDIUM":
                case "HIGH":
                    return Severity.Info.value;
                case "CRITICAL":
                    return Severity.Major.value;
                // The explicit unset marker stays removed, so no severity field is left in the
                // incident.
                case "UNSET_SEVERITY":
                    break;
                default:
                    // Unknown - put original value back
                    incident.put("severity", severity);
            }
        }
        return Severity.Unknown.value;
    }

    /**
     * Returns null for an empty country, so callers can store the result and let removeEmptyValues
     * drop the null.
     */
    static Map<String, Object> location(String country) {
        if (Strings.isEmpty(country)) {
            return null;
        }
        return Collections.singletonMap("country", country);
    }

    /*
     * Removes null and empty values in place, descending into nested maps and lists of maps.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> removeEmptyValues(Map<String, Object> data) {
        // The check is recursive. A nested map is removed when it is empty after its own cleanup,
        // so {a:"", b:{c:null}, e:0} reduces to {e:0}. Numbers and booleans are never removed,
        // even 0 or false.
        data.entrySet().removeIf((entry) -> {
            Object v = entry.getValue();
            if (v == null) {
                return true;
            } else if (v instanceof String) {
                return ((String) v).isEmpty();
            } else if (v instanceof Map) {
                return removeEmptyValues((Map<String, Object>) v).isEmpty();
            } else if (v instanceof List) {
                List<?> list = (List<?>) v;
                if (list.isEmpty()) {
                    return true;
                }
                // Only the first element decides whether the list is treated as a list of maps. If
                // it is, each map element is cleaned and dropped when it ends up empty, which
                // edits the list in place.
                if (list.get(0) instanceof Map) {
                    list.removeIf((m) -> removeEmptyValues((Map<String, Object>) m).isEmpty());
                }
                // A list whose map elements were all emptied, such as [{}], counts as empty, and
                // its key is removed.
                return list.isEmpty();
            }
            return false;
        });
        // The map returned is the same instance that was passed in, which allows the result to be
        // chained.
        return data;
    }

    /**
     * Maps a category name to its numeric code with exact, case-sensitive matching. Any non-String
     * input, including null, and any name not listed below returns 0.
     */
    static int urlCategory(Object cat) {
        if (cat instanceof String) {
            // Unknown categories map to 0
            switch ((String) cat) {
                case "Adult/Mature Content": return 1;
                case "Pornography": return 3;
                case "Sex Education": return 4;
                case "Intimate Apparel/Swimsuit": return 5;
                case "Nudity": return 6;
                case "Extreme": return 7;
                case "Scam/Questionable/Illegal": return 9;
                case "Gambling": return 11;
                case "Violence/Hate/Racism": return 14;
                case "Weapons": return 15;
                case "Abortion": return 16;
                case "Hacking": return 17;
                case "Phishing": return 18;
                case "Entertainment": return 20;
                case "Business/Economy": return 21;
                case "Alternative Spirituality/Belief": return 22;
                case "Alcohol": return 23;
                case "Tobacco": return 24;
                case "Controlled Substances": return 25;
                case "Child Pornography": return 26;
                case "Education": return 27;
                case "Charitable Organizations": return 29;
                case "Art/Culture": return 30;
                case "Financial Services": return 31;
                case "Brokerage/Trading": return 32;
                case "Games": return 33;
                case "Government/Legal": return 34;
                case "Military": return 35;
                case "Political/Social Advocacy": return 36;
                case "Health": return 37;
                case "Technology/Internet": return 38;
                case "Search Engines/Portals": return 40;
                case "Malicious Sources/Malnets": return 43;
                case "Malicious Outbound Data/Botnets": return 44;
                case "Job Search/Careers": return 45;
                case "News/Media": return 46;
                case "Personals/Dating": return 47;
                case "Reference": return 49;
                case "Mixed Content/Potentially Adult": return 50;
                case "Chat (IM)/SMS": return 51;
                case "Email": return 52;
                case "Newsgroups/Forums": return 53;
                case "Religion": return 54;
                case "Social Networking": return 55;
                case "File Storage/Sharing": return 56;
                case "Remote Access Tools": return 57;
                case "Shopping": return 58;
                case "Auctions": return 59;
                case "Real Estate": return 60;
                case "Society/Daily Living": return 61;
               case "Personal Sites": return 63;
                case "Restaurants/Dining/Food": return 64;
                case "Sports/Recreation": return 65;
                case "Travel": return 66;
                case "Vehicles": return 67;
                case "Humor/Jokes": return 68;
                case "Software Downloads": return 71;
                case "Peer-to-Peer (P2P)": return 83;
                case "Audio/Video Clips": return 84;
                case "Office/Business Applications": return 85;
                case "Proxy Avoidance": return 86;
                case "For Kids": return 87;
                 case "Web Ads/Analytics": return 88;
                case "Web Hosting": return 89;
                case "Uncategorized": return 90;
                case "Suspicious": return 92;
                case "Sexual Expression": return 93;
                case "Translation": return 95;
                case "Non-Viewable/Infrastructure": return 96;
                case "Content Servers": return 97;
                case "Placeholders": return 98;
                case "Spam": return 101;
                case "Potentially Unwanted Software" : return 102;
                case "Dynamic DNS Host": return 103;
                case "E-Card/Invitations": return 106;
                case "Informational": return 107;
                case "Computer/Information Security": return 108;
                case "Internet Connected Devices": return 109;
                case "Internet Telephony": return 110;
                case "Online Meetings": return 111;
                case "Media Sharing": return 112;
                case "Radio/Audio Streams": return 113;
                case "TV/Video Streams": return 114;
                case "Piracy/Copyright Concerns": return 118;
                case "Marijuana": return 121;
                // An unmatched name falls through to the shared return 0 after the switch.
                default:
            }
        }
        return 0;
    }
}
