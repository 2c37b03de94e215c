/*
 * Looks up a WorkoutInfo by its local id in the shared WorkoutDatabase instance.
 */
package com.velvadex.android.dal.workouts;

import com.velvadex.android.dal.Retriever;

class WorkoutInfoByLocalIdRetriever extends Retriever<Long, WorkoutInfo, WorkoutManager.WorkoutInfoCallback>
{

	@Override
	protected WorkoutInfo retrieveData(Long localId) {
		return getWorkoutInfoFromDatabase(localId);
	}

	protected WorkoutInfo getWorkoutInfoFromDatabase(Long localId) {
		// Stays null, with no query made, when WorkoutDatabase.getInstance() returns null.
		WorkoutInfo response = null;
		WorkoutDatabase database = WorkoutDatabase.getInstance();
		if(database != null){
			response = database.getWorkoutInfoByLocalId(localId);
		}
		return response;
	} 
}
