/*
 * Converts each incoming record map in place. It optionally stores a JSON copy of the raw record,
 * drops null and empty-string values, then branches on type_id: the four listed types get their
 * created and modified strings normalized and decoded, while every other record has its
 * identifying fields moved to ref_ names and end_time decoded. Both paths decode time last and
 * return the same map.
 */
package com.lanretro.dx.icdmedr;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.collector.common.CollectorSettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransformerModule extends CollectorModule {

    private final CollectorSettings collectorSettings;
    private final boolean retainOriginalData;

    private final static String CREATED = "created";
    private final static String MODIFIED = "modified";
    private final static DateTimeFormatter ISO_DATETIME_OFFSET_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

    /**
     * Matched against String.valueOf(type_id), so a numeric 8075 and the string "8075" both match;
     * a missing type_id becomes "null" and takes the other path.
     */
    private final static Set<String> incidentEventTypes = new HashSet<>();

    static {
        incidentEventTypes.add("8075");
        incidentEventTypes.add("8076");
        incidentEventTypes.add("8077");
        incidentEventTypes.add("8078");
    }

    public TransformerModule(final Settings config, final Source<Message> inQueue, final Sink<Message> outQueue) {
        super(config, inQueue, outQueue);
        collectorSettings = new CollectorSettings(config, ProductUUID());
        retainOriginalData = collectorSettings.isRetainOriginalData();
    }

    @Override
    protected final String ProductUUID() {
        return "31B0C880-0229-49E8-94C5-48D56B1BD7B9";
    }

    @Override
    protected Map<String, Object> translate(Map<String, Object> data) {
        // Serialized before removeEmptyValues runs, so orig_data still holds the null and empty
        // fields.
        if (retainOriginalData) {
            Maps.put(data, "orig_data", Json.toString(data));
        }
        removeEmptyValues(data);
        String typeId = String.valueOf(data.get("type_id"));
        if (!incidentEventTypes.contains(typeId)) {
            //keep the parent's identifying fields under ref_ names
            Maps.put(data, "ref_orig_uid", data.remove("ref_uid"));
            Maps.put(data, "ref_log_name", data.remove("log_name"));
            Maps.put(data, "ref_log_time", data.remove("log_time"));
            Maps.put(data, "ref_uid", data.remove("uuid"));
            data.computeIfPresent("end_time", (key, value) -> TimeUtils.decodeTime(value));
        } else {
            data.computeIfPresent(CREATED, (key, value) -> TimeUtils.decodeTime(getCorrectedDateStr(value)));
            data.computeIfPresent(MODIFIED, (key, value) -> TimeUtils.decodeTime(getCorrectedDateStr(value)));
        }
        data.computeIfPresent("time", (key, value) -> TimeUtils.decodeTime(value));
        return data;
    }

    private static void removeEmptyValues(Map<String, Object> data) {
        // Only null values and empty strings are removed; blank strings and empty collections
        // stay.
        data.entrySet().removeIf(entry -> {
            Object value = entry.getValue();
            return value == null || ((value instanceof String) && ((String)value).isEmpty());
        });
    }

    /**
     * Reparses a string with a compact offset such as +0530 and returns ZonedDateTime.toString,
     * which writes it as +05:30; non-strings are returned unchanged.
     */
    private static Object getCorrectedDateStr(Object dateObj) {
        try {
            if (!(dateObj instanceof String)) {
                return dateObj;
            }
            return ZonedDateTime.parse((String) dateObj, ISO_DATETIME_OFFSET_FORMAT).toString();
        } catch (DateTimeParseException e) {
            // unparseable dates are passed through unchanged
        }
        return dateObj;

    }

}
