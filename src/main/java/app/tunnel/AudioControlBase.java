package app.tunnel;

import android.media.AudioManager;
import android.os.Build;

/**
 * Abstract class to implement and return audio control focus on an an Android device
 */
public abstract class AudioControlBase {

	/**
	 * Initialize audio controller
	 * @param service Engine service instance
	 * @param audiomanager Audio manager instance
	 */
	public abstract void init(Engine service, AudioManager audiomanager);

	/**
	 * Request audio focus of the calling application and prevent other applications from playing sound effects
	 */
	public abstract void requestFocus(boolean clearAudioListeners, int streamType);

	/**
	 * Abandon audio focus
	 */
	public abstract void abandonFocus();

	/**
	 * Global instance.
	 */
	public static AudioControlBase instance;

	/**
	 * Return the audio control focus instance for this device
	 * @return initialized instance of audio control focus
	 */
	public static AudioControlBase getInstance() {
		if (AudioControlBase.instance != null) {
			return instance;
		}

		if (Engine.getSdkVersion() >= 26) {
			AudioControlBase.instance = new AudioFocusApi26();
		
		} else if (Build.VERSION.SDK_INT >= 8) {
			AudioControlBase.instance = new AudioFocusApi8();

		} else {
			AudioControlBase.instance = new AudioSoloController();
		}
		return AudioControlBase.instance;
	}
}
