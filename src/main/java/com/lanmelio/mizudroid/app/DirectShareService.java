package com.lanmelio.mizudroid.app;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import app.calllog.ContactsFragment;

import java.util.ArrayList;
import java.util.List;

import sip.phone.app.R;

/**
 * Publishes one direct-share target per contact entry. Each target carries the action "call" and
 * the contact id.
 */
public class DirectShareService extends ChooserTargetService {

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {

        List<ChooserTarget> chooserTargets = null;

        try {

            chooserTargets =new ArrayList<>();

            for(int i=0; i<ContactsFragment.contactEntries.size(); i++)
            {
            // Entries look like "Ann[ID_]42": the name is the part before the marker, and the id
            // is the part after it, where +5 is the marker length.
            String name = ContactsFragment.contactEntries.get(i).substring(0, ContactsFragment.contactEntries.get(i).indexOf("[ID_]"));

            Icon icon = Icon.createWithResource(MyApplication.appContext, R.drawable.icon);

            ComponentName componentName = TabAct.instance.getComponentName();

            Bundle args= new Bundle();
            args.putString("target_chooser_action", "call");
            args.putString("target_chooser_contact_id", ContactsFragment.contactEntries.get(i).substring(ContactsFragment.contactEntries.get(i).indexOf("[ID_]")+5));

            chooserTargets.add(new ChooserTarget(name,icon,0.5f,componentName,args));
            }

        } catch (Throwable t) {
        }

        // If anything throws, this returns the targets added so far, which may be an empty list.
        return chooserTargets;
    }
}
