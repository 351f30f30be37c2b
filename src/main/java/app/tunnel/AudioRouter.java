/*
 * Abstract Bluetooth SCO audio routing behind one lazily created process-wide instance.
 * getInstance picks the subclass by platform level and calls init with the given context once,
 * before returning the instance.
 */
package app.tunnel;

import android.content.Context;

public abstract class AudioRouter {
    public static AudioRouter instance;
    public Context context;
    public AudioRouter.ScoListener listener;

    public static AudioRouter getInstance(Context context) {
        if (instance == null) {
            // Level 14 or higher selects ModernAudioRouter and anything lower selects
            // BluetoothAudioRouter. Once an instance exists, later calls return it and ignore
            // their context argument.
            instance = (Engine.getSdkVersion() >= 14) ? new ModernAudioRouter() : new BluetoothAudioRouter();
            if (instance != null) {
                instance.init(context);
            }
        }

        return instance;
    }

    public abstract void init(Context context);

    public abstract void setScoOn(boolean on);

    public abstract boolean isAvailable();

    public abstract void register();

    public abstract void unregister();

    public interface ScoListener {
        void onScoStateChanged(int state);
    }
}
