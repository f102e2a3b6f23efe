package com.lanretro.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Strings {
	/**
	 * Matches up to the first "}", so names cannot contain "}"; "${}" gives an empty name.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

	private Strings() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Replaces each <code>${NAME}</code> in the template by what the function returns for the name
	 * and its value in the map (null when the map has no such name).
	 */
	public static String format(String template, Map<String, ?> values, BiFunction<String, Object, String> fn) {
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1);
			// quoteReplacement keeps "$" and "\" in the returned text literal instead of reading
			// them as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(name, values.get(name))));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/** A duration such as "1.234 s" or "12.5 ms". */
	public static String formatNanoseconds(long nanos) {
		// From 1 s up, 1234567890 ns gives "1.235 s"; below that, 12500000 gives "12.500 ms". The
		// default locale may use a comma as the decimal separator.
		if (nanos >= 1_000_000_000L) {
			return String.format("%.3f s", nanos / 1e9);
		}
		return String.format("%.3f ms", nanos / 1e6);
	}

	public static String doubleQuote(String s) {
		return "\"" + s + "\"";
	}

	/** The items as "[a, b]". */
	public static String arrayToString(String... a) {
		return Arrays.toString(a);
	}

	/** The items as "[a, b]". */
	public static String listToString(Collection<?> list) {
		return list.toString();
	}

	/** The comma-separated names, trimmed, without empty ones. */
	public static List<String> split(String names) {
		List<String> list = new ArrayList<>();
		if (names != null) {
			// " a, ,b " gives [a, b], and null gives an empty list.
			for (String name : names.split(",")) {
				if (!name.trim().isEmpty()) {
					list.add(name.trim());
				}
			}
		}
		return list;
	}
}
