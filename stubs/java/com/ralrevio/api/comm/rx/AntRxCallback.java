// Stand-in for the ANT+ sensor library's receiver of raw ANT messages.
package com.ralrevio.api.comm.rx;

public interface AntRxCallback {
	void onAntRx(byte[] message);
}
