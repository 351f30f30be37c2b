package app.util;

import android.content.DialogInterface;
import android.widget.TextView;

import app.calllog.AppCore;

import com.lanmelio.mizudroid.app.ContactDetails;

/**
 * Small text helpers of the screens: the text of a field, log lines of dialog buttons, and the
 * call, chat and video actions of the number shown in a contact row.
 */
public class StringUtil {

    /** The text of a field; null when there is no field. */
    public static String textOf(TextView view) {
        if (view == null) return null;
        CharSequence text = view.getText();
        return text == null ? "" : text.toString();
    }

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    /** Logs the text of a dialog button and closes the dialog. */
    public static void logDialogClick(DialogInterface dialog, int level, String text) {
        AppCore.getInstance().log(level, text);
        if (dialog != null) dialog.cancel();
    }

    /** Logs t with the message start + code + end. */
    public static void logError(int code, StringBuilder start, String end, AppCore core, int level, Throwable t) {
        String msg = start.append(Integer.toString(code)).append(end).toString();
        if (core == null) core = AppCore.getInstance();
        core.logException(level, msg, t);
    }

    /** Calls the number shown in view (list: further numbers for the Call screen). */
    public static void callNumberFrom(TextView view, ContactDetails screen, String list, boolean video) {
        String number = textOf(view);
        if (number == null || number.trim().length() < 1) return;
        screen.dialNumber(number.trim(), list, video);
    }

    /** Opens the chat with the number shown in view. */
    public static void chatNumberFrom(TextView view, ContactDetails screen) {
        String number = textOf(view);
        if (number == null || number.trim().length() < 1) return;
        screen.startChat(number.trim());
    }

    /** Places a video call to the number shown in view. */
    public static void videoCallNumberFrom(TextView view, ContactDetails screen) {
        String number = textOf(view);
        if (number == null || number.trim().length() < 1) return;
        screen.startVideoCall(number.trim());
    }
}
