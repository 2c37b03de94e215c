/*
 * Logs a warning and a handled error, then polls the newest log file until the error line appears.
 * It also checks that the error reached the crash-report log tag.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MmfLoggerTest {

	@Test
	public void logLinesReachTheLogFileAndErrorsTheCrashReports() throws Exception {
		MmfLogger.warn("a line for the log file");
		MmfLogger.reportError("a handled failure", new IllegalStateException("broken"));

		// The file path is read again on each round because it can be null before the logger has
		// created a file.
		String path = null;
		String content = "";
		for (int i = 0; i < 250 && !content.contains("a handled failure"); i++) {
			Thread.sleep(20);
			path = MmfLogger.getLatestLogFilePath();
			content = (path == null) ? "" : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		// The file content is the assertion message, so a failure shows what was written.
		assertTrue(content, content.contains("a line for the log file"));
		assertTrue(content, content.contains("a handled failure"));
		// reportError also writes to the crash-report log tag, which Robolectric's ShadowLog
		// records.
		assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
	}
}
