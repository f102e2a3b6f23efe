package com.lanretro.util.repo;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Maps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Request ids shared by the repository service and the launcher, and the projection of list
 * replies to the fields a request asks for.
 */
public final class Repository {

    /**
     * The "id" of a request.
     */
    public enum Commands {
        /**
         * Ids come from the value field, not the ordinal, so a new command needs a value no other
         * constant uses; otherwise valueOf(int) returns the first constant with that value.
         */
        Invalid(0), Categories(1), Configurations(2), Applications(3), Create(4), Read(5), Update(6), Delete(7),
        Enable(8), New(9), Start(10), Stop(11), Restart(12), Kill(13);

        public final int value;

        Commands(int value) {
            this.value = value;
        }

        /**
         * @param id request id
         * @return the command with that id, Invalid for any other id
         */
        public static Commands valueOf(int id) {
            // An unknown id, such as -1 or 14, falls through to Invalid, never to null or an
            // exception.
            for (Commands command : values()) {
                if (command.value == id) {
                    return command;
                }
            }
            return Invalid;
        }
    }

    private Repository() {
    }

    /**
     * @param response a list reply: its "list" entry holds the listed maps
     * @param msg the request; its "fields" (optional) names the entries to keep of each listed map
     * @return the response itself when the request names no fields, else a copy with a projected list
     */
    public static Map<String, Object> projectList(Map<String, Object> response, Message msg) {
        Collection<String> fields = msg.get("fields");
        // A reply whose "list" is missing or is not a List is returned as is, even when fields are
        // named.
        if (fields == null || fields.isEmpty() || !(response.get("list") instanceof List)) {
            return response;
        }
        // The copy keeps the reply's entry order and leaves the given response untouched; only
        // "list" is replaced.
        Map<String, Object> projected = new LinkedHashMap<>(response);
        projected.put("list", projectList(Message.<List<Map<String, Object>>>cast(response.get("list")), fields));
        return projected;
    }

    /**
     * @return each map of the list reduced to the given fields it holds
     */
    public static List<Map<String, Object>> projectList(List<Map<String, Object>> list, Collection<String> fields) {
        String[] keys = fields.toArray(new String[0]);
        return list.stream().map(map -> Maps.project(map, keys)).collect(Collectors.toList());
    }
}
