/*
 * Shows each input dialog in a FragmentActivity, then types or picks a value, presses OK or taps a
 * list entry, and checks what the dialog's listener receives. Number dialogs take input in the
 * user's units and report base units, so some tests switch the measurement setting, and setUp
 * restores metric before every test. The shared result field holds the last value a listener
 * received. enter seeds it with a marker string, so a dialog that never calls back fails the
 * comparison.
 */
package com.velvadex.android.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.velvadex.android.R;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.dal.settings.voice.CoachingType;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.storage.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each dialog hands the user's choice to its listener, in the user's units. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private FragmentActivity activity;
	/**
	 * Holds the last value a listener received, or the marker string from enter if none has
	 * arrived.
	 */
	private Object result;

	@Before
	public void setUp() {
		UserInfo.setMeasurementUnits("metric");
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private AlertDialog show(DialogFragment dialog) {
		// Running the pending transactions creates the dialog now, and idling runs its posted
		// work, so getDialog returns the shown dialog.
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) dialog.getDialog();
	}

	private void ok(AlertDialog dialog) {
		// Idling after the click runs anything the button posted before the caller reads result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into a number or text dialog and presses OK. */
	private Object enter(AbstractInputDialog<?> dialog, int inputId, String text) {
		result = "not called";
		AlertDialog alert = show(dialog);
		((EditText) alert.findViewById(inputId)).setText(text);
		ok(alert);
		return result;
	}

	private <T> AbstractInputDialog<T> listening(AbstractInputDialog<T> dialog) {
		dialog.setListener(new AbstractInputDialog.InputDialogListener<T>() {
			public void onResult(T value) {
				result = value;
			}
		});
		return dialog;
	}

	@Test
	public void numberDialogsReturnValuesInBaseUnits() {
		// Entering 2.5 km gives 2500 m.
		assertEquals(2500.0, (Double) enter(listening(new DistanceDialog()), R.id.tvNumber, "2.5"), 1e-9);
		// 36 km/h is 10 m/s, and the speed dialog reports the inverse of that, 0.1 seconds per
		// meter.
		assertEquals(0.1, (Double) enter(listening(new SpeedDialog()), R.id.tvNumber, "36"), 1e-9);
		assertEquals(250.5f, (Float) enter(listening(new PowerDialog()), R.id.tvNumber, "250.5"), 1e-6);
		// Pool length and lap count come back as integers, unchanged.
		assertEquals(25, enter(listening(new PoolLengthDialog()), R.id.tvNumber, "25"));
		RepetitionsDialog laps = new RepetitionsDialog();
		laps.setDisplayMode(RepetitionsDialog.DisplayMode.LAPS);
		assertEquals(12, enter(listening(laps), R.id.tvNumber, "12"));
		// a blank field reports null
		assertNull(enter(listening(new PoolLengthDialog()), R.id.tvNumber, ""));

		UserInfo.setMeasurementUnits("english");
		// In english units, entering one mile gives 1609.344 m.
		assertEquals(1609.344, (Double) enter(listening(new DistanceDialog()), R.id.tvNumber, "1"), 1e-3);
	}

	@Test
	public void routeNameDialogReturnsTextOrNullWhenBlank() {
		RouteNameDialog dialog = new RouteNameDialog();
		dialog.setInitialText("Old name");
		// The typed text replaces the initial text.
		assertEquals("River loop", enter(listening(dialog), R.id.tvInput, "River loop"));
		// A blank route name gives null, not an empty string.
		assertNull(enter(listening(new RouteNameDialog()), R.id.tvInput, ""));
	}

	@Test
	public void pickerDialogsReturnTheirStartingValue() {
		DurationDialog duration = new DurationDialog();
		// 3725 s is 1 h 2 min 5 s, and pressing OK without touching the pickers must return the
		// same total.
		duration.setDuration(3725);
		duration.setListener(new DurationDialog.DurationDialogListener() {
			public void onResult(int seconds) {
				result = seconds;
			}
		});
		ok(show(duration));
		assertEquals(3725, result);

		PaceDialog pace = new PaceDialog();
		// 0.3 s per meter × 1000 = 300 s per km.
		pace.setPace(0.3); // 5:00 per km
		pace.setListener(new PaceDialog.PaceDialogListener() {
			public void onResult(double secondsPerMeter) {
				result = secondsPerMeter;
			}
		});
		ok(show(pace));
		assertEquals(0.3, (Double) result, 1e-9);

		DateTime start = new DateTime();
		// Only the hour and minute are compared.
		start.setTime(14, 35);
		TimeDialog time = new TimeDialog();
		time.setTime(start);
		time.setListener(new TimeDialog.TimeDialogListener() {
			public void onResult(DateTime value) {
				result = value;
			}
		});
		ok(show(time));
		assertEquals(14, ((DateTime) result).getHour());
		assertEquals(35, ((DateTime) result).getMinute());
	}

	@Test
	public void listDialogsReturnTheTappedEntry() {
		FeedbackDistanceDialog distance = new FeedbackDistanceDialog();
		distance.setListener(new FeedbackDistanceDialog.FeedbackDistanceDialogListener() {
			public void onResult(double meters) {
				result = meters;
			}
		});
		// List entries are indexed in display order, and index 3 must map to 1000 m.
		shadowOf(show(distance)).clickOnItem(3); // 1 km
		assertEquals(1000.0, (Double) result, 1e-9);

		FeedbackDurationDialog duration = new FeedbackDurationDialog();
		duration.setListener(new FeedbackDurationDialog.FeedbackDurationDialogListener() {
			public void onResult(int seconds) {
				result = seconds;
			}
		});
		shadowOf(show(duration)).clickOnItem(0); // half a minute
		assertEquals(30, result);

		CoachingTypeDialog coaching = new CoachingTypeDialog();
		coaching.setListener(new CoachingTypeDialog.CoachingTypeDialogListener() {
			public void onResult(CoachingType type) {
				result = type;
			}
		});
		shadowOf(show(coaching)).clickOnItem(1);
		// Index 1 of the coaching list maps to GOAL_PACE, and index 0 of the privacy list maps to
		// PRIVATE.
		assertEquals(CoachingType.GOAL_PACE, result);

		PrivacyDialog privacy = new PrivacyDialog();
		privacy.setListener(new PrivacyDialog.PrivacyDialogListener() {
			public void onResult(WorkoutPrivacy value) {
				result = value;
			}
		});
		shadowOf(show(privacy)).clickOnItem(0);
		assertEquals(WorkoutPrivacy.PRIVATE, result);
	}

	@Test
	public void routeLengthDialogReturnsTheRangeInOrder() {
		final int[] range = new int[2];
		RouteLengthDialog.OnNumberSetListener listener = new RouteLengthDialog.OnNumberSetListener() {
			public void onNumberSet(int lower, int upper) {
				range[0] = lower;
				range[1] = upper;
			}
		};
		// The dialog is built with lower end 5, upper end 50 and a unit label, and its pickers
		// show strings.
		RouteLengthDialog dialog = new RouteLengthDialog(activity, 5, 50, "km", listener);
		dialog.show();
		NumberPicker upper = (NumberPicker) dialog.findViewById(R.id.npUpper);
		// A picker's value is an offset into its displayed strings, counted from its minimum, so
		// this reads the text shown by the upper picker.
		assertEquals("50", upper.getDisplayedValues()[upper.getValue() - upper.getMinValue()]);
		ok(dialog);
		assertEquals(5, range[0]);
		assertEquals(50, range[1]);

		// a lower end above the upper one is swapped
		dialog = new RouteLengthDialog(activity, 100, 20, "km", listener);
		dialog.show();
		ok(dialog);
		assertEquals(20, range[0]);
		assertEquals(100, range[1]);
	}
}
