/*
 * Event carrying a VoiceSettings object, given at construction and replaceable through the setter.
 * The field holds the same reference that was passed in, so later changes to that object show
 * through this event.
 */
package com.velvadex.android.event.type;

import com.velvadex.android.dal.settings.voice.VoiceSettings;

public class VoiceSettingsUpdatedEvent extends AbstractEvent{

	
	private VoiceSettings voiceSettings;
	
	@Override
	public String getEventName() {
		return "VoiceSettingsUpdatedEvent";
	}

	public VoiceSettingsUpdatedEvent(VoiceSettings voiceSettings) {
		this.voiceSettings = voiceSettings;
	}
	
	public VoiceSettings getVoiceSettings() {
		return voiceSettings;
	}

	public void setVoiceSettings(VoiceSettings voiceSettings) {
		this.voiceSettings = voiceSettings;
	}
}
