package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.tunnel.Engine;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @After
    public void noService() {
        PhoneService.instance = null;
    }

    @Test
    public void aFilePickedForAContactGoesToTheClientAsAFileMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        PhoneService.instance = Robolectric.buildService(PhoneService.class).get();
        WebPhoneApi stack = new WebPhoneApi(app, PhoneService.instance);
        stack.engine = new PhoneApi(app, stack) {
            @Override
            public boolean sendMessage(int type, String number, String text, String file, int account) {
                sent.add(type + "|" + number + "|" + text + "|" + file + "|" + account);
                return true;
            }
        };
        PhoneService.instance.sipStack = stack;
        Engine.messagingMode = -1;

        Intent intent = new Intent(app, FileTransfer.class).putExtra("destination", "1002");
        FileTransfer screen = Robolectric.buildActivity(FileTransfer.class, intent).setup().get();
        screen.findViewById(sip.phone.app.R.id.filetransfer_send).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        File file = new File(app.getFilesDir(), "notes.txt");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("[1|1002||" + file.getPath() + "|-1]", sent.toString());
        assertEquals(app.getString(sip.phone.app.R.string.filetransfer_sent), ShadowToast.getTextOfLatestToast());
    }
}
