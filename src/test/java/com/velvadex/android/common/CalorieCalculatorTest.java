package com.velvadex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvadex.android.dal.GsonFactory;
import com.velvadex.android.dal.user.UserSummary;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalorieCalculatorTest {

	private static final float METERS_PER_MILE = 1609.344f;

	private CalorieCalculator runCalculator(UserSummary summary) {
		WorkoutActivity run = WorkoutManager.getWorkoutActivityBlocking(MMFApplication.context, Branding.getDefaultActivityType());
		return new CalorieCalculator(summary, run, WorkoutManager.getMetsSpeedByWorkoutActivityType(MMFApplication.context, run.getActivityId()));
	}

	/** A man of 30, 70 kg (154.32 lb), 177.8 cm (70 in). */
	private UserSummary man() {
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -30);
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birth.getTime());
		return GsonFactory.getInstance().fromJson(
				"{\"weight\":154.32,\"height\":70,\"birthdate\":\"" + date + "\",\"sex\":\"M\"}", UserSummary.class);
	}

	@Test
	public void runCaloriesUseTheMetsInterpolatedAtTheRunsSpeed() {
		// 6.5 mph lies between the 6 mph (9.8) and 7 mph (11.0) rows: 10.4 mets. Harris-Benedict
		// RMR 1716 kcal/day scales the mets by 3.5 / 3.405; one hour at 70 kg gives 748 kcal.
		Integer calories = runCalculator(man()).calculateCalories(6.5f * METERS_PER_MILE, 3600);
		assertEquals(748, calories.intValue(), 2);
	}

	@Test
	public void noCaloriesWithoutProfileOrBeyondTheRunSpeedLimit() {
		assertNull(runCalculator(null).calculateCalories(5000, 1800));
		// 25 mph is over the 20 mph limit of a run
		assertNull(runCalculator(man()).calculateCalories(25 * METERS_PER_MILE, 3600));
	}
}
