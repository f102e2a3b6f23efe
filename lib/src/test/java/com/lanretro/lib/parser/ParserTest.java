/*
 * Tests the event-filter rule parser. Each valid rule only has to parse without a SyntaxException,
 * while each malformed rule must throw one; these range from an empty text to an unclosed quote or
 * a bare keyword. ConditionHelper.expression trims a condition and gives null for a blank one.
 */
package com.lanretro.lib.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rule grammar of event filters. */
class ParserTest {

    @Test
    void acceptsComparisonsJoinedByAndOrNotAndParentheses() throws Exception {
        for (String rule : List.of("severity >= 3", "a.b == 'x' and not (c != null or d < -1.5e3)",
                "x == \"q\\\"z\" OR y<=.5 AND NOT z > true", "((n == false))")) {
            Parser.parse(rule);
        }
    }

    @Test
    void rejectsWhatTheGrammarDoesNotAllow() {
        // Position 5 is the zero-based offset of 'b' in "a == b", so offsets count from the rule's
        // first character.
        assertEquals("Invalid rule expression \"a == b\": expected number, quoted text, true, false or null at 5, found 'b'",
                assertThrows(Parser.SyntaxException.class, () -> Parser.parse("a == b")).getMessage());
        for (String rule : List.of("", "a = 1", "a ==", "(a == 1", "a == 1)", "and == 1", "a == 1 b == 2",
                "x == 'abc", "x == 1x", "x ~ 1", "not", "a == 1 or")) {
            assertThrows(Parser.SyntaxException.class, () -> Parser.parse(rule), rule);
        }
    }

    @Test
    void blankConditionsGiveNoExpression() {
        assertNull(ConditionHelper.expression("  "));
        assertEquals("a == 1", ConditionHelper.expression(" a == 1 "));
    }
}
