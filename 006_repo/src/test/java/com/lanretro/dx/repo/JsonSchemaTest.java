/*
 * Checks JsonSchema's three static operations against one schema that covers each property type.
 * validate returns the missing required names and throws on a wrong type, create fills in
 * defaults, and generate builds a template of every property.
 */
package com.lanretro.dx.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.util.Json;
import com.lanretro.util.json.IllegalValueException;
import com.lanretro.util.json.JsonSchema;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonSchemaTest {
    private static Map<String, Object> schema() throws IOException {
        return Json.parse("{required: ['name', 'port'], properties: {name: {type: 'string'},"
                + " port: {type: 'integer', default: 514}, ratio: {type: 'number'}, on: {type: 'boolean', default: true},"
                + " tags: {type: 'array'}, opts: {type: 'object'}}}");
    }

    @Test
    void validateNamesMissingRequiredAttributes() throws IOException {
        // Missing required names come back as a list rather than as an error. Here only port is
        // absent, and in the second call 1L counts as an integer.
        assertEquals(List.of("port"), JsonSchema.validate(schema(), Map.of("name", "x", "ratio", 1, "tags", List.of())));
        assertEquals(List.of(), JsonSchema.validate(schema(), Map.of("name", "x", "port", 1L, "opts", Map.of())));
    }

    @Test
    void validateRejectsValuesOfTheWrongType() throws IOException {
        Map<String, Object> schema = schema();
        // Each map breaks one type: 1 is not a string, 1.5 is not an integer, "1" is not a number,
        // "yes" is not a boolean, "a" is not an array, and a list is not an object. Each error
        // reports status 400.
        for (Map<String, Object> data : List.<Map<String, Object>>of(Map.of("name", 1), Map.of("port", 1.5),
                Map.of("ratio", "1"), Map.of("on", "yes"), Map.of("tags", "a"), Map.of("opts", List.of()))) {
            IllegalValueException e = assertThrows(IllegalValueException.class, () -> JsonSchema.validate(schema, data));
            assertEquals(400, e.asMap().get("status"));
        }
    }

    @Test
    void createAddsDefaultsOfAbsentPropertiesAndGenerateListsThem() throws IOException {
        // The given port 1 stays, the default true is added for the absent on, and extra, which
        // the schema does not know, is kept.
        assertEquals(Map.of("port", 1, "on", true, "name", "x", "extra", 2),
                JsonSchema.create(schema(), Map.of("name", "x", "port", 1, "extra", 2)));
        Map<String, Object> template = JsonSchema.generate(schema());
        // Keys follow the order of the schema's properties, and a property without a default maps
        // to null.
        assertEquals(List.of("name", "port", "ratio", "on", "tags", "opts"), List.copyOf(template.keySet()));
        assertEquals(514, template.get("port"));
        assertEquals(null, template.get("name"));
    }
}
