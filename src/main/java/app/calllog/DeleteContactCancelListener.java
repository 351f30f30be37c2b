/*
 * Cancel handler for the delete-contact prompt: logs the event and cancels the dialog without
 * deleting anything.
 */
package app.calllog;

import android.content.DialogInterface;

public class DeleteContactCancelListener implements DialogInterface.OnClickListener {

    public DeleteContactCancelListener(ContactsFragment host) {}

    public void onClick(DialogInterface dialog, int id) {
        AppCore.getInstance().log(5, "EVENT, contactlist DeleteContactAlert cancel onclick");
        dialog.cancel();
    }
}
