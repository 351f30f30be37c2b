package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.calllog.AppCore;
import app.tunnel.Engine;

/**
 * File transfer between 1001 and 1002 on Kamailio, the upload account on Debian's FTP server
 * (pyftpdlib) as a provider's build sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends ServiceStackTest {
    /** 1001's chat with 1002 offers file transfer; the picked file is uploaded and 1002 gets its link. */
    @Test
    public void aFilePickedInTheChatIsUploadedAndThePeerGetsItsLink() throws Exception {
        AppCore.context = app;
        File dir = Files.createTempDirectory("ftp").toFile();
        new File(dir, "filetransfer").mkdir();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "" + port,
            "-u", "ft", "-P", "secretft", "-d", dir.getPath(), "-w").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            for (int i = 0; i < 100 && !accepts(port); i++) Thread.sleep(100);
            Engine.ftpLogin = "ft:secretft@127.0.0.1:" + port;
            Engine.uploadUrl = "http://127.0.0.1/files/";
            service.sipStack = farEnd("1001");
            farEnd("1002");
            PhoneService.currentAccount = "1001";

            Intent i = new Intent(app, Chat.class).putExtra("action", "chat").putExtra("tofrom", "1002")
                .putExtra("tofromname", "1002").putExtra("date", "").putExtra("message", "");
            Chat chat = Robolectric.buildActivity(Chat.class, i).setup().get();
            RoboMenu menu = new RoboMenu(chat);
            chat.onPrepareOptionsMenu(menu);
            MenuItem item = menu.findItem(2);
            assertNotNull(item);
            chat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            Intent started = shadowOf(chat).getNextStartedActivity();
            assertEquals("1002", started.getStringExtra("destination"));

            FileTransfer screen = Robolectric.buildActivity(FileTransfer.class, started).setup().get();
            screen.findViewById(sip.phone.app.R.id.filetransfer_send).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            File file = new File(app.getFilesDir(), "report-q3.txt");
            byte[] bytes = "Q3 report\n\u0000\u00ff".getBytes("ISO-8859-1");
            Files.write(file.toPath(), bytes);
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

            await("CHAT,-1,1001,http://127.0.0.1/files/filetransfer/report-q3.txt");
            assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "filetransfer/report-q3.txt").toPath()));
        } finally {
            Engine.ftpLogin = "";
            Engine.uploadUrl = "";
            ftp.destroy();
            if (!ftp.waitFor(5, TimeUnit.SECONDS)) ftp.destroyForcibly();
        }
    }

    static boolean accepts(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
