/*
 * Lists the coaching kinds, each tied to the string resource used as its display label.
 */
package com.velvadex.android.dal.settings.voice;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

/**
 * The type of coaching feedback for a workout
 */
public enum CoachingType {
    INTERVAL_DURATION(R.string.coachingTypeTime),
    GOAL_PACE(R.string.coachingTypePace),
    GOAL_SPEED(R.string.coachingTypeSpeed),
    GOAL_DISTANCE(R.string.coachingTypeDistance),
    GOAL_DURATION(R.string.coachingTypeDuration)
    ;

    private final int stringId;

    CoachingType(int stringId) {
        this.stringId = stringId;
    }

    /**
     * Looks the label up through the static MMFApplication.context on every call, so that field
     * must be set before any toString(), and the text follows the current locale.
     */
    public String toString() {
        Context context = MMFApplication.context;
        return context.getString(stringId);
    }
}
