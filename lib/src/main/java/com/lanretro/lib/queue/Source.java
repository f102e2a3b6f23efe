package com.lanretro.lib.queue;

import java.util.concurrent.TimeUnit;

/**
 * Where a module takes its items from.
 */
public interface Source<T> {

	/** The next item, waiting up to the timeout; null on timeout or once drained. */
	T poll(long timeout, TimeUnit unit) throws InterruptedException;

	/** The next item, or null when there is none now. */
	T poll();

	/** True once the source is closed and every item was taken. */
	boolean isDrained();
}
