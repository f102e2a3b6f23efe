/*
 * Checks rule expressions in two passes: tokenize splits the text into tokens that end with an End
 * token, then a recursive descent driven by the shared cursor next follows the grammar, with one
 * method per rule. No tree is built and nothing is returned; the only result is whether a
 * SyntaxException is thrown. Because expr handles "or" above and(), "and" binds tighter, so "a==1
 * or b==2 and c==3" groups as a==1 or (b==2 and c==3).
 */
package com.lanretro.lib.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the rule expression of an event filter. The grammar:
 * <pre>
 * expr       := and ("or" and)*
 * and        := unary ("and" unary)*
 * unary      := "not" unary | "(" expr ")" | field op value
 * op         := "==" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;="
 * value      := number | 'text' | "text" | true | false | null
 * </pre>
 * A field is a name of letters, digits, '_', '$' and '.', not starting with a digit. Keywords are
 * case-insensitive.
 */
public final class Parser {

    /**
     * A rule expression that does not follow the grammar. It is an IOException so that the filter
     * writer reports it as an invalid configuration.
     */
    public static final class SyntaxException extends IOException {
        SyntaxException(String message) {
            super(message);
        }
    }

    private enum Kind { Open, Close, Op, Word, Number, Text, End }

    /**
     * pos is the index of the token's first character, which error messages report.
     */
    private record Token(Kind kind, String text, int pos) {}

    private static final Pattern NumberPattern = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Set<String> Keywords = Set.of("and", "or", "not", "true", "false", "null");

    private final String expression;
    private final List<Token> tokens;
    private int next;

    private Parser(String expression) throws SyntaxException {
        this.expression = expression;
        // Tokenizing in the constructor means lexical errors, such as an unterminated quote, are
        // thrown before any grammar check.
        this.tokens = tokenize(expression);
    }

    /**
     * Checks the expression and throws SyntaxException, naming the position, when it is not valid.
     */
    public static void parse(String expression) throws SyntaxException {
        if (expression == null) {
            throw new SyntaxException("Missing rule expression");
        }
        final Parser parser = new Parser(expression);
        parser.expr();
        // Without this check, trailing tokens would pass; "a == 1 b" fails here with "expected end
        // of expression at 7, found 'b'".
        parser.expect(Kind.End, "end of expression");
    }

    private void expr() throws SyntaxException {
        and();
        while (keyword("or")) {
            and();
        }
    }

    private void and() throws SyntaxException {
        unary();
        while (keyword("and")) {
            unary();
        }
    }

    private void unary() throws SyntaxException {
        if (keyword("not")) {
            unary();
        } else if (tokens.get(next).kind() == Kind.Open) {
            next++;
            expr();
            expect(Kind.Close, "')'");
        } else {
            final Token field = expect(Kind.Word, "field name");
            // Keywords are lexed as words, so this stops "true == 1" from reading true as a field.
            if (Keywords.contains(field.text().toLowerCase(Locale.ROOT))) {
                throw error(field, "field name");
            }
            expect(Kind.Op, "comparison operator");
            // The value is taken before it is checked, even when it is the End token; any
            // non-literal throws, so next never moves past End.
            final Token value = tokens.get(next++);
            // A word in this position must be true, false or null in any case, so comparing two
            // fields, as in "a == b", is rejected.
            final boolean literal = value.kind() == Kind.Number || value.kind() == Kind.Text
                    || value.kind() == Kind.Word && Set.of("true", "false", "null").contains(value.text().toLowerCase(Locale.ROOT));
            if (!literal) {
                throw error(value, "number, quoted text, true, false or null");
            }
        }
    }

    /**
     * On a match the cursor moves past the keyword; otherwise nothing is consumed, which lets the
     * callers loop on it.
     */
    private boolean keyword(String word) {
        final Token token = tokens.get(next);
        if (token.kind() == Kind.Word && token.text().equalsIgnoreCase(word)) {
            next++;
            return true;
        }
        return false;
    }

    private Token expect(Kind kind, String what) throws SyntaxException {
        final Token token = tokens.get(next);
        if (token.kind() != kind) {
            throw error(token, what);
        }
        next++;
        return token;
    }

    private SyntaxException error(Token token, String what) {
        final String found = token.kind() == Kind.End ? "end of expression" : "'" + token.text() + "'";
        return new SyntaxException(String.format("Invalid rule expression \"%s\": expected %s at %d, found %s",
                expression, what, token.pos(), found));
    }

    /**
     * For example, "a.b >= 3 and not (c == 'x')" gives Word a.b at 0, Op >= at 4, Number 3 at 7,
     * Word and at 9, Word not at 13, Open at 17, Word c at 18, Op == at 20, Text 'x' at 23, Close
     * at 26 and End at 27.
     */
    private static List<Token> tokenize(String s) throws SyntaxException {
        final List<Token> list = new ArrayList<>();
        int i = 0;
        final int n = s.length();
        while (i < n) {
            final char c = s.charAt(i);
            final int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '(' || c == ')') {
                list.add(new Token(c == '(' ? Kind.Open : Kind.Close, String.valueOf(c), i++));
            } else if ("=!<>".indexOf(c) >= 0) {
                // A following '=' makes a two-character operator; only a lone '=' or '!' is
                // rejected, while a lone '<' or '>' is kept.
                final boolean two = i + 1 < n && s.charAt(i + 1) == '=';
                final String op = s.substring(i, two ? i + 2 : i + 1);
                if (op.equals("=") || op.equals("!")) {
                    throw new SyntaxException(String.format("Invalid rule expression \"%s\": unknown operator '%s' at %d", s, op, i));
                }
                list.add(new Token(Kind.Op, op, i));
                i += op.length();
            } else if (c == '\'' || c == '"') {
                i++;
                while (i < n && s.charAt(i) != c) {
                    // A backslash skips the character after it, so an escaped quote does not end
                    // the text; a trailing backslash runs past the end and counts as unterminated.
                    i += s.charAt(i) == '\\' ? 2 : 1;
                }
                if (i >= n) {
                    throw new SyntaxException(String.format("Invalid rule expression \"%s\": unterminated text at %d", s, start));
                }
                list.add(new Token(Kind.Text, s.substring(start, ++i), start));
            } else if (Character.isDigit(c) || (c == '-' || c == '.') && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                final Matcher m = NumberPattern.matcher(s).region(i, n);
                i = m.lookingAt() ? m.end() : i + 1;
                // A number directly followed by a letter, digit or dot is refused, as in "3x", or
                // "1.2.3", where the pattern stops after "1.2".
                if (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    throw new SyntaxException(String.format("Invalid rule expression \"%s\": bad number at %d", s, start));
                }
                list.add(new Token(Kind.Number, s.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                list.add(new Token(Kind.Word, s.substring(start, i), start));
            } else {
                throw new SyntaxException(String.format("Invalid rule expression \"%s\": unexpected '%c' at %d", s, c, i));
            }
        }
        // End sits at position n, after the last character, so every lookup at next finds a token,
        // and errors at the end report the length.
        list.add(new Token(Kind.End, "", n));
        return list;
    }
}
