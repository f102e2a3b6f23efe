package com.lanretro.lib.parser;

/**
 * Turns the "when" text of an event filter into the rule expression that Parser checks.
 */
public final class ConditionHelper {
    private ConditionHelper() {}

    /**
     * @return the trimmed condition, or null when it is null or blank
     */
    public static String expression(String when) {
        if (when == null) {
            return null;
        }
        final String exp = when.trim();
        // Blank counts as no condition, so "  " gives null; Parser.parse rejects null as a missing
        // expression.
        return exp.isEmpty() ? null : exp;
    }
}
