/*
 * Null-tolerant emptiness test and a varargs list builder.
 */
package com.lanretro.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class Lists {

	private Lists() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	@SafeVarargs
	public static <T> List<T> of(T... items) {
		// Copying out of the fixed-size Arrays.asList view lets callers add and remove items.
		return new ArrayList<>(Arrays.asList(items));
	}
}
