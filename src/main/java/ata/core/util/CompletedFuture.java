/*
 * Every method answers at once: cancel always fails, isDone is always true, and both get methods
 * return the stored value without waiting or throwing. The stored value may be null.
 */
package ata.core.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future whose value is already there.
 */
public class CompletedFuture<V> implements Future<V> {
	private final V value;

	public CompletedFuture(V value) {
		this.value = value;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public V get() {
		return value;
	}

	/**
	 * The timeout is ignored, since there is nothing to wait for.
	 */
	@Override
	public V get(long timeout, TimeUnit unit) {
		return value;
	}
}
