package com.velvadex.android.event.type;

/**
 * Base of every event sent through the DataEventBus.
 */
public abstract class AbstractEvent {

	public abstract String getEventName();
}
