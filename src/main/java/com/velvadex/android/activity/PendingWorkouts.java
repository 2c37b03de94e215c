/*
 * Lists workouts whose saves are still pending and lets the user save or delete each one, or save
 * all of them from a menu action. setupViews shows a spinner and asks SaveManager for the pending
 * saves; onDataReceived fills the inner adapter, swaps the spinner for the list and sets
 * pendingSaves, which decides whether the save-all item appears. The adapter keeps its PendingSave
 * list and its inherited row list at matching positions, so a removal takes one index from both.
 * SaveManager reports progress back through the adapter's saveStarted and saveFinished, which
 * toggle row spinners and drop rows that saved; a failure on either save path shows an error
 * dialog.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvadex.android.R;
import com.velvadex.android.activity.components.AbstractItemBase;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfItemButtonWorkout;
import com.velvadex.android.activity.components.MmfItemText;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.common.Branding;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.workouts.PendingSave;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;

import java.util.List;

public class PendingWorkouts extends MMFActivityWithAds implements MmfItemButton.OnClickListener<WorkoutInfo>, SaveManager.GetPendingSavesCallback
{
    /**
     * Opens the pending workouts screen
     * 
     * @param requestCode Integer to identify this request
     * @param caller The activity which called this function
     */
	public static void show(int requestCode, Activity caller)
	{
        // Started for a result, so the caller's onActivityResult receives requestCode when this
        // screen closes.
        Intent intent = new Intent(caller, PendingWorkouts.class);
		caller.startActivityForResult(intent, requestCode);			
	}
	
	// Callback Interfaces
	private class MySaveRequestCallback implements SaveManager.SaveRequestCallback
	{
		@Override
		public void onDataReceived(SaveManager.SaveResponse data)
		{
			// Any result other than SAVED counts as a failure.
			if (data.getResult() != SaveManager.Result.SAVED)
				mAdapter.showError();
		}

		@Override
		public void onDataError(int requestError)
		{
			mAdapter.showError();
		}
	}
	
	private class MySavePendingRequestCallback implements SaveManager.SavePendingRequestCallback
	{
		@Override
		public void onDataReceived(SaveManager.SavePendingResponse data)
		{
			// One error dialog covers the whole batch when one or more saves failed.
			if (data.getNumberFailed() > 0)
				mAdapter.showError();
		}

		@Override
		public void onDataError(int requestError)
		{
			mAdapter.showError();
		}
	}
	
	// Member Data
	private ListView listView;
	private PendingWorkoutsListAdapter mAdapter;
	private SaveManager saveManager;
	private ProgressBar progress;
	/**
	 * Kept so onDestroy can cancel a load still in flight; set back to null by either load
	 * callback.
	 */
	private Retriever<?, ?, ?> getPendingRequest;
	/**
	 * Read by onCreateOptionsMenu; true only while the loaded list is non-empty.
	 */
	private boolean pendingSaves = false;
		
	public PendingWorkouts()
	{
		super(R.layout.pendingworkouts, R.string.pendingWorkouts);
	}
	
	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		// Create save manager
		saveManager = new SaveManager(this);
		
		// Set Ad
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));
        
        // Views
		listView = (ListView)findViewById(R.id.lvList);
        // If the layout has no lvList, nothing loads and mAdapter stays null, which is why the
        // menu handler checks it.
        if (listView != null)
        {
        	progress = (ProgressBar)findViewById(R.id.progressBar);
        	progress.setVisibility(View.VISIBLE);
        	listView.setVisibility(View.GONE);
        	
        	// Empty footer below the list
        	listView.addFooterView(new View(this));
        	
			// Adapter is filled once the pending saves are loaded
			mAdapter = new PendingWorkoutsListAdapter(this, listView);
			
			// Load pending saves
			getPendingRequest = saveManager.getPendingSaves(this);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Add save pending menu if there are pending saves
		if (pendingSaves)
			menu.add(0, -100663286, 0, R.string.savePending).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result = false;
		
	    switch (item.getItemId())
	    {
	        case -100663286:
	        	if (mAdapter != null)
	        		mAdapter.saveAll();
	        	
	        	result = true;
	            break;
	        default:
	        	// Every other item goes to the base activity's handling.
	        	result = super.onMenuItemSelected(featureId, item);
	    }
	    
	    return result;
	}
	
	@Override
	public boolean onClick(View v, final WorkoutInfo workoutInfo)
	{
		// Finds the row's save by entity match. If none matches, no dialog is shown, but the tap
		// still counts as handled.
		final PendingSave pendingSave = mAdapter.findPendingSave(workoutInfo);
		if (pendingSave != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			CharSequence[] items = new CharSequence[2];
			items[0] = getString(R.string.save);
			items[1] = getString(R.string.delete);
			
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int item)
			    {
			    	// Choice 0 is Save and 1 is Delete, in the order of the items array. Delete
			    	// removes the save from storage first, then from the adapter.
			    	if (item == 0)
			    	{
			    		// Save Now
			    		mAdapter.saveItem(pendingSave);
			    	}
			    	else
			    	{
			    		// Delete and remove from list
			    		saveManager.deletePendingSave(pendingSave);
			    		mAdapter.removeItem(pendingSave);
			    	}
			    }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// Always handled
		return true;
	}

	// GetPendingSavesCallback
	@Override
	public void onDataReceived(List<PendingSave> data)
	{
		// Cleared first so onDestroy does not cancel a request that has already answered.
		getPendingRequest = null;
		mAdapter.updateItems(data);
		pendingSaves = !data.isEmpty();
		// supportInvalidateOptionsMenu makes onCreateOptionsMenu run again with the new
		// pendingSaves value.
		supportInvalidateOptionsMenu();
    	progress.setVisibility(View.GONE);
    	listView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDataError(int requestError)
	{
		getPendingRequest = null;
    	// The list stays hidden, and the dialog's only button finishes the activity.
    	progress.setVisibility(View.GONE);
    	
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Return to previous
				finish();
			}
		};
		
		// Build dialog
		AlertDialog errorDialog = new AlertDialog.Builder(this).create();
		errorDialog.setTitle(getString(R.string.error));
		errorDialog.setMessage(getString(R.string.workoutFailMsg));
		errorDialog.setButton(DialogInterface.BUTTON1, getString(R.string.ok), l);
		errorDialog.show();
	}

    @Override
	public void onDestroy()
	{
		// Cancels the pending-saves load only if neither callback has run yet.
		if (getPendingRequest != null)
			getPendingRequest.cancel();
		
		super.onDestroy();
	}	
    
	/**
	 * List adapter for the pending saves
	 */
    private class PendingWorkoutsListAdapter extends MmfListAdapter implements SaveManager.SaveProcecessFeedback
    {
    	private List<PendingSave> list = null;
    	
    	private MySaveRequestCallback saveRequestCallback = new MySaveRequestCallback();
    	private MySavePendingRequestCallback savePendingCallback = new MySavePendingRequestCallback();
    	
        protected PendingWorkoutsListAdapter(Context c, ListView listView)
        {
        	super(c, listView, 2);
        }
    	
        /**
         * Linear search by id; returns -1 when the id is absent or nothing has loaded yet.
         * Example: ids [a, b, c] searched for b return 1.
         */
        private int findItemPosition(PendingSave pendingSave)
        {
        	int result = -1;
        	if (list != null)
        	{
        		int pos = 0;
        		for (PendingSave p : list)
        		{
        			if (pendingSave.getId().equals(p.getId()))
        			{
        				result = pos;
        				break;
        			}
        			
        			pos++;
        		}
        	}
        	
        	return result;
        }
    	
    	/**
		 * Given a workout, find and return the PendingSave object in the list
		 * 
		 * @param workoutInfo Workout to search for
		 * @return A PendingSave object is found, null otherwise
		 */
	    public PendingSave findPendingSave(WorkoutInfo workoutInfo)
	    {
	    	PendingSave result = null;
	    	
	    	// Matches on equalsEntity of the workout info; the first match wins.
	    	for (PendingSave w : mAdapter.list)
	    	{
	    		if (workoutInfo.equalsEntity(w.getWorkoutInfo()))
	    		{
	    			result = w;
	    			break;
	    		}
	    	}
	    	
	    	return result;
	    }
	    
	    public void removeItem(PendingSave pendingSave)
	    {
	    	int pos = findItemPosition(pendingSave);
	    	if (pos >= 0)
	    	{
	    		removeItemFromPosition(pos);
	    	}
	    }
	    
	    /**
	     * pos must be valid in both items and list, since they hold the same rows in the same
	     * order. When the last save goes, updateItems rebuilds the rows as the single "no pending
	     * workouts" text row and the save-all action is removed.
	     */
	    private void removeItemFromPosition(int pos)
	    {
	    	// Remove
	    	items.remove(pos);
			list.remove(pos);
			
			// If last item removed, add no workouts item
			if (list.size() == 0)
			{
				updateItems(list);

				// No longer have any pending saves so remove button
				pendingSaves = false;
				supportInvalidateOptionsMenu();
			}
			
    		notifyDataSetInvalidated();
	    }
	    
	    public void saveAll()
	    {
	    	saveManager.saveAllPendingWorkouts(savePendingCallback, this);
	    }
	    
	    public void saveItem(PendingSave pendingSave)
	    {
	    	saveManager.savePendingWorkout(pendingSave, saveRequestCallback, this);
	    }

		public void saveStarted(PendingSave pendingSave)
		{
	    	int pos = findItemPosition(pendingSave);
	    	if (pos >= 0)
	    	{
				setSpinner(pos, true);
	    	}
		}

		public void saveFinished(SaveManager.SaveResponse response)
		{
	    	WorkoutInfo workoutInfo = response.getSavedWorkoutInfo();
			PendingSave pendingSave = findPendingSave(workoutInfo);
			if (pendingSave != null)
			{
		    	int pos = findItemPosition(pendingSave);
		    	// Only a SAVED result drops the row; a failed save keeps its row with the spinner
		    	// turned off.
		    	boolean remove = (response.getResult() == SaveManager.Result.SAVED);
		    	if (pos >= 0)
		    	{
					setSpinner(pos, false);
					notifyDataSetInvalidated();

					if (remove)
					{
						removeItemFromPosition(pos);
						notifyDataSetInvalidated();
					}
		    	}
			}
		}
		
		/**
		 * Only workout button rows carry a spinner, so the "no pending workouts" text row is left
		 * alone.
		 */
		private void setSpinner(int pos, boolean visible)
		{
			AbstractItemBase item = items.get(pos);
			if (item instanceof MmfItemButtonWorkout)
			{
	    		((MmfItemButtonWorkout)item).setSpinnerVisible(visible);
	    		notifyDataSetChanged();
			}
		}
    	
        /**
         * Replaces both the save list and the rows, building one workout row per save with its
         * activity type looked up through a new WorkoutManager each time. An empty list yields one
         * text row, so items then has size 1 while list has 0; this is harmless because no save
         * rows remain to be matched.
         */
        public void updateItems(List<PendingSave> list)
        {
        	this.list = list;
        	items.clear();
        	
        	int count = list.size();
        	if (count > 0)
        	{
            	for (PendingSave pendingSave : list)
            	{
            		WorkoutInfo workoutInfo = pendingSave.getWorkoutInfo();
            		
            		WorkoutManager workoutManager = new WorkoutManager(PendingWorkouts.this);
            		WorkoutActivity activity = workoutManager.getWorkoutActivityBlocking(workoutInfo.getActivityTypeId().intValue());
            		
            		items.add(new MmfItemButtonWorkout(context, workoutInfo, activity, PendingWorkouts.this));
            	}
        	}
        	else
            {
            	// Deal with no pending workouts
            	items.add(new MmfItemText(context, PendingWorkouts.this.getString(R.string.noPendingWorkouts)));
            }
        }
        
        /**
         * Shows the same failure message as a failed load, but its OK button only closes the
         * dialog and leaves the screen open.
         */
        protected void showError()
        {
    		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int whichButton)
    			{
    				// Nothing to do here
    			}
    		};
    		
    		// Build dialog
    		AlertDialog errorDialog = new AlertDialog.Builder(PendingWorkouts.this).create();
    		errorDialog.setTitle(PendingWorkouts.this.getString(R.string.error));
    		errorDialog.setMessage(PendingWorkouts.this.getString(R.string.workoutFailMsg));
    		errorDialog.setButton(DialogInterface.BUTTON1, PendingWorkouts.this.getString(R.string.ok), l);
    		errorDialog.show();
        }
    }
}
