/*
 * Cancel handler for the chat clear-history prompt: logs the event and cancels the dialog, leaving
 * the history untouched.
 */
package app.calllog;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.Chat;

public class ChatClearHistoryCancelListener implements DialogInterface.OnClickListener {

    public ChatClearHistoryCancelListener(Chat chat) {}

    public void onClick(DialogInterface dialog, int id) {
        AppCore.getInstance().log(5, "EVENT, chat ClearHistoryAlert cancel onclick");
        dialog.cancel();
    }
}
