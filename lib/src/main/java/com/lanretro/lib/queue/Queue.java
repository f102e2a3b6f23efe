package com.lanretro.lib.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An in-memory queue. It closes when every writer that was added has closed its sink; items put
 * after that are dropped.
 */
public class Queue<T> implements Source<T>, Sink<T> {
	/**
	 * Upper bound on each blocking wait, so a writer blocked on a full queue or a waiting reader
	 * notices the close within about 100 ms.
	 */
	private static final long WAIT_MS = 100;

	private final String name;
	/**
	 * Bounded to 10,000 items; put waits and offer returns false while the queue is full.
	 */
	private final LinkedBlockingQueue<T> items = new LinkedBlockingQueue<>(10_000);
	private final AtomicInteger writers = new AtomicInteger();
	private volatile boolean closed;

	public Queue(String name) {
		this.name = name;
	}

	/** A sink for one more writer; closing it, once or more, counts that writer as done. */
	public Sink<T> writer() {
		// Counted before the sink is handed out, so the queue stays open until this writer's sink
		// closes.
		writers.incrementAndGet();
		return new Sink<T>() {
			// Guarded by the sink's lock, so repeated closes count the writer only once.
			private boolean done;

			@Override
			public void put(T item) throws InterruptedException {
				Queue.this.put(item);
			}

			@Override
			public boolean offer(T item) {
				return Queue.this.offer(item);
			}

			@Override
			public synchronized void close() {
				if (!done) {
					done = true;
					Queue.this.close();
				}
			}
		};
	}

	@Override
	public void put(T item) throws InterruptedException {
		// Retries in 100 ms slices so a put blocked on a full queue ends once the queue closes;
		// the item is then dropped without error.
		while (!closed && !items.offer(item, WAIT_MS, TimeUnit.MILLISECONDS)) {
			// wait for room while the queue is open
		}
	}

	@Override
	public boolean offer(T item) {
		return !closed && items.offer(item);
	}

	/** Counts one writer as done; the queue closes with the last one. */
	@Override
	public void close() {
		// Also closes when no writer was added, or when there are more closes than writers.
		if (writers.decrementAndGet() <= 0) {
			closed = true;
		}
	}

	@Override
	public T poll(long timeout, TimeUnit unit) throws InterruptedException {
		long end = System.nanoTime() + unit.toNanos(timeout);
		while (true) {
			// Waits at most 100 ms per round and never past the deadline; with 250 ms left it
			// waits 100, 100, then 50. The max keeps a passed deadline from giving a negative
			// wait.
			T item = items.poll(Math.min(WAIT_MS, Math.max(0, TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime()))), TimeUnit.MILLISECONDS);
			// Returns null early once the queue is closed and empty, without waiting out the
			// timeout.
			if (item != null || isDrained() || System.nanoTime() >= end) {
				return item;
			}
		}
	}

	@Override
	public T poll() {
		return items.poll();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean isDrained() {
		return closed && items.isEmpty();
	}

	@Override
	public String toString() {
		return name;
	}
}
