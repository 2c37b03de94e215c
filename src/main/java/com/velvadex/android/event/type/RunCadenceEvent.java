/*
 * Carries no data; DataEventBus delivers it only to handlers registered for exactly this class.
 */
package com.velvadex.android.event.type;

public class RunCadenceEvent extends AbstractEvent{

	@Override
	public String getEventName() {
		return "RunCadenceEvent";
	}

}
