package com.lanretro.dx.sesc;

import com.lanretro.lib.util.Maps;

import java.util.Map;

/**
 * Cloud SESC Email Threat Analytics.
 * 
 * Converts a report item (email fields at the top, no "emailInfo") into a threat analytics
 * event. The mixed feed sends every item it does not recognise here.
 * 
 */
@SuppressWarnings("nls")
final class EmailAnalytics
{

    /**
     * Feed name for messages handled by this converter.
     */
    static final String DataFeed = "ec_reports";

    private EmailAnalytics() { }

    /**
     * Each mapping removes its field from data before email(data) runs, so email never sees the
     * timestamp, service or xMsgRef. Whatever no mapping used stays in data for the caller.
     */
    static Maps.FMap<String, Object> translate(Map<String, Object> data) {
        Maps.FMap<String, Object> event = Maps.b()
            .p("type_id", EmailSchema.ICD_EmailThreatAnalytics)
            .p("id", EmailDetection.dispositionId(data))
            .p("severity_id", EmailSchema.severityId(data))
            .p("device_time", EmailSchema.parseTimeInSeconds(data.remove(EmailSchema.EMAIL_TIMESTAMP)))
            .o("feature_name", data.remove(EmailSchema.EMAIL_SECURITY_SERVICE))
            .o(EmailSchema.ICD_EmailUid, data.remove(EmailSchema.X_MSG_REF))
            .p(EmailSchema.ICD_Email, EmailSchema.removeEmptyValues(EmailSchema.email(data)))
            .o(EmailSchema.ICD_Threat, EmailDetection.threat(data));
        // Pruning runs last, so maps emptied by the removals above are dropped too.
        EmailSchema.removeEmptyValues(data);
        return event;
    }
}
