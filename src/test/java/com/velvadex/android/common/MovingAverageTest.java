/*
 * Plain JUnit tests, with no Android runtime, of the windowed MovingAverage and the unbounded
 * Average.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingAverageTest {

	@Test
	public void movingAverageKeepsTheLastValuesAndFillsAfterSize() {
		// A window of three values.
		MovingAverage<Float> avg = new MovingAverage<Float>(3);
		// An empty average reads as 0 instead of dividing by zero.
		assertEquals(0f, avg.getAverage(), 0f);
		avg.addValue(1f);
		avg.addValue(2f);
		assertFalse(avg.isFull());
		avg.addValue(3f);
		assertTrue(avg.isFull());
		// (1 + 2 + 3) / 3 = 2.
		assertEquals(2f, avg.getAverage(), 1e-6f);
		// the oldest value (1) drops out
		avg.addValue(10f);
		// (2 + 3 + 10) / 3 = 5.
		assertEquals(5f, avg.getAverage(), 1e-6f);
		avg.reset();
		assertFalse(avg.isFull());
		avg.addValue(4f);
		// reset() drops every old value, so the average is the single new value, 4.
		assertEquals(4f, avg.getAverage(), 1e-6f);
	}

	@Test
	public void averageIsTheMeanOfAllValuesSinceReset() {
		Average<Float> avg = new Average<Float>();
		assertEquals(0f, avg.getAverage(), 0f);
		avg.addValue(100f);
		avg.addValue(0f);
		avg.addValue(50f);
		// (100 + 0 + 50) / 3 = 50; unlike MovingAverage, Average keeps every value since the last
		// reset.
		assertEquals(50f, avg.getAverage(), 1e-6f);
		avg.reset();
		assertEquals(0f, avg.getAverage(), 0f);
	}
}
