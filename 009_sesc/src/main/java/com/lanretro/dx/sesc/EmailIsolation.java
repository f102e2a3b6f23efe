/*
 * Maps an isolation item to a URL activity event. Mapped fields are removed from the nested
 * "fireglass_log" map, while the message reference comes from the item's top level. The
 * disposition logic comes from EmailDetection and the URL parsing from EmailClickTime, so unknown
 * actions and categories stay in the log just as for click-time items.
 */
package com.lanretro.dx.sesc;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Maps;

import java.util.Map;

/**
 * Cloud SESC Email Threat Isolation.
 * 
 * Converts an item with "fireglass_log", a link of a message opened in isolation, into a URL
 * activity.
 * 
 */
@SuppressWarnings("nls")
final class EmailIsolation
{

    static final String DataFeed = "isolation";

    private EmailIsolation() { }

    static Maps.FMap<String, Object> translate(Map<String, Object> data) {
        Map<String, Object> log = Message.cast(data.get("fireglass_log"));

        // Each mapped key is removed from log: action, timestamp, service, event, user, url,
        // category and country. What remains is only what no mapping consumed, for example
        // {"sessionId": "s-55"} in the sample.
        Maps.FMap<String, Object> event = Maps.b()
            .p("type_id", EmailSchema.ICD_EmailUrlActivity)
            .p("id", EmailDetection.dispositionId(log))
            .p("device_time", EmailSchema.parseTimeInSeconds(log.remove(EmailSchema.EMAIL_TIMESTAMP)))
            .o("feature_name", log.remove(EmailSchema.EMAIL_SERVICE))
            .o("message", log.remove(EmailSchema.EMAIL_EVENT))
            .o("user_name", log.remove("user"))
            .o(EmailSchema.ICD_EmailUid, data.remove(EmailSchema.X_MSG_REF))
            .o(EmailSchema.ICD_URL, EmailClickTime.url(log))
            .o(EmailSchema.ICD_Location, EmailSchema.location((String) log.remove("country")));
        // Pruning runs after all removals, so parts emptied by the mappings drop out of the
        // leftover data.
        EmailSchema.removeEmptyValues(data);
        return event;
    }
}
