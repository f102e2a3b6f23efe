/*
 * Converts spam records by passing them to EmailDetection.translate with the "Anti-Spam" label; it
 * adds no conversion of its own.
 */
package com.lanretro.dx.sesc;

import com.lanretro.lib.util.Maps;

import java.util.List;
import java.util.Map;

/**
 * Cloud SESC Email Spam.
 * 
 * Specific vendor conversion.
 * 
 */
final class EmailSpam
{
   
    /**
     * Name of the data feed that this converter handles.
     */
    static final String DataFeed = "spam";

    private EmailSpam() { }

    static List<Maps.FMap<String, Object>> translate(Map<String, Object> data) {
        return EmailDetection.translate("Anti-Spam", data);
    }
}
