package app.calllog;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanmelio.mizudroid.app.AddEditContact;
import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.List;

import sip.phone.app.R;

/**
 * Options dialog for one call log row. The number and the row position are fixed when the dialog
 * is built, so the lists must not change while it is open.
 */
public class CallLogOptionsListener implements DialogInterface.OnClickListener {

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

        // The dialog only gives an index, so the action is chosen by comparing the item's text
        // with the localized labels. Both sides are trimmed, and a renamed label string falls
        // through to the error branch.
        String itemstr = items[item].toString().trim();

        Intent toContact;

        if (itemstr.equals(host.getResources().getString(R.string.calllog_save_to_ct).trim())) {
            toContact = new Intent(CallLogFragment.tabAct, AddEditContact.class);
            toContact.putExtra("action","add");
            toContact.putExtra("numbertoadd",number);
            host.startActivity(toContact);

        }
        else if (itemstr.equals(host.getResources().getString(R.string.calllog_edit_ct).trim())) {
            // The contact name is looked up from column 0 of the row and the contact id from
            // column 1.
            String contactName = Call.getContactNameFromNumber(CallLogFragment.historyList.get(position).get(0), true);

            toContact = new Intent(CallLogFragment.tabAct, AddEditContact.class);
            toContact.putExtra("action","edit");
            toContact.putExtra("id", Call.getContactNameFromNumber(CallLogFragment.historyList.get(position).get(1)));
            toContact.putExtra("name", contactName);
            toContact.putExtra("numbertoadd", "");
            host.startActivity(toContact);

        }
        else if (itemstr.equals(host.getResources().getString(R.string.calllog_delete).trim())) {
            // The row leaves the on-screen list first. Its values then locate the same entry in
            // the service's history list.
            List<String> historyRow = CallLogFragment.historyList.remove(position);  //delete from UI historyList

            //delete from internal call history list
            if(historyRow!=null && historyRow.size()>5) {

                // Missing columns become "" so the equals checks on the history entries can match
                // them.
                String aod = historyRow.get(0);
                if (aod==null) aod="";
                String date = historyRow.get(1);
                if (date==null) date="";
                String otd = historyRow.get(2);
                if (otd==null) otd="";
                String ipaddress = historyRow.get(3);
                if (ipaddress==null) ipaddress="";
                String mosloss = historyRow.get(4);
                if (mosloss==null) mosloss="";
                String jitter = historyRow.get(5);
                if (jitter==null) jitter="";
                String ringtime = historyRow.size() > 6 ? historyRow.get(6) : null;
                if (ringtime==null) ringtime="";


                int previousPosition = position - 1;
                for (int i = 0; i < PhoneService.callLog.size(); i++) {
                    List<String> tmp = PhoneService.callLog.get(i);

                    if (tmp != null && tmp.size() >= 6 && tmp.get(0).equals(aod) && tmp.get(1).equals(date) && tmp.get(2).equals(otd)
                            && tmp.get(3).equals(ipaddress) && tmp.get(4).equals(mosloss) && tmp.get(5).equals(jitter) && (tmp.size() > 6 ? tmp.get(6) : "").equals(ringtime)) {
                        PhoneService.callLog.remove(i);
                        break;
                    }
                }
            }

            // The list is reloaded and the change flags are set after every delete, even when no
            // history entry matched.
            host.refreshList();

            PhoneService.callLogDirty = true;
            WorkerThread.requestFullLog = true;

        }
        else {
            AppCore.getInstance().log(3, "ERROR, ListItemOptionsMenu - Undefined action for this value");
        }
    }
}
