package com.lanretro.util.json;

import com.lanretro.lib.msg.Message;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A folder's schema: "required", a list of attribute names, and "properties", each
 * name mapped to {"type": "string"|"integer"|"number"|"boolean"|"array"|"object", "default": value}.
 */
public final class JsonSchema {

    private JsonSchema() {
    }

    /**
     * @return the required attributes absent from data
     * @throws IllegalValueException for a present value of the wrong type
     */
    public static List<String> validate(Map<String, Object> schema, Map<String, Object> data) {
        // Only properties with a declared type are checked; null or absent values are skipped here
        // and reported below as missing if required.
        properties(schema).forEach((name, property) -> {
            Object value = data.get(name);
            String type = (String) property.get("type");
            if (value != null && type != null && !fits(type, value)) {
                throw new IllegalValueException(String.format("Invalid value of attribute %s: %s is not of type %s",
                        name, value, type));
            }
        });
        // Without a "required" list nothing is required; a required name holding null counts as
        // missing.
        List<String> required = Message.cast(schema.getOrDefault("required", List.of()));
        return required.stream().filter(name -> data.get(name) == null).collect(Collectors.toList());
    }

    /**
     * @return the defaults of the properties absent from data, plus all of data
     */
    public static Map<String, Object> create(Map<String, Object> schema, Map<String, Object> data) {
        Map<String, Object> config = new LinkedHashMap<>();
        properties(schema).forEach((name, property) -> {
            // An explicit null in data keeps its null. Only properties with a "default" key get
            // one, and that default may itself be null.
            if (!data.containsKey(name) && property.containsKey("default")) {
                config.put(name, property.get("default"));
            }
        });
        // Data wins: its entries replace the defaults, and keys outside the schema are kept.
        config.putAll(data);
        return config;
    }

    /**
     * @return each property mapped to its default (null when it has none)
     */
    public static Map<String, Object> generate(Map<String, Object> schema) {
        Map<String, Object> template = new LinkedHashMap<>();
        // Properties without a default map to null.
        properties(schema).forEach((name, property) -> template.put(name, property.get("default")));
        return template;
    }

    private static boolean fits(String type, Object value) {
        switch (type) {
            case "string":
                return value instanceof String;
            case "integer":
                // Double and Float never count as integers, even 1.0; JSON parsing gives Integer,
                // Long or BigInteger for whole numbers.
                return value instanceof Integer || value instanceof Long || value instanceof Short
                        || value instanceof Byte || value instanceof BigInteger;
            case "number":
                return value instanceof Number;
            case "boolean":
                return value instanceof Boolean;
            case "array":
                return value instanceof List;
            case "object":
                return value instanceof Map;
            default:
                // An unknown type name accepts any value.
                return true;
        }
    }

    private static Map<String, Map<String, Object>> properties(Map<String, Object> schema) {
        // Without "properties" nothing is checked, defaulted or generated.
        return Message.cast(schema.getOrDefault("properties", Map.of()));
    }

}
