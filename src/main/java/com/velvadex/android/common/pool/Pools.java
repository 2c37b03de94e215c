/*
 * Creates pools that keep released elements on a singly linked free list whose next links are
 * stored in the elements themselves. A pool can also be wrapped so that its calls run one at a
 * time.
 */
package com.velvadex.android.common.pool;

/**
 * Factory of the pools.
 */
public final class Pools {

	private Pools() {
	}

	/**
	 * A pool without a size limit, not thread safe.
	 */
	public static <T extends Poolable<T>> Pool<T> simplePool(PoolableManager<T> manager) {
		return new SimplePool<T>(manager);
	}

	/**
	 * Wraps the pool so that acquire and release are synchronized on one lock.
	 */
	public static <T extends Poolable<T>> Pool<T> synchronizedPool(Pool<T> pool) {
		return new SynchronizedPool<T>(pool);
	}

	private static class SimplePool<T extends Poolable<T>> implements Pool<T> {
		private final PoolableManager<T> manager;
		private T root;

		SimplePool(PoolableManager<T> manager) {
			this.manager = manager;
		}

		public T acquire() {
			T element;
			if (root != null) {
				element = root;
				// Takes the head off the list: its next link becomes the new head and is cleared,
				// so the element handed out holds no link into the pool.
				root = element.getNextPoolable();
				element.setNextPoolable(null);
				element.setPooled(false);
			} else {
				element = manager.newInstance();
			}
			manager.onAcquired(element);
			return element;
		}

		public void release(T element) {
			// The pooled flag stops a second release from linking an element to itself, which
			// would leave a cycle in the free list.
			if (!element.isPooled()) {
				element.setNextPoolable(root);
				element.setPooled(true);
				root = element;
				manager.onReleased(element);
			}
		}
	}

	private static class SynchronizedPool<T extends Poolable<T>> implements Pool<T> {
		private final Pool<T> pool;

		SynchronizedPool(Pool<T> pool) {
			this.pool = pool;
		}

		public synchronized T acquire() {
			return pool.acquire();
		}

		public synchronized void release(T element) {
			pool.release(element);
		}
	}
}
