package com.velvadex.android.common;

/**
 * Mean of the last size values added (a ring buffer). It counts as full once size values have
 * arrived since the last reset; before that the mean covers the values added so far.
 */
public class MovingAverage<T extends Number> {

	private float[] values;
	private int count = 0;
	private int next = 0;

	public MovingAverage(int size) {
		values = new float[size];
	}

	public void addValue(T value) {
		values[next] = value.floatValue();
		next = (next + 1) % values.length;
		if (count < values.length) {
			count++;
		}
	}

	public boolean isFull() {
		return count == values.length;
	}

	/**
	 * @return the mean of the kept values, 0 when none was added.
	 */
	public float getAverage() {
		if (count == 0) {
			return 0f;
		}
		float sum = 0f;
		for (int i = 0; i < count; i++) {
			sum += values[i];
		}
		return sum / count;
	}

	public void reset() {
		count = 0;
		next = 0;
	}
}
