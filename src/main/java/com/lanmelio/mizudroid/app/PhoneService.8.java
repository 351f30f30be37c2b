package com.lanmelio.mizudroid.app;
import android.app.NotificationManager;
import android.app.Service;
import app.calllog.AppCore;
import app.tunnel.WebPhoneApi;
import app.tunnel.Engine;
import java.util.List;

public class PhoneService extends Service {
    public static boolean sipCallActive;
    public static boolean callInProgress;
    public static boolean accountSaveRequested;
    public static boolean proximityActive;
    public static boolean callActivityVisible;
    public static boolean chatActive;
    public static boolean contactDetailsVisible;
    public static boolean bluetoothOn;
    public static boolean callLogVisible;
    public static boolean callLogPopupVisible;
    public static boolean inSettings;
    public static boolean callHeld;
    public static boolean videoEnabled;
    public static boolean recordingOn;
    public static boolean tabActivityVisible;
    public static boolean autoAnswer;
    public static boolean chatInboxVisible;
    public static boolean dndEnabled;
    public static boolean wifiOnly;
    public static boolean dtmfPending;
    public static boolean contactsObserved;
    public static boolean autoStart2;
    public static boolean bluetoothConnected;
    public static boolean callNotificationActive;
    public static boolean chatNotificationShown;
    public static int missedChatCount;
    public int pollIntervalSeconds = 25;
    public boolean stateFlag = false;
    public String statusText = "";
    public boolean alarmWakeup = false;
    public boolean idleFlag = false;
    public boolean callIsOpen = false;
    public boolean bluetoothEnabled = false;
    public long closeCallStart = 0L;
    public String lastStatus = "";
    public WebPhoneApi sipStack = null;

    public String getParameter() {
        try {
            List list;
            // Only the lookup is under the settings lock. The returned list is read after the lock
            // is released.
            synchronized (AppCore.settings) {
                AppCore.getInstance();
                list = AppCore.settings.get("filters");
            }
            // Both entries must be non-null. A null or short "filters" list throws, and the catch
            // below turns that into "", so callers never see an exception.
            if (list.get(3) != null && list.get(4) != null) {
                return (String) list.get(3) + ";" + (String) list.get(4);
            }
            return "";
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice GetParameter", ex);
            return "";
        }
    }

    /**
     * Clears the in-memory flag and the persisted "hasmissedcallnot" setting before cancelling. If
     * the cancel throws, the missed-call state still reads as cleared.
     */
    public void hideCallNotifications() {
        try {
            callNotificationActive = false;
            AppCore.getInstance().setSetting("hasmissedcallnot", "false");
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                // Cancel only removes a notification posted under this same id and default tag, so
                // the id must match the one used when posting.
                systemService.cancel(78230426);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideCallNotifications", ex);
        }
    }

    public void hideChatNotifications() {
        try {
            AppCore.getInstance().log(4, "EVENT, HideChatNotifications exec");
            // Resets the shown flag, the persisted setting and the counter together, so the next
            // chat notification starts from a cleared state.
            chatNotificationShown = false;
            AppCore.getInstance().setSetting("hasmissedchatnot", "false");
            missedChatCount = 1;
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                // Must match the id the chat notification is posted with.
                systemService.cancel(23784985);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideChatNotifications", ex);
        }
    }

    public void hideFcmNotifications() {
        try {
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                systemService.cancel(590794);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideFCMNotifications", ex);
        }
    }

    public void hideIncomingCallNotifications() {
        try {
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            if (systemService != null) {
                systemService.cancel(590795);
            }
        } catch (Throwable ex) {
            AppCore.getInstance().logException(3, "phoneservice HideIncomingCallNotifications", ex);
        }
    }

    // True while any screen or activity state keeps the service in use
    public boolean isBusy() {
        return proximityActive || callActivityVisible || chatActive || contactDetailsVisible || bluetoothOn || callLogVisible
                || callLogPopupVisible || inSettings || tabActivityVisible || autoAnswer || chatInboxVisible || autoStart2
                || callHeld || dndEnabled || dtmfPending || wifiOnly || contactsObserved
                || Engine.busy || bluetoothConnected || sipCallActive || callInProgress || accountSaveRequested || recordingOn || videoEnabled;
    }

    public boolean hasCalls() {
        // Copied to a local so a concurrent reset of sipStack to null cannot slip in between the
        // null check and the call.
        WebPhoneApi webPhoneApi = sipStack;
        if (webPhoneApi == null) {
            return false;
        }
        return webPhoneApi.getCallCount() > 0;
    }

    public int getInteractiveCode() {
        return isInteractive(false);
    }

    public boolean isSipActive() {
        // Same local copy as in hasCalls, for the same reason.
        WebPhoneApi webPhoneApi = sipStack;
        if (webPhoneApi == null) {
            return false;
        }
        return webPhoneApi.isInCall();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        handleTrimMemory(level, "phoneservice");
    }
}
