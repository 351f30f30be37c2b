package app.tunnel;

import android.media.AudioManager;

/**
 * Audio control below API level 8, which has no audio focus: the call's stream is played solo.
 */
public class AudioSoloController extends AudioControlBase {

	@Override
	public void init(Engine service, AudioManager audiomanager) {
		this.service = service;
		this.audioManager = audiomanager;
	}

	@Override
	public void requestFocus(boolean clearAudioListeners, int streamType) {
		if (soloHeld) return;
		try {
			this.streamType = streamType;
			audioManager.setStreamSolo(streamType, true);
		} catch (Exception e) {
		}
		soloHeld = true;
	}

	@Override
	public void abandonFocus() {
		if (!soloHeld) return;
		try {
			audioManager.setStreamSolo(streamType, false);
		} catch (Exception e) {
		}
		soloHeld = false;
	}

	public boolean soloHeld = false;
	public Engine service = null;
	public int streamType = 0;
	public AudioManager audioManager;
}
