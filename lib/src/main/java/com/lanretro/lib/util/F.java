package com.lanretro.lib.util;

/**
 * A function from T to R.
 */
@FunctionalInterface
public interface F<T, R> {
	/**
	 * Declares no checked exception, so lambdas used as F cannot throw IOException.
	 */
	R apply(T t);
}
