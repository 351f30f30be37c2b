/*
 * Confirm handler for deleting a contact: asks AppCore to delete the contact with the given id. It
 * shows a toast on success and logs a failed deletion or any exception. It then starts a fresh
 * contact task.
 */
package app.calllog;

import android.content.DialogInterface;

import sip.phone.app.R;

public class DeleteContactConfirmListener implements DialogInterface.OnClickListener {

    public final ContactsFragment host;
    public final String contactId;

    public DeleteContactConfirmListener (ContactsFragment host, String contactId) {
        this.host = host;
        this.contactId = contactId;
    }

    public void onClick(DialogInterface dialog, int id) {
        AppCore.getInstance().log(5, "EVENT, contactlist DeleteContactAlert ok onclick");
        try {
            if (AppCore.deleteContact(host.getActivity(), contactId)) {
                host.showToast(host.getResources().getString(R.string.contact_deleted));
                AppCore.getInstance().log(3, "EVENT, contactdetails DeleteContact - contact(" + contactId + ") deleted successfully");
            } else {
                AppCore.getInstance().log(3, "ERROR, contactdetails DeleteContact - contact(" + contactId + ") could not be deleted");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactlist DeleteContact", e);
        }
        // This task is built and run whatever the outcome above, and its fragment is set to the
        // static ContactsFragment.instance rather than to host.
        host.loadTask = host.new ContactDeleteTask();
        host.loadTask.fragment = ContactsFragment.instance;
        host.loadTask.execute("");
    }
}
