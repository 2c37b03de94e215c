/*
 * Sends each hardware-connector callback on to every registered Callback, using a single shared
 * instance. It also records the time of the latest hwConnHasData so that getLastDataTimeStamp can
 * report it. Listeners are kept in a HashSet, so a callback added twice still gets each event
 * once, and the delivery order is not fixed.
 */
package com.velvadex.android.sensor.ant;

import com.velvadex.android.time.NtpSystemTime;
import com.ralrevio.api.WFHardwareConnector;
import com.ralrevio.api.WFHardwareConnector.Callback;
import com.ralrevio.api.WFHardwareConnectorTypes.WFAntError;
import com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState;
import com.ralrevio.api.comm.WFSensorConnection;

import java.util.HashSet;

public class AntSensorHardwareListener implements Callback
{
	private HashSet<Callback> listeners = new HashSet<WFHardwareConnector.Callback>();
	
	/**
	 * Stays 0 until the first data event; after that it holds NtpSystemTime's clock reading.
	 */
	private long lastDataTimestamp = 0;
	
	private AntSensorHardwareListener()
	{

	}
	
	/**
	 * INSTANCE is created when this holder class is first loaded, which happens on the first
	 * getInstance call.
	 */
	private static class SingletonHolder
	{
		public static final AntSensorHardwareListener INSTANCE = new AntSensorHardwareListener();
	}
	
	public static AntSensorHardwareListener getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Static helpers work on the single shared instance, so callers never need a reference to it.
	 */
	public static void addListener(Callback toAdd)
	{
		getInstance().listeners.add(toAdd);
	}
	
	public static void removeListener(Callback toRemove)
	{
		getInstance().listeners.remove(toRemove);
	}
	
	public static long getLastDataTimeStamp()
	{
		return getInstance().lastDataTimestamp;
	}
	
	@Override
	public void hwConnAntError(WFAntError error) 
	{
		for (Callback call : listeners)
		{
			call.hwConnAntError(error);
		}
	}

	@Override
	public void hwConnConnectedSensor(WFSensorConnection conn) 
	{
		for (Callback call : listeners)
		{
			call.hwConnConnectedSensor(conn);
		}
	}

	@Override
	public void hwConnConnectionRestored() 
	{
		for (Callback call : listeners)
		{
			call.hwConnConnectionRestored();
		}
	}

	@Override
	public void hwConnDisconnectedSensor(WFSensorConnection conn) 
	{
		for (Callback call : listeners)
		{
			call.hwConnDisconnectedSensor(conn);
		}
	}

	@Override
	public void hwConnHasData() 
	{
		// The time is recorded before listeners are called, so a listener that calls
		// getLastDataTimeStamp inside hwConnHasData sees this event's time.
		lastDataTimestamp = NtpSystemTime.getInstance().currentTimeMillis();
		for (Callback call : listeners)
		{
			call.hwConnHasData();
		}
	}

	@Override
	public void hwConnStateChanged(WFHardwareState state) 
	{
		for (Callback call : listeners)
		{
			call.hwConnStateChanged(state);
		}	
	}
}
