package com.velvadex.android.common.pool;

/**
 * An element that a {@link Pool} can keep; the pool links free elements through these members.
 */
public interface Poolable<T> {

	void setNextPoolable(T element);

	T getNextPoolable();

	boolean isPooled();

	void setPooled(boolean isPooled);
}
