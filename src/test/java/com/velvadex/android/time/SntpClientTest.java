package com.velvadex.android.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.velvadex.android.server.NtpResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

	@Test
	public void requestTimeGetsTheServersClock() throws Exception {
		NtpResponder responder = NtpResponder.start();
		try {
			SntpClient client = new SntpClient();
			long before = System.currentTimeMillis();
			assertTrue(client.requestTime("127.0.0.1", 5000));
			long after = System.currentTimeMillis();
			// the responder answers with this machine's clock
			assertTrue(client.getNtpTime() >= before - 50 && client.getNtpTime() <= after + 50);
			assertEquals(SystemClock.elapsedRealtime(), client.getNtpTimeReference());
		} finally {
			responder.stop();
		}
	}

	@Test
	public void requestTimeFailsWithoutServer() {
		assertFalse(new SntpClient().requestTime("127.0.0.1", 500));
	}
}
