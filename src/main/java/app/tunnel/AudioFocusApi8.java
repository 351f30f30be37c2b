package app.tunnel;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Audio focus controller for API level 8 and newer
 */
@TargetApi(8)
public class AudioFocusApi8 extends AudioControlBase {

	public AudioFocusApi8()  { }

	/**
	 * Audio focus listener instance
	 */
	public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focus) {
			try {
				if (service != null) {
					service.log(5, "EVENT, Focus changed", false);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Initialize audio controller
	 */
	@Override
	public void init(Engine service, AudioManager audiomanager) {
		this.service = service;
		this.audioManager = audiomanager;
	}

	/**
	 * Request audio focus of the calling application and prevent other applications from playing sound effects
	 */
	@Override
	public void requestFocus(boolean clearAudioListeners, int streamType) {

		if (this.focusHeld == true) {
			return; //Already done
		}
		if (this.service != null) {
			this.service.log(5, "EVENT,set audio focus 8", false);
		}
		try {
			audioManager.registerMediaButtonEventReceiver((ComponentName) null);
		} catch (Exception e) {
		}
		try {

			this.streamType = streamType;
			audioManager.setStreamSolo(streamType, true);

		} catch (Exception e) {
		}

		//request focus
		try {
			if (audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED && this.service != null) {
				this.service.log(5, "EVENT,audio focus request not granted", false);
			}
		} catch (Exception e) {
			if (this.service != null) {
				this.service.log(5, "EVENT,audio focus request failed", false);
			}
		}

		this.focusHeld = true;
	}

	/**
	 * Abandon audio focus
	 */
	@Override
	public void abandonFocus() {
		if (this.focusHeld == false) {
			return; //Already done
		}

		try {
			audioManager.unregisterMediaButtonEventReceiver((ComponentName) null);
		} catch (Exception e) {
		}
		try {
			audioManager.setStreamSolo(streamType, false);
		} catch (Exception e) {
		}
		try {
			audioManager.abandonAudioFocus(focusListener);
		} catch (Exception e) {
		}

		try {
			this.focusHeld = false;
		} catch (Exception e) {

		}
	}

	/**
	 * Is audio focus held by this controller
	 */
	public boolean focusHeld = false;

	/**
	 * Engine instance
	 */
	public Engine service = null;

	/**
	 * Stream type of the audio focus required
	 */
	public int streamType = 0;

	/**
	 * Android audiomanager instance
	 */
	public AudioManager audioManager;

}
