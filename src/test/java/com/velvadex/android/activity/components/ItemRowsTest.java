package com.velvadex.android.activity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvadex.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L6: the list adapter and item rows, and the award icons. */
@RunWith(RobolectricTestRunner.class)
public class ItemRowsTest {

	private Activity activity;
	private final List<Object> clicked = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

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
		MmfListAdapter adapter = new MmfListAdapter(activity, list, 3, Arrays.asList(group, note));

		assertEquals(3, adapter.getCount());
		assertSame(row, adapter.getItem(1));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		assertFalse(adapter.isEnabled(2));
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));

		assertEquals(activity.getString(R.string.sharing), text(adapter.getView(0, null, list), R.id.tvMmfItem));
		View rowView = adapter.getView(1, null, list);
		assertEquals("Title", text(rowView, R.id.tvMmfItem));
		assertEquals("Extra", text(rowView, R.id.tvMmfItemButtonExtra));
		assertEquals(View.VISIBLE, rowView.findViewById(R.id.ivMmfItemButton).getVisibility());
		assertEquals("Nothing here", text(adapter.getView(2, null, list), R.id.tvMmfItem));

		adapter.onItemClick(list, rowView, 1, adapter.getItemId(1));
		assertEquals(Collections.<Object>singletonList("data"), clicked);
	}

	@Test
	public void widgetShowsRowChangesAndForwardsTaps() {
		MmfItemWidget widget = new MmfItemWidget(activity);
		MmfItemButton<String> row = button(null);
		widget.wrap(row);
		assertEquals(View.GONE, widget.findViewById(R.id.tvMmfItemButtonExtra).getVisibility());

		row.setExtraText("River loop");
		assertEquals("River loop", text(widget, R.id.tvMmfItemButtonExtra));
		row.setExtraText(null);
		assertEquals("Title", text(widget, R.id.tvMmfItem));
		assertEquals(View.GONE, widget.findViewById(R.id.tvMmfItemButtonExtra).getVisibility());

		widget.performClick();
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
		widget.performClick();
		assertTrue(toggle.isChecked());
		assertTrue(((ToggleButton) widget.findViewById(R.id.btnMmfToggle)).isChecked());
		assertEquals(Collections.<Object>singletonList(true), clicked);
	}

	@Test
	public void awardsResolveByPrefixAndSortInBadgeOrder() {
		AwardImageResolver resolver = new AwardImageResolver();
		assertEquals(R.drawable.award_kom, resolver.getAwardResourceId("KOM3"));
		assertEquals(R.drawable.award_speed_queen, resolver.getAwardResourceId("sprintq2"));
		assertEquals(0, resolver.getAwardResourceId("gold"));

		List<String> names = new ArrayList<String>(Arrays.asList("pr2", "gold", "guru", null, "QOM1", "kom10"));
		Collections.sort(names, new AwardImageResolver.AwardShortNameComparator());
		assertEquals(Arrays.asList(null, "kom10", "QOM1", "guru", "pr2", "gold"), names);
	}
}
