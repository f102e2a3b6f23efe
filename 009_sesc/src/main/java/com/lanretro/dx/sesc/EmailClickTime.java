package com.lanretro.dx.sesc;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Maps;

import java.util.Map;

/**
 * Cloud SESC Email Click-time URL Protection.
 * 
 * Converts an item with "clicktimeInfo", a click on a link of a message, into a URL activity.
 * 
 */
@SuppressWarnings("nls")
final class EmailClickTime
{

    /**
     * Feed name for messages handled by this converter.
     */
    static final String DataFeed = "clicktime";

    private EmailClickTime() { }

    /**
     * Every field but xMsgRef is read from clicktimeInfo. click is the map inside data, so its
     * removals show up in data.
     */
    static Maps.FMap<String, Object> translate(Map<String, Object> data) {
        Map<String, Object> click = Message.cast(data.get("clicktimeInfo"));

        Maps.FMap<String, Object> event = Maps.b()
            .p("type_id", EmailSchema.ICD_EmailUrlActivity)
            .p("id", EmailDetection.dispositionId(click))
            .p("device_time", EmailSchema.parseTimeInSeconds(click.remove(EmailSchema.EMAIL_TIMESTAMP)))
            .o("user_name", click.remove("user"))
            .o(EmailSchema.ICD_EmailUid, data.remove(EmailSchema.X_MSG_REF))
            .o(EmailSchema.ICD_URL, url(click));
        EmailSchema.removeEmptyValues(data);
        return event;
    }

    /**
     * The parsed url with the id of its category. An unknown category name is put back, as
     * severityId does, so the raw value is not lost.
     */
    static Map<String, Object> url(Map<String, Object> log) {
        // Without a url the result is null, and category is left in log untouched.
        Map<String, Object> url = EmailSchema.parseUrl((String) log.remove(EmailSchema.ICD_URL));
        if (url != null) {
            Object category = log.remove("category");
            int id = EmailSchema.urlCategory(category);
            url.put("category_id", id);
            // A missing category also gives 0, but there is nothing to put back.
            if (id == 0 && category != null) {
                log.put("category", category);
            }
        }
        return url;
    }
}
