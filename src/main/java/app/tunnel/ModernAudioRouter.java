package app.tunnel;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Used from SDK 14 (see AudioRouter.getInstance): a headset is one connected by the Bluetooth
 * headset profile, and the SCO link is followed through ACTION_SCO_AUDIO_STATE_UPDATED.
 */
@TargetApi(14)
public class ModernAudioRouter extends AudioRouter {
    public AudioManager audioManager;
    public BluetoothAdapter adapter;
    /** The requested target, and the last state reported by a broadcast. */
    public boolean scoOn = false;
    public boolean scoConnected = false;
    public boolean registered = false;
    public BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            Engine.getInstance().log(5, "EVENT,bluetooth SCO state " + state + " target is " + scoOn, false);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                scoConnected = true;
                // Routing follows the link only while it is wanted.
                audioManager.setBluetoothScoOn(scoOn);
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                scoConnected = false;
            }
            if (listener != null) listener.onScoStateChanged(state);
        }
    };

    @Override
    public void init(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (adapter == null) {
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Throwable e) {
                Engine.getInstance().logException(5, "EVENT,bluetooth no default adapter", e);
            }
        }
    }

    /** A headset is connected and the phone can use SCO outside of phone calls. */
    @Override
    public boolean isAvailable() {
        try {
            boolean headset = adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            boolean available = headset && audioManager.isBluetoothScoAvailableOffCall();
            Engine.getInstance().log(5, "EVENT,bluetooth headset available: " + available, false);
            return available;
        } catch (Throwable e) {
            // Without the Bluetooth permission there is no headset to use.
            Engine.getInstance().logException(5, "EVENT,bluetooth state", e);
            return false;
        }
    }

    @Override
    public void register() {
        if (registered) return;
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        registered = true;
    }

    @Override
    public void unregister() {
        if (!registered) return;
        registered = false;
        try {
            context.unregisterReceiver(scoReceiver);
        } catch (Exception e) {
            Engine.getInstance().logException(5, "EVENT,bluetooth unregister", e);
        }
    }

    @Override
    public void setScoOn(boolean on) {
        scoOn = on;
        Engine.getInstance().log(5, "EVENT,bluetooth SCO " + (on ? "on" : "off"), false);
        if (on) {
            register();
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            unregister();
        }
    }
}
