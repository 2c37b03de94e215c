/*
 * Event sent when feedback settings change, carrying the new settings object as passed in, which
 * may be null.
 */
package com.velvadex.android.event.type;

import com.velvadex.android.dal.settings.voice.FeedbackSettings;

/**
 * Carries the feedback settings that changed, as given.
 */
public class FeedbackSettingsUpdatedEvent extends AbstractEvent{

	private FeedbackSettings feedbackSettings;

	public FeedbackSettingsUpdatedEvent(FeedbackSettings feedbackSettings) {
		this.feedbackSettings = feedbackSettings;
	}

	@Override
	public String getEventName() {
		return "FeedbackSettingsUpdatedEvent";
	}

	public FeedbackSettings getFeedbackSettings() {
		return feedbackSettings;
	}
}
