/*
 * Wraps a Callable in a FutureTask that sorts in the reverse of the callable's own ordering, so
 * the task whose callable compares greatest sorts first.
 */
package com.alronex.imgcache.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ComparableFutureTask<E> extends FutureTask<E> implements Comparable<ComparableFutureTask<E>> {
	
	public Comparable<Object> getComparable() {
		return comparable;
	}

	// Stores the true comparator
	private Comparable<Object> comparable;

	public ComparableFutureTask(Callable<E> callable) {
		super(callable);
		if (callable instanceof Comparable)
			comparable = (Comparable<Object>) callable;
	}

	// Returns the opposite value of the wrapped comparable
	@Override
	public int compareTo(ComparableFutureTask<E> another) {
		// Yields 0 when this task's callable is not Comparable or another is null; otherwise the
		// sign is flipped.
		return (comparable != null && another != null) ? -comparable.compareTo(another.getComparable()) : 0;
	}
}
