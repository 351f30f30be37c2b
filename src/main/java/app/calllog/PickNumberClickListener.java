/*
 * Acts on the number picked from a contact's number list, with PhoneService.lastPushMessage naming
 * what the pick is for. Chat and SMS reasons open messaging in the host fragment with the contact
 * name and number. Call reasons (conference, transfer, new call, forward) and the chat reasons for
 * sending a contact or adding to a group chat hand the number back as the activity result and
 * finish the activity. The filetransfer reason opens the file transfer screen. A missing or
 * unrecognised reason is only logged.
 */
package app.calllog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.Chat;
import com.lanmelio.mizudroid.app.FileTransfer;
import com.lanmelio.mizudroid.app.PhoneService;

public class PickNumberClickListener implements DialogInterface.OnClickListener {

    public final ContactsFragment host;
    /**
     * Dialog labels indexed by the clicked position; the chosen label's text is passed on verbatim
     * as the number.
     */
    public final CharSequence[] items;
    /**
     * Contact name forwarded to messaging and to the chat results.
     */
    public final String name;

    public PickNumberClickListener (ContactsFragment host, CharSequence[] items, String name) {
        this.host = host;
        this.items = items;
        this.name = name;
    }

    public void onClick(DialogInterface dialog, int item) {
        // Turning null into an empty string lets the log line and the checks below run, and an
        // unset reason then reaches the no-reason warning.
        if (PhoneService.lastPushMessage==null) PhoneService.lastPushMessage = "";
        AppCore.getInstance().log(5, "EVENT, contactlist PickNumberFor onclick for " + PhoneService.lastPushMessage);

        String number;

        if (PhoneService.lastPushMessage.length()>0) {

            // chatsms uses the same openMessaging call as the other messaging reasons further
            // down.
            if (PhoneService.lastPushMessage.equals("chatsms")) {
                number = items[item].toString();
                host.openMessaging(PhoneService.lastPushMessage, name, number);
                return;
            }
            else if (PhoneService.lastPushMessage.equals("conference")) {
                // For conference, transfer, newcall and forwardcall the number goes back as the
                // activity result under a reason-specific key, then the activity finishes.
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("conference_number",items[item].toString());
                // setResult comes before finish because the result is delivered to the caller when
                // the activity finishes.
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("transfer")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("transfer_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("newcall")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("newcall_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("forwardcall")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("forward_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("filetransfer")) {
                // File transfer starts a new screen instead of returning a result, so the picking
                // activity stays open beneath it.
                Intent toCT = new Intent(host.getActivity(), FileTransfer.class);
                toCT.putExtra("destination", items[item].toString());
                host.startActivity(toCT);
            }
            else if (PhoneService.lastPushMessage.equals("chat") ||
                     PhoneService.lastPushMessage.equals("sms") ||
                     PhoneService.lastPushMessage.equals("apisms") ||
                     PhoneService.lastPushMessage.equals("nativesms") ||
                     PhoneService.lastPushMessage.equals("voipsms") ||
                     PhoneService.lastPushMessage.equals("voipchat"))
            {
                number = items[item].toString();
                host.openMessaging(PhoneService.lastPushMessage, name, number);
            }
            else if (PhoneService.lastPushMessage.equals("chatsms_sendcontact")) {
                // Sending a contact into a chat returns both the number and the name, under ct_
                // keys, to the calling activity.
                Intent conv = new Intent(host.getActivity(), Chat.class);
                conv.putExtra("ct_number",items[item].toString());
                conv.putExtra("ct_name",name);
                host.getActivity().setResult(Activity.RESULT_OK, conv);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("group_chatsms")) {
                // Group chat works the same way, using groupchat_ keys.
                Intent conv = new Intent(host.getActivity(), Chat.class);
                conv.putExtra("groupchat_number",items[item].toString());
                conv.putExtra("groupchat_name",name);
                host.getActivity().setResult(Activity.RESULT_OK, conv);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("conference")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("conference_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("transfer")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("transfer_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("newcall")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("newcall_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("forwardcall")) {
                Intent toCall = new Intent(host.getActivity(), Call.class);
                toCall.putExtra("forward_number",items[item].toString());
                host.getActivity().setResult(Activity.RESULT_OK, toCall);
                host.getActivity().finish();
            }
            else if (PhoneService.lastPushMessage.equals("filetransfer")) {
                Intent toCT = new Intent(host.getActivity(), FileTransfer.class);
                toCT.putExtra("destination", items[item].toString());
                host.startActivity(toCT);
            }
            else {
                // With an unknown reason the pick is not used beyond this warning.
                AppCore.getInstance().log(3, "WARNING, contactlist PickNumberFor onclick unknown reason: " + PhoneService.lastPushMessage);
            }
        }
        else {
            // Reached when lastPushMessage was null or empty; the choice is dropped.
            AppCore.getInstance().log(3, "WARNING, contactlist PickNumberFor onclick no reason");
        }

    }
}
