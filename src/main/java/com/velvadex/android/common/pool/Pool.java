package com.velvadex.android.common.pool;

/**
 * A store of reusable elements.
 */
public interface Pool<T extends Poolable<T>> {

	/**
	 * Returns a free element, or a new one from the manager when none is free.
	 */
	T acquire();

	/**
	 * Gives the element back for reuse. An element already in the pool is ignored.
	 */
	void release(T element);
}
