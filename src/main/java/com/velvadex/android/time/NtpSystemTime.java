package com.velvadex.android.time;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.ExecutorTask;

/**
 * Class that tracks the drift between UTC system time and NTP service time.
 *
 */
public class NtpSystemTime
{
	private static final String SERVER = "2.android.pool.ntp.org";
	private static final int TIMEOUT = 10000;
	private static final String PREF_NAME = "ntpSystemTime";
	private static final String PREF_LAST_SYSTEM_CLOCK_DIFF = "lastSystemClockDiff";
	
	private static NtpSystemTime instance;
	private MyNtpTrustedTimeTask task;

	private boolean hasNtpTime;
	private long cachedNtpTime;
	private long cachedNtpElapsedRealtime;


	private NtpSystemTime()
	{
		// init with default cache values
		MmfLogger.debug("creating NtpSystemTime using " + SERVER);
		initNtpFallback();
	}
	

	public static synchronized NtpSystemTime getInstance()
	{
		if (instance == null) {
			instance = new NtpSystemTime();
		}

		return instance;
	}


	/**
	 * Sync with NTP server on background thread.
	 */
	public void init()
	{
		// Runs at most one sync at a time, and none after a successful one. task is cleared in
		// onPostExecute, so a failed sync can be retried by calling init again.
		if (!hasNtpTime && (task == null)) {
			task = new MyNtpTrustedTimeTask();
			task.execute();
		}
	}


	/**
	 * Init the cached NTP time using last diff.
	 */
	protected void initNtpFallback()
	{
		// get last diff, or assume system time is equal
		long lastDiff = getPreferences().getLong(PREF_LAST_SYSTEM_CLOCK_DIFF, 0);
		hasNtpTime = false;

		// subtract last diff from system time and use that as the starting time
		cachedNtpTime = System.currentTimeMillis() - lastDiff;
		cachedNtpElapsedRealtime = SystemClock.elapsedRealtime();
	}


	/**
	 * Used to retrieve NTP time on a background thread.
	 */
	protected boolean doNtpRefreshBlocking()
	{
		boolean success = true;

		SntpClient client = new SntpClient();

	    if (client.requestTime(MMFApplication.ntpServer != null ? MMFApplication.ntpServer : SERVER, TIMEOUT)) {
	    	synchronized (this) {
	    		hasNtpTime = true;
	    		cachedNtpTime = client.getNtpTime();
	    		// This reference must use the elapsedRealtime timebase, because currentTimeMillis
	    		// subtracts it from SystemClock.elapsedRealtime().
	    		cachedNtpElapsedRealtime = client.getNtpTimeReference();
	    	}

	    	// save the diff as the last clock diff
	    	long diff = System.currentTimeMillis() - currentTimeMillis();
	    	SharedPreferences.Editor editPrefs = getPreferences().edit();
	    	editPrefs.putLong(PREF_LAST_SYSTEM_CLOCK_DIFF, diff);
	    	editPrefs.commit();
	    } else {
	    	success = false;
	    }
	    
	    return success;
	}


	public synchronized long currentTimeMillis()
	{
		// Advances by elapsed time, so later wall-clock changes have no effect. Example: cached
		// 1,000,000 at elapsed 5,000, read at elapsed 8,000, gives 1,003,000.
		return cachedNtpTime + (SystemClock.elapsedRealtime() - cachedNtpElapsedRealtime);	     
	}
	

	public synchronized boolean hasNtpTime()
	{
		return hasNtpTime;
	}


	private SharedPreferences getPreferences()
	{
		return MMFApplication.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}


	private class MyNtpTrustedTimeTask extends ExecutorTask<Void, Void, Void>
	{
		protected Void onExecute(Void... v)
		{
			try {
				boolean success = instance.doNtpRefreshBlocking();
				long diff = System.currentTimeMillis() - instance.currentTimeMillis();
				MmfLogger.debug("NtpSystemTime success=" + success + " difference=" + diff);
			} catch (Exception ex) {
				MmfLogger.error("NtpSystemTime failed.", ex);
			}

			return null;
		}


		protected void onPostExecute(Void v)
		{
			task = null;
		}
	}

}
