// Stand-in for the ANT Radio Service client (com.dsi.ant.AntInterface), the phone's ANT radio as a
// system service that no registry serves. The service is installed and connected at once; it
// answers enable, claim and reset with the broadcasts the real service sends
// (com.dsi.ant.intent.action.*), asynchronously on the main looper.
// Device input for runs and tests: radioOff(), the user switching the ANT radio off.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;

import com.dsi.ant.exception.AntInterfaceException;

public class AntInterface {

	public interface ServiceListener {
		void onServiceConnected();

		void onServiceDisconnected();
	}

	private static final String ACTION = "com.dsi.ant.intent.action.";

	private static AntInterface instance = null;

	private final Context context;
	private boolean enabled = false;
	private boolean claimed = false;

	private AntInterface(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * @return the service's client, or null when the service is not installed
	 */
	public static AntInterface getInstance(Context context, ServiceListener listener) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AntInterface(context);
		}
		return instance;
	}

	public static void radioOff() {
		if (instance != null && instance.enabled) {
			instance.enabled = false;
			instance.broadcast("ANT_DISABLED");
		}
	}

	private void broadcast(String action) {
		context.sendBroadcast(new Intent(ACTION + action)
				.putExtra("com.dsi.ant.intent.ANT_INTERFACE_CLAIMED_PID", android.os.Process.myPid()));
	}

	public boolean isServiceConnected() {
		return true;
	}

	public boolean isEnabled() throws AntInterfaceException {
		return enabled;
	}

	public void enable() throws AntInterfaceException {
		enabled = true;
		broadcast("ANT_ENABLED");
	}

	public boolean claimInterface() throws AntInterfaceException {
		claimed = true;
		broadcast("ANT_INTERFACE_CLAIMED_ACTION");
		return true;
	}

	public boolean hasClaimedInterface() throws AntInterfaceException {
		return claimed;
	}

	public void requestForceClaimInterface(String appName) throws AntInterfaceException {
		claimInterface();
	}

	public void stopRequestForceClaimInterface() throws AntInterfaceException {
	}

	public void releaseInterface() throws AntInterfaceException {
		claimed = false;
	}

	public void ANTResetSystem() throws AntInterfaceException {
		broadcast("ANT_RESET");
	}

	public void destroy() {
		instance = null;
	}
}
