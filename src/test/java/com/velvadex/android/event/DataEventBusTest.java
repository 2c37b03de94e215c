/*
 * Tests the singleton DataEventBus. Dispatch reaches only handlers whose getEventType matches the
 * event's class, a handler registered twice still gets one delivery, and a removed handler gets
 * nothing more. RecordTimer is then shown sending time pulses over main-looper time and pause and
 * resume events. Each Recorder registers itself when built and is listed, so tearDown can remove
 * every one from the shared bus before the next test.
 */
package com.velvadex.android.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.event.type.AbstractEvent;
import com.velvadex.android.event.type.RecordPausedEvent;
import com.velvadex.android.event.type.RecordResumedEvent;
import com.velvadex.android.event.type.TimeEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataEventBusTest {

	/**
	 * The same bus instance is shared across tests, which is why every handler added here is
	 * removed in tearDown.
	 */
	private final DataEventBus bus = DataEventBus.getInstance();
	private final List<Recorder<?>> recorders = new ArrayList<Recorder<?>>();

	private class Recorder<T extends AbstractEvent> implements DataEventBus.DataEventHandler<T> {
		private final Class<T> type;
		int count;

		/**
		 * Registers on construction and joins the recorders list so that tearDown can remove it.
		 */
		Recorder(Class<T> type) {
			this.type = type;
			recorders.add(this);
			bus.register(this);
		}

		public Class<T> getEventType() {
			return type;
		}

		public void handleEvent(T event) {
			count++;
		}
	}

	@After
	public void tearDown() {
		for (Recorder<?> recorder : recorders) {
			bus.remove(recorder);
		}
	}

	@Test
	public void deliversOnlyToHandlersOfTheEventsClassOnceEach() {
		Recorder<TimeEvent> time = new Recorder<TimeEvent>(TimeEvent.class);
		Recorder<RecordPausedEvent> paused = new Recorder<RecordPausedEvent>(RecordPausedEvent.class);
		// A second registration of the same handler; the count of 1 after one dispatch shows it is
		// not delivered twice.
		bus.register(time);

		bus.dispatch(new TimeEvent());
		assertEquals(1, time.count);
		assertEquals(0, paused.count);

		// Removing null must not throw, and removing time stops further deliveries, so the count
		// stays 1.
		bus.remove(null);
		bus.remove(time);
		bus.dispatch(new TimeEvent());
		assertEquals(1, time.count);
	}

	@Test
	public void recordTimerPostsPulsesPauseAndResume() {
		Recorder<TimeEvent> time = new Recorder<TimeEvent>(TimeEvent.class);
		Recorder<RecordPausedEvent> paused = new Recorder<RecordPausedEvent>(RecordPausedEvent.class);
		Recorder<RecordResumedEvent> resumed = new Recorder<RecordResumedEvent>(RecordResumedEvent.class);
		RecordTimer timer = RecordTimer.getInstance();
		try {
			// The route is started with null; the timer's pulses then run on main-looper time
			// advanced by idleFor.
			timer.onStartRoute(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// After three seconds of idling the count is 4, one more than the seconds elapsed.
			assertEquals(4, time.count);

			timer.onPauseRoute();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(1, paused.count);
			// One pause event, and the time count stays at 4 through three paused seconds.
			assertEquals(4, time.count);

			timer.onResumeRoute();
			// Checked without idling, so the resume event is dispatched during onResumeRoute
			// itself.
			assertEquals(1, resumed.count);
		} finally {
			// Stops the singleton timer even after a failed assertion, so its pulses do not run
			// into later tests.
			timer.onStopRoute();
		}
	}
}
