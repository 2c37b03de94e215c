/*
 * Lists the two feedback goal kinds, DISTANCE and DURATION, each shown as the string resource
 * passed to its constructor.
 */
package com.velvadex.android.dal.settings.voice;

import android.content.Context;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

/**
 * The type of feedback for a workout
 */
public enum FeedbackType {
    DISTANCE(R.string.distance),
    DURATION(R.string.duration)
    ;

    private final int stringId;

    private FeedbackType(int stringId) {
        this.stringId = stringId;
    }

    /**
     * Resolves the label through MMFApplication.context on every call, so that static field must
     * be set first.
     */
    public String toString() {
        Context context = MMFApplication.context;
        return context.getString(stringId);
    }
}
