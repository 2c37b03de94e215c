package com.velvadex.android.event;

import com.velvadex.android.event.type.AbstractEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events to the handlers registered for their exact class. Delivery is synchronous, on
 * the thread that dispatches, in registration order.
 */
public class DataEventBus {

	public interface DataEventHandler<T extends AbstractEvent> {
		Class<T> getEventType();

		void handleEvent(T event);
	}

	private static DataEventBus instance;

	private final Map<Class<?>, List<DataEventHandler<?>>> handlers = new HashMap<Class<?>, List<DataEventHandler<?>>>();

	public static synchronized DataEventBus getInstance() {
		if (instance == null) {
			instance = new DataEventBus();
		}
		return instance;
	}

	/**
	 * Registering a handler that is already registered does nothing.
	 */
	public synchronized <T extends AbstractEvent> void register(DataEventHandler<T> handler) {
		List<DataEventHandler<?>> list = handlers.get(handler.getEventType());
		if (list == null) {
			list = new ArrayList<DataEventHandler<?>>();
			handlers.put(handler.getEventType(), list);
		}
		if (!list.contains(handler)) {
			list.add(handler);
		}
	}

	/**
	 * Null or a handler that is not registered is ignored.
	 */
	public synchronized void remove(DataEventHandler<?> handler) {
		if (handler != null) {
			List<DataEventHandler<?>> list = handlers.get(handler.getEventType());
			if (list != null) {
				list.remove(handler);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void dispatch(AbstractEvent event) {
		List<DataEventHandler<?>> receivers;
		synchronized (this) {
			List<DataEventHandler<?>> list = handlers.get(event.getClass());
			if (list == null) {
				return;
			}
			// a copy, so that handlers may register or remove while the event is delivered
			receivers = new ArrayList<DataEventHandler<?>>(list);
		}
		for (DataEventHandler<?> handler : receivers) {
			((DataEventHandler<AbstractEvent>) handler).handleEvent(event);
		}
	}
}
