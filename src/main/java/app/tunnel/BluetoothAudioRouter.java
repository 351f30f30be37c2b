/*
 * Routes call audio to a Bluetooth headset over the AudioManager's SCO link. init must run first
 * to obtain the audio manager and the default adapter, and register then subscribes a receiver to
 * SCO state broadcasts. setScoOn stores the requested target in scoOn and starts or stops SCO. On
 * every state broadcast the receiver reapplies that target, updates the scoConnected flag that
 * setScoOn compares against, and forwards the raw state to the listener if one is set.
 */
package app.tunnel;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BluetoothAudioRouter extends AudioRouter {
    public AudioManager audioManager;
    public BluetoothAdapter adapter;
    /**
     * Changed only by scoReceiver. setScoOn compares the target against it to choose between
     * starting or stopping SCO and merely toggling the routing flag.
     */
    public boolean scoConnected = false;
    public BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Engine.getInstance().log(5, "EVENT,bluetooth " + "BT SCO state changed !!! ", false);
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Engine.getInstance().log(5, "EVENT,bluetooth " + "BT SCO state changed : " + state + " target is " + scoOn, false);

                // The routing flag is reset to the last requested target on every SCO broadcast,
                // whatever state was reported.
                audioManager.setBluetoothScoOn(scoOn);


                // Any other value, including the -1 used when the extra is missing, leaves
                // scoConnected unchanged.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoConnected = false;
                }

                if (listener != null) {
                    listener.onScoStateChanged(state);
                }
            }
        }
    };
    /**
     * Target from the last setScoOn call, read by the receiver on each broadcast.
     */
    public boolean scoOn = false;

    @Override
    public boolean isAvailable() {
        // Without a default adapter, either because the device has none or because the lookup in
        // init threw, SCO is reported unavailable.
        if (adapter == null)
            return false;

        boolean hasHeadset = false;
        if (adapter.isEnabled()) {
            // Only bonded devices of an enabled adapter are checked. The first one offering the
            // rendering service, or with a hands-free, wearable-headset or car-audio class, counts
            // as a headset.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass == null)
                    continue;

                int deviceClass = bluetoothClass.getDeviceClass();
                if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                    hasHeadset = true;
                    break;
                }
            }
        }

        // Both a matching bonded device and platform support for SCO outside a call are required.
        boolean btPresent = hasHeadset && audioManager.isBluetoothScoAvailableOffCall();

        Engine.getInstance().log(5, "EVENT,bluetooth Can I do BT ? " + btPresent, false);
        return btPresent;
    }

    @Override
    public void register() {
        Engine.getInstance().log(5, "EVENT,bluetooth Register BT media receiver", false);

        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
    }

    @Override
    public void unregister() {
        try {
            Engine.getInstance().log(5, "EVENT,bluetooth Unregister BT media receiver", false);
            // Unregistering a receiver that is not registered throws, so the failure is caught and
            // only logged.
            context.unregisterReceiver(scoReceiver);
        } catch (Exception e) {
            Engine.getInstance().logException(5, "EVENT,bluetooth Failed to unregister media state receiver", e);
        }
    }

    @Override
    public void setScoOn(boolean on) {
        scoOn = on;
        // SCO is started or stopped only when the target differs from the last reported link
        // state. For example, setScoOn(true) while disconnected calls startBluetoothSco, and the
        // receiver sets the routing flag when the broadcast arrives.
        if (on != scoConnected) {
            if (on) {
                Engine.getInstance().log(5, "EVENT,bluetooth BT SCO on >>>", false);
                audioManager.startBluetoothSco();
            } else {
                Engine.getInstance().log(5, "EVENT,bluetooth BT SCO off >>>", false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else {
            // The link is already in the requested state, so only the routing flag is corrected
            // and SCO is not restarted.
            if (on != audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(on);
            }
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The adapter is looked up only once. A failure is logged and leaves it null, which makes
        // isAvailable return false.
        if (adapter == null) {
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                Engine.getInstance().logException(5, "EVENT,bluetooth Cant get default bluetooth adapter ", e);
            }
        }
    }
}
