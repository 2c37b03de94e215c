/*
 * Shows a list dialog from which the user picks one of five coaching types. The inner adapter
 * fixes their order and, for each type, chooses a title and a description string drawn into a
 * reusable vertical button row with its image hidden. Tapping a row maps the position back to a
 * type through the adapter and hands it to the listener, if one is set; cancelling reports
 * nothing.
 */
package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.dal.settings.voice.CoachingType;

public class CoachingTypeDialog extends DialogFragment {
	
	/**
	 * Created in onCreateDialog and read by the click handler to turn the tapped position into a
	 * type.
	 */
	private MyCoachingTypeAdapter adapter;
    
    private CoachingTypeDialogListener listener;
    
    public void setListener(CoachingTypeDialogListener listener) {
		this.listener = listener;
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	super.onCreateDialog(savedInstanceState);
    	
	    // Themed wrapper so the builder uses the dialog style; the adapter inflates its rows with
	    // the activity's own inflater instead.
	    Context context = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
    	
    	adapter = new MyCoachingTypeAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.setCoachingType));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // which is the adapter position, so the type comes from the items array in the
                // order shown.
                CoachingType coachingType = (CoachingType)adapter.getItem(which);
                if (listener != null) {
                	listener.onResult(coachingType);
                }
			}
        });
        
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
	
	private class MyCoachingTypeAdapter extends BaseAdapter {
		
		/**
		 * The order of this array is the order on screen; getItemId returns the enum ordinal, so
		 * an item's id does not depend on its position.
		 */
		private CoachingType[] items = { CoachingType.INTERVAL_DURATION, CoachingType.GOAL_PACE,
				CoachingType.GOAL_SPEED, CoachingType.GOAL_DISTANCE, CoachingType.GOAL_DURATION};
			
		private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public MyCoachingTypeAdapter() {
		}

		@Override
		public int getCount() {
			return items.length;
		}
		
		@Override
		public Object getItem(int position) {
			return items[position];
		}
		
		@Override
		public long getItemId(int position) {
			return items[position].ordinal();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only one layout is used, so any recycled row fits; every field is set again
				// below.
				convertView = inflater.inflate(R.layout.mmfitembuttonvertical, null);
			}
	
			CoachingType item = items[position];
			// Each type in items has a case in the switch, so both string ids are set before the
			// setText calls.
			int text = 0;
			int extraText = 0;
			switch (item) {
			case INTERVAL_DURATION:
				text = R.string.coachingTypeTime;
				extraText = R.string.coachingTypeTimeDescription;
				break;
			case GOAL_DISTANCE:
				text = R.string.coachingTypeDistance;
				extraText = R.string.coachingTypeDistanceDescription;
				break;
			case GOAL_PACE:
				text = R.string.coachingTypePace;
				extraText = R.string.coachingTypePaceDescription;
				break;
			case GOAL_SPEED:
				text = R.string.coachingTypeSpeed;
				extraText = R.string.coachingTypeSpeedDescription;
				break;
			case GOAL_DURATION:
				text = R.string.coachingTypeDuration;
				extraText = R.string.coachingTypeDurationDescription;
				break;
			default:
				break;
			}
			TextView tvText = (TextView) convertView.findViewById(R.id.tvMmfItem);
			tvText.setText(text);
			TextView tvExtraText = (TextView)convertView.findViewById(R.id.tvMmfItemButtonExtra);
			tvExtraText.setText(extraText);
			ImageView ivMmfImage = (ImageView) convertView.findViewById(R.id.ivMmfImage);
			// The shared row layout has an image slot that this list does not use.
			ivMmfImage.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	/**
	 * Receives the chosen type; it is not called when the dialog is cancelled.
	 */
	public static interface CoachingTypeDialogListener {
        public void onResult(CoachingType coachingType);
    }
}
