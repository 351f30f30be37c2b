/*
 * Offers the contacts in ContactsFragment.contactEntries as direct share targets and later turns a
 * chosen target into a call or a chat. onGetChooserTargets builds one target per entry, each aimed
 * at TabAct and carrying the contact id and the action "call" as extras. openShareTarget reads
 * those extras back from TabAct's intent, finds the contact's name and number, and starts Call or
 * Chat.
 */
package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import app.calllog.AppCore;
import app.calllog.ContactsFragment;
import app.calllog.SettingsCache;

import java.util.ArrayList;
import java.util.List;

import sip.phone.app.R;

public class DirectShareService extends ChooserTargetService {

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {

        List<ChooserTarget> chooserTargets = null;

        try {

            chooserTargets =new ArrayList<>();

            // Each entry reads as "name[ID_]id": the text before the marker becomes the title and
            // the text after its five characters becomes the id, so "Ann[ID_]17" gives "Ann" and
            // "17".
            for(int i=0; i<ContactsFragment.contactEntries.size(); i++)
            {
            String name = ContactsFragment.contactEntries.get(i).substring(0, ContactsFragment.contactEntries.get(i).indexOf("[ID_]"));

            Icon icon = Icon.createWithResource(MyApplication.appContext, R.drawable.icon);

            ComponentName componentName = new ComponentName(MyApplication.appContext, TabAct.class);

            Bundle args= new Bundle();
            args.putString("target_chooser_action", "call");
            args.putString("target_chooser_contact_id", ContactsFragment.contactEntries.get(i).substring(ContactsFragment.contactEntries.get(i).indexOf("[ID_]")+5));

            // Every target gets the app icon and the same score of 0.5.
            chooserTargets.add(new ChooserTarget(name,icon,0.5f,componentName,args));
            }

        } catch (Throwable t) {
        }

        // An entry without the marker makes substring throw, and the empty catch then returns only
        // the targets added before it.
        return chooserTargets;
    }

    /**
     * A chosen share target starts TabAct with the target's extras; TabAct hands its intent here.
     * The target names a contact (target_chooser_contact_id): its action "call" calls the contact's
     * number, else the chat with that number opens, with the message type DialpadFragment.openChat
     * uses. Returns false when the intent names no target or the contact has no number.
     */
    public static boolean openShareTarget(Activity activity, Intent intent) {
        try {
            // A null intent, or one with no contact id, yields false.
            String id = intent == null ? null : intent.getStringExtra("target_chooser_contact_id");
            if (id == null || id.length() < 1) return false;
            String targetAction = intent.getStringExtra("target_chooser_action");
            // handled once, also when the activity sees the same intent again
            intent.removeExtra("target_chooser_contact_id");
            intent.removeExtra("target_chooser_action");
            String name = "";
            // The endsWith test includes the marker, so id "7" does not match "Bo[ID_]17"; if
            // several entries match, the last one sets the name.
            for (String e : ContactsFragment.contactEntries)
                if (e.endsWith("[ID_]" + id)) name = e.substring(0, e.indexOf("[ID_]"));
            // extraFields maps an id to its number. When it has none, the loaded contact rows are
            // scanned (id, name, comma-separated numbers), and the first number is taken, e.g.
            // "555,777" gives "555".
            String number = ContactsFragment.extraFields.get(id);
            if (number == null || number.length() < 1) {
                for (String[] c : ContactsFragment.loadContacts(activity))
                    if (c[0].equals(id)) { name = c[1]; number = c[2].split(",")[0]; }
            }
            if (number == null || number.trim().length() < 1) return false;

            if ("call".equals(targetAction)) {
                // the target's action: a call to the contact, placed as the dial pad places one
                AppCore.getInstance().log(4, "EVENT, directshare call: " + number);
                Intent call = new Intent(activity, Call.class);
                call.putExtra("number", number.trim());
                call.putExtra("type", "outgoing");
                call.putExtra("isvideocall", "false");
                activity.startActivity(call);
                return true;
            }
            // Uses the same setting-to-action mapping as ChatInboxList.startNewChat for 3 to 5;
            // any other value, including a negative one, gives "voipchat".
            String action = "voipchat";
            if (SettingsCache.textMessaging == 3) action = "apisms";
            else if (SettingsCache.textMessaging == 4) action = "nativesms";
            else if (SettingsCache.textMessaging == 5) action = "voipsms";
            AppCore.getInstance().log(4, "EVENT, directshare open " + action + " with: " + number);

            Intent i = new Intent(activity, Chat.class);
            i.putExtra("action", action);
            i.putExtra("tofrom", number.trim());
            i.putExtra("tofromname", name);
            i.putExtra("message", "");
            activity.startActivity(i);
            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "directshare OpenShareTarget", e);
        }
        return false;
    }
}
