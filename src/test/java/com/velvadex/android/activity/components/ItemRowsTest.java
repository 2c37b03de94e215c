/*
 * Exercises the row components without a real screen. Rows built in code go into MmfListAdapter or
 * MmfItemWidget, and the tests read the inflated views by id and tap them. Every listener appends
 * what it receives to the shared clicked list. Each test compares that list with the exact calls
 * it expects, so an extra or a missing callback fails. The last test checks AwardImageResolver's
 * name lookup and its sort order.
 */
package com.velvadex.android.activity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvadex.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The list adapter and item rows, and the award icons. */
@RunWith(RobolectricTestRunner.class)
public class ItemRowsTest {

	private Activity activity;
	/**
	 * Filled by the listeners in call order; JUnit makes a new test instance per test, so results
	 * do not leak between tests.
	 */
	private final List<Object> clicked = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds a button row titled "Title" that hands the string "data" to a recording listener. The
	 * extra argument is the secondary text, and null hides it, as the widget test shows.
	 */
	private MmfItemButton<String> button(String extra) {
		return new MmfItemButton<String>(activity, "Title", extra, true, "data", new MmfItemButton.OnClickListener<String>() {
			public boolean onClick(View v, String data) {
				return clicked.add(data);
			}
		});
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void adapterListsGroupChildrenAfterTheGroupAndClicksReachTheRow() {
		ListView list = new ListView(activity);
		MmfItemSettingsGroup group = new MmfItemSettingsGroup(activity, R.string.sharing);
		MmfItemButton<String> row = button("Extra");
		group.addItem(row);
		MmfItemText note = new MmfItemText(activity, "Nothing here");
		// The items are the group (its header plus one child) and the note, so the adapter exposes
		// three rows with the child placed right after its header.
		MmfListAdapter adapter = new MmfListAdapter(activity, list, 3, Arrays.asList(group, note));

		assertEquals(3, adapter.getCount());
		assertSame(row, adapter.getItem(1));
		// Only the button row can be tapped; the group header and the plain text row are disabled.
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		assertFalse(adapter.isEnabled(2));
		// Header and button rows report separate view types, so ListView will not recycle a view
		// of one kind for the other.
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));

		assertEquals(activity.getString(R.string.sharing), text(adapter.getView(0, null, list), R.id.tvMmfItem));
		View rowView = adapter.getView(1, null, list);
		assertEquals("Title", text(rowView, R.id.tvMmfItem));
		assertEquals("Extra", text(rowView, R.id.tvMmfItemButtonExtra));
		assertEquals(View.VISIBLE, rowView.findViewById(R.id.ivMmfItemButton).getVisibility());
		assertEquals("Nothing here", text(adapter.getView(2, null, list), R.id.tvMmfItem));

		// A click routed through the adapter reaches the row's own listener along with the row's
		// data.
		adapter.onItemClick(list, rowView, 1, adapter.getItemId(1));
		assertEquals(Collections.<Object>singletonList("data"), clicked);
	}

	@Test
	public void widgetShowsRowChangesAndForwardsTaps() {
		MmfItemWidget widget = new MmfItemWidget(activity);
		MmfItemButton<String> row = button(null);
		widget.wrap(row);
		// A null extra hides the extra text view rather than showing it empty.
		assertEquals(View.GONE, widget.findViewById(R.id.tvMmfItemButtonExtra).getVisibility());

		// The widget reflects later changes to the wrapped row without needing another wrap call.
		row.setExtraText("River loop");
		assertEquals("River loop", text(widget, R.id.tvMmfItemButtonExtra));
		row.setExtraText(null);
		assertEquals("Title", text(widget, R.id.tvMmfItem));
		assertEquals(View.GONE, widget.findViewById(R.id.tvMmfItemButtonExtra).getVisibility());

		widget.performClick();
		assertEquals(Collections.<Object>singletonList("data"), clicked);
	}

	@Test
	public void longPressOnARowIsNotAlsoATap() {
		MmfItemWidget widget = new MmfItemWidget(activity);
		widget.wrap(new MmfItemButton<String>(activity, "Title", null, true, "data", new MmfItemButton.OnClickListener<String>() {
			public boolean onClick(View v, String data) {
				return clicked.add("tap");
			}
		}, new MmfItemButton.OnLongClickListener<String>() {
			public boolean onLongClick(View v, String data) {
				return clicked.add("long press");
			}
		}));
		activity.setContentView(widget);
		// The test presses, then lets the main looper's clock pass the long-press timeout plus 100
		// ms so the long-press callback fires before the release.
		widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Running the queue after the release would deliver a tap if one had been posted, so the
		// list must still hold only the long press.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.<Object>singletonList("long press"), clicked);
	}

	@Test
	public void rowSetPastTheEndIsDrawnAfterBlankRows() {
		ListView list = new ListView(activity);
		MmfListAdapter adapter = new MmfListAdapter(activity, list, 2);
		// Slot 1 is set while the adapter is empty, so slot 0 stays blank but is still drawn as a
		// row.
		adapter.setItem(1, button("Extra"), true);
		adapter.notifyDataSetChanged();
		activity.setContentView(list);
		// Idling lets the list lay itself out, so its child views exist.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		assertEquals("Title", text(list.getChildAt(1), R.id.tvMmfItem));
	}

	@Test
	public void tapBelowAHeaderReachesTheTappedRow() {
		ListView list = new ListView(activity);
		MmfListAdapter adapter = new MmfListAdapter(activity, list, 1, true);
		View header = new View(activity);
		list.addHeaderView(header);
		adapter.addItem(button("Extra"));
		adapter.notifyDataSetChanged();
		// Position 0 is the header, and tapping it must not reach any row.
		list.performItemClick(header, 0, 0);
		assertEquals(Collections.emptyList(), clicked);
		// With a header added, list position 1 is adapter item 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals(Collections.<Object>singletonList("data"), clicked);
	}

	@Test
	public void toggleRowFlipsAndTellsItsListener() {
		MmfItemWidget widget = new MmfItemWidget(activity);
		MmfItemToggleButton toggle = new MmfItemToggleButton(activity, "Facebook", false, new MmfItemToggleButton.OnToggleListener() {
			public void onToggle(View v, boolean status) {
				clicked.add(status);
			}
		});
		widget.wrap(toggle);
		// The toggle starts off, and one tap turns on both the model and the on-screen
		// ToggleButton and passes the new state to the listener.
		widget.performClick();
		assertTrue(toggle.isChecked());
		assertTrue(((ToggleButton) widget.findViewById(R.id.btnMmfToggle)).isChecked());
		assertEquals(Collections.<Object>singletonList(true), clicked);
	}

	@Test
	public void awardsResolveByPrefixAndSortInBadgeOrder() {
		AwardImageResolver resolver = new AwardImageResolver();
		// Matching is by prefix and ignores case, so KOM3 and sprintq2 still resolve despite their
		// numeric suffixes. A name with no known prefix gives 0.
		assertEquals(R.drawable.award_kom, resolver.getAwardResourceId("KOM3"));
		assertEquals(R.drawable.award_speed_queen, resolver.getAwardResourceId("sprintq2"));
		assertEquals(0, resolver.getAwardResourceId("gold"));

		List<String> names = new ArrayList<String>(Arrays.asList("pr2", "gold", "guru", null, "QOM1", "kom10"));
		// The expected order puts null first, then the kom, QOM, guru and pr families, and an
		// unknown name such as gold last.
		Collections.sort(names, new AwardImageResolver.AwardShortNameComparator());
		assertEquals(Arrays.asList(null, "kom10", "QOM1", "guru", "pr2", "gold"), names);
	}
}
