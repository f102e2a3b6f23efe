package com.lanretro.dx.sesc;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cloud SESC Email Detection.
 * 
 * Converts an item with "emailInfo" and "incidents" into one detection event per incident.
 * 
 */
@SuppressWarnings("nls")
final class EmailDetection
{

    private EmailDetection() { }

    /**
     * The mixed feed: each incident names its own source in securityService.
     */
    static List<Maps.FMap<String, Object>> translate(Map<String, Object> data) {
        // With no source, each incident's own securityService becomes its feature_name.
        return translate(null, data);
    }

    /**
     * The events share one email object. An incident with a url is a URL detection, one with a
     * fileName a file detection. What no mapping consumed stays in data, emptied parts pruned.
     */
    static List<Maps.FMap<String, Object>> translate(String source, Map<String, Object> data) {
        // One email map is built and shared by every event of the item, so a change to it in one
        // event shows in all.
        Map<String, Object> email = EmailSchema.removeEmptyValues(
            EmailSchema.email(Message.cast(data.get("emailInfo"))));
        Object uid = data.remove(EmailSchema.X_MSG_REF);
        // incidents is read, not removed, so what each incident leaves stays in data. With no
        // incidents the result is an empty list.
        List<Map<String, Object>> incidents = Message.cast(data.get(EmailSchema.EMAIL_INCIDENTS));
        List<Maps.FMap<String, Object>> events = new ArrayList<>();

        if (incidents != null) {
            for (Map<String, Object> incident : incidents) {
                // securityService is removed even when a source is given, so it never stays behind
                // in data.
                Object service = incident.remove(EmailSchema.EMAIL_SECURITY_SERVICE);
                Map<String, Object> url = EmailSchema.parseUrl((String) incident.remove(EmailSchema.ICD_URL));
                Object file = incident.remove("fileName");

                // A url wins over a fileName. An incident with both is a URL detection that still
                // carries its file.
                events.add(Maps.b()
                    .p("type_id", url != null ? EmailSchema.ICD_EmailUrlDetection
                        : file != null ? EmailSchema.ICD_EmailFileDetection : EmailSchema.ICD_EmailDetection)
                    .p("id", dispositionId(incident))
                    .p("severity_id", EmailSchema.severityId(incident))
                    .p("device_time", EmailSchema.parseTimeInSeconds(incident.remove(EmailSchema.EMAIL_TIMESTAMP)))
                    .o("feature_name", source != null ? source : service)
                    .o(EmailSchema.ICD_EmailUid, uid)
                    .p(EmailSchema.ICD_Email, email)
                    .o(EmailSchema.ICD_Threat, threat(incident))
                    .o(EmailSchema.ICD_URL, url)
                    .o(EmailSchema.ICD_File, file == null ? null : Collections.singletonMap("name", file)));
            }
        }
        // Incidents emptied by the removals are pruned here; any incident with a leftover key
        // stays.
        EmailSchema.removeEmptyValues(data);
        return events;
    }

    /**
     * The verdict is the threat's name; null when neither it nor a detection method is given.
     */
    static Map<String, Object> threat(Map<String, Object> data) {
        // Entries given no value are pruned, so the map is empty when neither field was present.
        Map<String, Object> threat = EmailSchema.removeEmptyValues(Maps.b()
            .p("name", data.remove(EmailSchema.EMAIL_VERDICT))
            .p("detection_method", data.remove(EmailSchema.EMAIL_DETECTION_METHOD)));
        return threat.isEmpty() ? null : threat;
    }

    /**
     * Like severityId: the action is removed, and only an unrecognised one is put back.
     */
    static int dispositionId(Map<String, Object> data) {
        // A non-string action fails the cast.
        String action = (String) data.remove(EmailSchema.EMAIL_ACTION);
        // A missing or empty action gives the unknown id with nothing put back. Matching is
        // case-sensitive, so "blocked" counts as unrecognised.
        if (!Strings.isEmpty(action)) {
            switch (action) {
                case "BLOCKED":
                case "DELETED":
                    return EmailSchema.ICD_DispositionBlocked;
                case "ALLOWED":
                case "DELIVERED":
                    return EmailSchema.ICD_DispositionAllowed;
                case "LOGGED":
                    return EmailSchema.ICD_DispositionLogged;
                case "ISOLATED":
                    return EmailSchema.ICD_DispositionIsolated;
                case "QUARANTINED":
                    return EmailSchema.ICD_DispositionQuarantined;
                case "TAGGED":
                    return EmailSchema.ICD_DispositionTagged;
                // After putting the action back, this falls through to the unknown id.
                default:
                    // Unknown - put original value back
                    data.put(EmailSchema.EMAIL_ACTION, action);
            }
        }
        return EmailSchema.ICD_DispositionUnknown;
    }
}
