package com.lanretro.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value that does not fit its schema; a bad request.
 */
public class IllegalValueException extends RuntimeException {
    /**
     * Unchecked, so JsonSchema can throw it from inside forEach lambdas.
     */
    private static final long serialVersionUID = 1L;

    public IllegalValueException(String message) {
        super(message);
    }

    /**
     * @return the reply body: {"status": 400, "message": ...}
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Insertion order puts "status" before "message" in the reply.
        map.put("status", 400);
        map.put("message", getMessage());
        return map;
    }
}
