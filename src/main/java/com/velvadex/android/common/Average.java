package com.velvadex.android.common;

/**
 * Running mean of every value added since the last reset.
 */
public class Average<T extends Number> {

	private double sum = 0;
	private long count = 0;

	public void addValue(T value) {
		sum += value.doubleValue();
		count++;
	}

	/**
	 * @return the mean, 0 when no value was added.
	 */
	public float getAverage() {
		return (count == 0) ? 0f : (float) (sum / count);
	}

	public void reset() {
		sum = 0;
		count = 0;
	}
}
