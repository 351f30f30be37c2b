package app.tunnel;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Audio focus controller for API level 26 and newer: a transient focus request for voice
 * communication.
 */
@TargetApi(26)
public class AudioFocusApi26 extends AudioControlBase {

	public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focus) {
			if (service != null) service.log(5, "EVENT, Focus changed " + focus, false);
		}
	};

	@Override
	public void init(Engine service, AudioManager audiomanager) {
		this.service = service;
		this.audioManager = audiomanager;
	}

	@Override
	public void requestFocus(boolean clearAudioListeners, int streamType) {
		if (focusHeld) return;
		if (service != null) service.log(5, "EVENT,set audio focus 26", false);
		try {
			this.streamType = streamType;
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
			request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes)
				.setOnAudioFocusChangeListener(focusListener).build();
			audioManager.requestAudioFocus(request);
		} catch (Exception e) {
			if (service != null) service.logException(3, "audio focus", e);
		}
		focusHeld = true;
	}

	@Override
	public void abandonFocus() {
		if (!focusHeld) return;
		try {
			if (request != null) audioManager.abandonAudioFocusRequest(request);
		} catch (Exception e) {
		}
		focusHeld = false;
	}

	public boolean focusHeld = false;
	public Engine service = null;
	public int streamType = 0;
	public AudioManager audioManager;
	public AudioFocusRequest request = null;
}
