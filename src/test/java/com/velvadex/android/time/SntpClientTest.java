package com.velvadex.android.time;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clock sync's error path; its success runs from the Dashboard's start in AppStart. */
@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

	@Test
	public void requestTimeFailsWithoutServer() {
		assertFalse(new SntpClient().requestTime("127.0.0.1", 500));
	}
}
