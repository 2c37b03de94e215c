/*
 * Defines three privacy levels, each tied to a numeric id and a string resource. toString gives
 * the localized label through the application context, and fromId maps an id back to its level.
 */
package com.velvadex.android.api.data;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

public enum WorkoutPrivacy {
	PRIVATE(0, R.string.privacyPrivate),
	FRIENDS(1, R.string.privacyFriends),
	PUBLIC(3, R.string.privacyPublic);
	
	private final int id;
	private final int stringId;
	private WorkoutPrivacy(int id, int stringId) {
		this.id = id;
		this.stringId = stringId;
	}
	
	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		// Depends on MMFApplication.context being set before any level is turned into text.
		Context context = MMFApplication.context;
		return context.getString(stringId);
	}
	
	public static WorkoutPrivacy fromId(int id) {
		// The ids are 0, 1 and 3, so any other id, including 2, gives null.
		return (id == PRIVATE.id) ? PRIVATE : 
			(id == FRIENDS.id) ? FRIENDS : 
			(id == PUBLIC.id) ? PUBLIC : null;
	}
}
