package com.lanretro.lib.queue;

/**
 * Where a module puts its items.
 */
public interface Sink<T> extends AutoCloseable {

	/** Puts the item, waiting while the sink is full. */
	void put(T item) throws InterruptedException;

	/** Puts the item when that can be done at once; false otherwise. */
	boolean offer(T item);

	/** Tells the sink that this writer is done. */
	@Override
	void close();

	/** A sink that drops every item. */
	static <T> Sink<T> nullSink() {
		// Offer reports success although the item is dropped, so writers never see this sink as
		// full.
		return new Sink<T>() {
			@Override
			public void put(T item) {
			}

			@Override
			public boolean offer(T item) {
				return true;
			}

			@Override
			public void close() {
			}
		};
	}
}
