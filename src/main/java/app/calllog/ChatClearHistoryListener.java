/*
 * Confirm handler for clearing a chat's history: deletes the stored file named by historyKey,
 * empties the static Chat.messages list and closes the chat activity.
 */
package app.calllog;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.Chat;

public class ChatClearHistoryListener implements DialogInterface.OnClickListener {

    public final Chat chat;
    public final String historyKey;

    public ChatClearHistoryListener(Chat chat, String historyKey) {
        this.chat = chat;
        this.historyKey = historyKey;
    }

    public void onClick(DialogInterface dialog, int id) {
        AppCore.getInstance().log(5, "EVENT, chat ClearHistoryAlert ok onclick");
        AppCore.deleteFile(historyKey);
        Chat.messages.clear();
        chat.finish();
    }
}
