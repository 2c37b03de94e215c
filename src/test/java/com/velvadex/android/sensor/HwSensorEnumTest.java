/*
 * Checks how sensor constants map from numeric ids, which radio masks each one supports, and
 * whether a sensor can supply a set of data types under an ALL or ANY relation.
 */
package com.velvadex.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvadex.android.activity.datacell.DataCell;

import org.junit.Test;

/** Sensor ids, radio support and which data a sensor can update. */
public class HwSensorEnumTest {

	@Test
	public void idsRadiosAndDataUpdates() {
		// An id maps back to its constant, while SENSOR_NONE maps to no constant at all.
		assertEquals(HwSensorEnum.BIKE_SPEED_CADENCE, HwSensorEnum.getHwSensorEnum(HwSensorEnum.SENSOR_BIKE_SPEED_AND_CADENCE));
		assertNull(HwSensorEnum.getHwSensorEnum(HwSensorEnum.SENSOR_NONE));

		assertTrue(HwSensorEnum.HEART_RATE.isSensorSupported(HwSensorEnum.BTLE_MASK));
		assertFalse(HwSensorEnum.STRIDE.isSensorSupported(HwSensorEnum.BTLE_MASK | HwSensorEnum.CORE_MASK));

		HwSensorType[] distanceAndCadence = { HwSensorType.DISTANCE, HwSensorType.BIKE_CADENCE };
		// ALL needs every listed type: the speed-and-cadence sensor covers both, but the
		// speed-only sensor lacks cadence, and under ANY its distance alone is enough.
		assertTrue(HwSensorEnum.BIKE_SPEED_CADENCE.canSupportUpdates(DataCell.SensorRelation.ALL, distanceAndCadence));
		assertFalse(HwSensorEnum.BIKE_SPEED.canSupportUpdates(DataCell.SensorRelation.ALL, distanceAndCadence));
		assertTrue(HwSensorEnum.BIKE_SPEED.canSupportUpdates(DataCell.SensorRelation.ANY, distanceAndCadence));
		assertFalse(HwSensorEnum.HEART_RATE.canSupportUpdates(DataCell.SensorRelation.ANY, distanceAndCadence));
	}
}
