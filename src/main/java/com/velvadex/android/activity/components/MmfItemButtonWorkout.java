/*
 * Presents a workout as a list row: a summary line built from its date, duration, distance and
 * pace or speed, an activity icon, an optional loading spinner and, when a selection manager
 * reports selection mode, a checkbox. The summary is computed once in the constructor.
 * customizeView recomputes the visibilities each time the row is drawn or setSpinnerVisible
 * reports a change through the data-changed observer.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.DateDurationDistanceFormat;
import com.velvadex.android.activity.format.DateDurationDistanceSpeedFormat;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;

public class MmfItemButtonWorkout extends MmfItemButton<WorkoutInfo>
{
	private boolean spinnerVisible = false;
	
	private WorkoutInfo workout = null;
	private WorkoutActivity activity = null;
	/**
	 * Left null by the shorter constructor, which keeps the row out of selection mode for good.
	 */
	private WorkoutSelectionManager selectionManager = null;
	
	public MmfItemButtonWorkout(Context c, WorkoutInfo workout, WorkoutActivity activity, MmfItemButton.OnClickListener<WorkoutInfo> clickHandler)
	{
		super(c, workout.getName(), extraText(workout, c), true, workout, clickHandler);
		this.workout = workout;
		this.activity = activity;
	}
	
	public MmfItemButtonWorkout(Context c, WorkoutInfo workout, WorkoutActivity activity, MmfItemButton.OnClickListener<WorkoutInfo> clickHandler, MmfItemButton.OnLongClickListener<WorkoutInfo> longClickHandler, WorkoutSelectionManager selectionManager)
	{
		super(c, workout.getName(), extraText(workout, c), true, workout, clickHandler, longClickHandler);
		this.workout = workout;
		this.activity = activity;
		this.selectionManager = selectionManager;
	}
	
	/**
	 * Static because it is evaluated as a super() argument, before any instance field is set. A
	 * missing time counts as 0 seconds.
	 */
	private static String extraText(WorkoutInfo workout, Context context)
	{
		String text = null;
		
		int duration = 0;
		if(workout.getTimeTaken() != null)
		{
			duration = workout.getTimeTaken();
		}
		// Only a workout with no pace but a known distance gets the short format without speed.
		// Every other case, including one with neither pace nor distance, uses the speed format
		// with distance 0 and, unless a cycling speed is present, 0 seconds per meter.
		if((workout.getAvgPace() == null) && (workout.getDistance() != null))
		{
			DateDurationDistanceFormat format = new DateDurationDistanceFormat();
			text = format.format(workout.getDate(), duration, Utils.milesToMeters(workout.getDistance()));
			
		} else
		{
			WorkoutManager manager = new WorkoutManager(context);
			double distance = (workout.getDistance() != null) ? workout.getDistance() : 0;
			// Looks up the activity type synchronously on the constructing thread. A null result
			// is passed on to the formatter and to the pace choice below.
			WorkoutActivity activity = manager.getWorkoutActivityBlocking(workout.getActivityTypeId().intValue());

			double secondsPerMeter = 0;
			// Cycling activities use average speed, but only when it is present. A missing speed
			// falls through to the average pace.
			if((activity != null) && (activity.isCyclingActivity() == true) && (workout.getAvgSpeed() != null))
			{
				secondsPerMeter = Utils.milesPerHourToSecondsPerMeter(workout.getAvgSpeed().floatValue());
			} else if(workout.getAvgPace() != null)
			{
				secondsPerMeter = Utils.minPerMileToSecondsPerMeter(workout.getAvgPace().floatValue());
			}

			DateDurationDistanceSpeedFormat format = new DateDurationDistanceSpeedFormat();
			text = format.format(workout.getDate(), duration, Utils.milesToMeters(distance), secondsPerMeter, activity);
		}
		
		return text;
	}
	
	/**
	 * Calls the observer so the wrapping widget re-runs customizeView and shows or hides the
	 * spinner.
	 */
	public void setSpinnerVisible(boolean visible)
	{
		spinnerVisible = visible;
		notifyItemDataChanged();
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitemworkoutbutton;
	}
	
	@Override
	public void customizeView(View v)
	{		
		super.customizeView(v);
		// True only when a manager exists and says so, so the isSelected call below never runs
		// with a null manager.
		boolean isSelectionMode = (selectionManager != null) && (selectionManager.isSelectionMode() == true);
		
		ImageView ivIcon = (ImageView)v.findViewById(R.id.ivMmfItemActivity);
		if(ivIcon != null)
		{
			if(activity != null)
			{
				ivIcon.setImageResource(activity.getIconResourceId());
			} else
			{
				ivIcon.setImageResource(R.drawable.activity_generic);
			}
			
			ivIcon.setVisibility((isSelectionMode == false) ? View.VISIBLE : View.GONE);
		}
		
		ProgressBar loadingSpinner = (ProgressBar)v.findViewById(R.id.loadingSpinner);
		if(loadingSpinner != null)
		{
			loadingSpinner.setVisibility((spinnerVisible == true) ? View.VISIBLE : View.GONE);
		}
		
		ImageView ivButton = (ImageView)v.findViewById(R.id.ivMmfItemButton);
		if(ivButton != null)
		{
			// The trailing button image gives way to both the spinner and the checkbox.
			ivButton.setVisibility((spinnerVisible == false) && (isSelectionMode == false) ? View.VISIBLE : View.GONE);
		}
		
		CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBox);
		if(checkBox != null)
		{
			checkBox.setVisibility((isSelectionMode == true) ? View.VISIBLE : View.GONE);
			if(isSelectionMode == true)
			{
				checkBox.setChecked(selectionManager.isSelected(workout));
			}
		}
	}
	
	public interface WorkoutSelectionManager
	{
		public boolean isSelectionMode();
		
		public boolean isSelected(WorkoutInfo workout);
	}
}
