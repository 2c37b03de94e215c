/*
 * Checks the unit conversions and time formatting in Utils, DateTime's parsing of server text and
 * its Java serialization, the stored tire-size choice, and the Device rules that depend on the
 * build model and the network country.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Unit conversions, DateTime, tire sizes and device rules. */
@RunWith(RobolectricTestRunner.class)
public class UnitsAndTimeTest {

	@Test
	public void conversions() {
		// One mile is 1609.344 m.
		assertEquals(1609.344, Utils.milesToMeters(1.0), 1e-3);
		// 12 km/h is 12000 m per 3600 s, 3.333 m/s, which is 0.3 s per metre.
		assertEquals(0.3, Utils.kilometersPerHourToSecondsPerMeter(12), 1e-12);
		// Each pace and speed conversion is checked by a round trip through its inverse.
		assertEquals(8.5, Utils.secondsPerMeterToMinutesPerMile(Utils.minPerMileToSecondsPerMeter(8.5)), 1e-9);
		assertEquals(10.0, Utils.secondsPerMeterToMilesPerHour(Utils.milesPerHourToSecondsPerMeter(10)), 1e-9);
		// 3725 s is 1 h, 2 min and 5 s.
		assertEquals("01:02:05", Utils.secs2hhmmss(3725));
		// 90000 s is 25 h; the hours do not wrap at 24.
		assertEquals("25:00:00", Utils.secs2hhmmss(90000));
		// 75.25 minutes is 75 minutes and 15 seconds; the minutes do not carry into hours.
		assertEquals("75:15", Utils.mins2mmss(75.25f));
		// 1 h, 2 min and 3 s is 3723 s, or 3723000 ms.
		assertEquals(3723000, Utils.convertToMilliseconds("1", "2", "3"));
	}

	@Test
	public void dateTimeParsesServerTextAndSurvivesSerialization() throws Exception {
		DateTime dt = new DateTime();
		dt.setDateTimeTimeZone("2012-03-05 10:30-05:00");
		assertEquals(2012, dt.getYear());
		// the -05:00 offset is backed out
		assertEquals(15, dt.getHour());
		assertEquals(30, dt.getMinute());
		assertEquals("2012-03-05", dt.getServerDate());

		// A Java serialization round trip must keep the same instant in milliseconds.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(dt);
		DateTime copy = (DateTime) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(dt.getTimeInMillis(), copy.getTimeInMillis());
	}

	@Test
	public void tireSizeDefaultsTo700x23AndIgnoresBadChoices() {
		// With nothing saved, the selection is the 700x23C tire, whose size is 2.096.
		assertEquals(TireSize.TireSizeEnum.tireSize_700x23C.ordinal(), TireSize.getSelectedTire());
		assertEquals(2.096f, TireSize.getSelectedTireSize(), 1e-6);
		TireSize.saveTireSize(TireSize.TireSizeEnum.tireSize_26x2_10.ordinal());
		// An index of -1 and one past the end of the list are both ignored, so the earlier 26x2.10
		// choice and its size 2.068 stay selected.
		TireSize.saveTireSize(-1);
		TireSize.saveTireSize(TireSize.getTireSizes().length);
		assertEquals(2.068f, TireSize.getSelectedTireSize(), 1e-6);
	}

	@Test
	public void deviceRules() {
		// The build model alone decides shouldUseWifi: one model string gives true and another
		// gives false.
		ShadowBuild.setModel("Galaxy Nexus");
		assertTrue(Device.shouldUseWifi());
		ShadowBuild.setModel("Pixel");
		assertFalse(Device.shouldUseWifi());

		TelephonyManager tm = (TelephonyManager) MMFApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty network country code counts as being in the US, while de does not.
		shadowOf(tm).setNetworkCountryIso("");
		assertTrue(Device.inTheUS());
		shadowOf(tm).setNetworkCountryIso("de");
		assertFalse(Device.inTheUS());
	}
}
