/*
 * Handles a choice from the options dialog shown for one call-log row: saving the number as a new
 * contact, editing the matching contact, or deleting the entry. The chosen label is compared with
 * string resources to pick the action. Deletion removes the row from CallLogFragment.historyList
 * and then the first identical entry from PhoneService.callLog. It then redraws the list and sets
 * flags that mark the log changed and ask the worker thread for a full log.
 */
package app.calllog;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanmelio.mizudroid.app.AddEditContact;
import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.List;

import sip.phone.app.R;

public class CallLogOptionsListener implements DialogInterface.OnClickListener {

    /**
     * The host supplies resources and starts activities, items holds the dialog labels indexed by
     * the clicked position, and position indexes the row in CallLogFragment.historyList.
     */
    public final CallLogFragment host;
    public final CharSequence[] items;
    public final String number;
    public final int position;

    public CallLogOptionsListener (CallLogFragment host, CharSequence[] items, String number, int position) {
        this.host = host;
        this.items = items;
        this.number = number;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int item) {
        AppCore.getInstance().log(5, "EVENT, calloglist ListItemOptionsMenu onclick");

        String itemstr = items[item].toString().trim();

        Intent toContact;

        // Labels are matched by their trimmed text against resource strings, so a label that
        // equals none of them falls through to the error branch.
        if (itemstr.equals(host.getResources().getString(R.string.calllog_save_to_ct).trim())) {
            toContact = new Intent(CallLogFragment.tabAct, AddEditContact.class);
            toContact.putExtra("action","add");
            toContact.putExtra("numbertoadd",number);
            host.startActivity(toContact);

        }
        else if (itemstr.equals(host.getResources().getString(R.string.calllog_edit_ct).trim())) {
            // Field 0 of the row goes through Call.getContactNameFromNumber with true to give the
            // name, and field 1 through its one-argument form to give the id extra.
            String contactName = Call.getContactNameFromNumber(CallLogFragment.historyList.get(position).get(0), true);

            toContact = new Intent(CallLogFragment.tabAct, AddEditContact.class);
            toContact.putExtra("action","edit");
            toContact.putExtra("id", Call.getContactNameFromNumber(CallLogFragment.historyList.get(position).get(1)));
            toContact.putExtra("name", contactName);
            toContact.putExtra("numbertoadd", "");
            host.startActivity(toContact);

        }
        else if (itemstr.equals(host.getResources().getString(R.string.calllog_delete).trim())) {
            // The row leaves the UI list first; a row with fewer than six fields is dropped only
            // there and leaves PhoneService.callLog untouched.
            List<String> historyRow = CallLogFragment.historyList.remove(position);  //delete from UI historyList

            //delete from internal call history list
            if(historyRow!=null && historyRow.size()>5) {

                // Null fields become empty strings so they can match empty fields in the service
                // log.
                String name = historyRow.get(0);
                if (name==null) name="";
                String number = historyRow.get(1);
                if (number==null) number="";
                String callTime = historyRow.get(2);
                if (callTime==null) callTime="";
                String callType = historyRow.get(3);
                if (callType==null) callType="";
                String duration = historyRow.get(4);
                if (duration==null) duration="";
                String recording = historyRow.get(5);
                if (recording==null) recording="";
                // The seventh field is optional: a six-field row gets accountName "", which
                // matches service entries with no seventh field or an empty one.
                String accountName = historyRow.size() > 6 ? historyRow.get(6) : null;
                if (accountName==null) accountName="";


                int previousPosition = position - 1;
                for (int i = 0; i < PhoneService.callLog.size(); i++) {
                    List<String> tmp = PhoneService.callLog.get(i);

                    // Only the first entry equal on all fields is removed, so with two identical
                    // calls logged one delete removes one of them.
                    if (tmp != null && tmp.size() >= 6 && tmp.get(0).equals(name) && tmp.get(1).equals(number) && tmp.get(2).equals(callTime)
                            && tmp.get(3).equals(callType) && tmp.get(4).equals(duration) && tmp.get(5).equals(recording) && (tmp.size() > 6 ? tmp.get(6) : "").equals(accountName)) {
                        PhoneService.callLog.remove(i);
                        break;
                    }
                }
            }

            host.refreshList();

            // Set after refreshList, these flags mark the stored log as changed and have the
            // worker thread request the full log.
            PhoneService.callLogDirty = true;
            WorkerThread.requestFullLog = true;

        }
        else {
            AppCore.getInstance().log(3, "ERROR, ListItemOptionsMenu - Undefined action for this value");
        }
    }
}
