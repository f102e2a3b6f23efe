package com.lanretro.dx.sesc;

import com.lanretro.lib.util.Maps;

import java.util.Map;

/**
 * Cloud SESC Email Delivery.
 * 
 * Converts a delivery item (email fields at the top) into a delivery event, with the SMTP
 * answer, the TLS session and the sender authentication results as they come.
 * 
 */
@SuppressWarnings("nls")
final class EmailDelivery
{

    /**
     * Feed name for messages handled by this converter.
     */
    static final String DataFeed = "delivery";

    private EmailDelivery() { }

    /**
     * Delivery sets no severity_id. Fields are removed before email(data) runs, so they are not
     * read twice. statusDetail, tls and emailAuth are copied as they come.
     */
    static Maps.FMap<String, Object> translate(Map<String, Object> data) {
        Maps.FMap<String, Object> event = Maps.b()
            .p("type_id", EmailSchema.ICD_EmailDelivery)
            .p("id", EmailDetection.dispositionId(data))
            .p("device_time", EmailSchema.parseTimeInSeconds(data.remove(EmailSchema.EMAIL_TIMESTAMP)))
            .o(EmailSchema.ICD_EmailUid, data.remove(EmailSchema.X_MSG_REF))
            .p(EmailSchema.ICD_Email, EmailSchema.removeEmptyValues(EmailSchema.email(data)))
            .o(EmailSchema.ICD_StatusDetail, data.remove("statusDetail"))
            .o(EmailSchema.ICD_TLS, data.remove(EmailSchema.ICD_TLS))
            .o(EmailSchema.ICD_EmailAuth, data.remove("emailAuth"));
        // Pruning runs after every removal, so emptied parts vanish.
        EmailSchema.removeEmptyValues(data);
        return event;
    }
}
