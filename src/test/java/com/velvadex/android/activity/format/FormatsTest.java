/*
 * Checks the text produced by DistanceFormat, PaceSpeedFormat, DurationFormat and
 * DateDurationDistanceFormat. The unit setting is switched as the assertions need, and the
 * expected unit suffixes come from the app's string resources. Inputs are meters, seconds and
 * seconds per meter.
 */
package com.velvadex.android.activity.format;

import static org.junit.Assert.assertEquals;

import com.velvadex.android.R;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.storage.UserInfo;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Distance, duration and pace/speed formats in the user's units. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

	private final PaceSpeedFormat paceSpeed = new PaceSpeedFormat();

	@Before
	public void setUp() {
		// The US locale fixes the grouping comma and the decimal point that the expected strings
		// use.
		Locale.setDefault(Locale.US);
	}

	private String string(int id) {
		return MMFApplication.res.getString(id);
	}

	@Test
	public void distanceInKilometersOrMiles() {
		UserInfo.setMeasurementUnits("metric");
		// 1234567 m is 1234.567 km, shown to two decimals.
		assertEquals("1,234.57" + string(R.string.km), new DistanceFormat().format(1234567));
		UserInfo.setMeasurementUnits("english");
		assertEquals("1.00" + string(R.string.mile), new DistanceFormat().format(1609.344));
	}

	@Test
	public void paceForRunsSpeedForRides() {
		UserInfo.setMeasurementUnits("metric");
		// 0.3 s/m × 1000 = 300 s, so the pace is 05:00 per km; the extra true argument drops the
		// leading zero of the minutes.
		assertEquals("05:00" + string(R.string.workoutPaceKm), paceSpeed.format(0.3, null));
		assertEquals("5:00" + string(R.string.workoutPaceKm), paceSpeed.format(0.3, null, true));
		// 10 km in 5399 s: the seconds round up into the next minute
		assertEquals("09:00" + string(R.string.workoutPaceKm), paceSpeed.format(5399 / 10000.0, null));
		// With the looked-up activity the value shows as speed: 1 / 0.3 = 3.33 m/s, and × 3.6 that
		// is 12.0 km/h.
		assertEquals("12.0" + string(R.string.kmPerHour),
				paceSpeed.format(0.3, new WorkoutManager(MMFApplication.context).getWorkoutActivityBlocking(11)));

		UserInfo.setMeasurementUnits("english");
		// 510 s per mile, passed in as seconds per meter, reads 08:30.
		assertEquals("08:30" + string(R.string.workoutPaceMi), paceSpeed.format(510 / 1609.344, null));
		// 360 s per mile is 3600 / 360 = 10 mph.
		assertEquals("10.0" + string(R.string.milePerHour), paceSpeed.formatSpeed(360 / 1609.344));

		// no pace yet, or a value outside the shown range
		assertEquals(string(R.string.dashes), paceSpeed.format(0, null));
		assertEquals(string(R.string.dashes), new PaceSpeedFormat(1, 60).getPace(5, false));
	}

	@Test
	public void durationsAndWorkoutRowText() {
		DurationFormat duration = new DurationFormat();
		assertEquals("01:02:05", duration.format(3725));
		// 90000 s is 25 hours, yet it is shown as 01:00:00, so the hours wrap past 24.
		assertEquals("01:00:00", duration.format(90000));
		assertEquals("2:05", duration.formatShort(125));

		UserInfo.setMeasurementUnits("metric");
		DateTime date = new DateTime();
		// The row text joins date, duration and distance with commas, and 1500 m shows as 1.50 km.
		assertEquals(date.getLocaleDisplayDate(MMFApplication.context) + ", 01:02:05, 1.50" + string(R.string.km),
				new DateDurationDistanceFormat().format(date, 3725, 1500));
	}
}
