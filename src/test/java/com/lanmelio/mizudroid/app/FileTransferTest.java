package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.Window;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.KamailioServer;
import app.tunnel.WebPhoneApi;

/**
 * File transfer between 1001 and 1002 on Kamailio, the upload account on Debian's FTP server
 * (pyftpdlib) as a provider's build sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    static final KamailioServer server = new KamailioServer();
    final List<String> events = new ArrayList<>();
    final List<WebPhoneApi> stacks = new ArrayList<>();
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** 1001's chat with 1002 offers file transfer; the picked file is uploaded and 1002 gets its link. */
    @Test
    public void aFilePickedInTheChatIsUploadedAndThePeerGetsItsLink() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppCore.context = app;
        AppCore.settingsMap = new HashMap<>();
        Settings.initializeSettings(app, false);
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
            WebPhoneApi a = stack("1001");
            stack("1002");
            PhoneService.instance = Robolectric.buildService(PhoneService.class).get();
            PhoneService.instance.sipStack = a;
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
            for (WebPhoneApi p : stacks) p.shutdown(false);
            for (WebPhoneApi p : stacks) p.waitForEngine();
            PhoneService.instance = null;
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

    /** A stack of the account user, registered. */
    WebPhoneApi stack(String user) throws InterruptedException {
        AppCore core = AppCore.getInstance();
        core.setSetting("serveraddress_user", KamailioServer.HOST);
        core.setSetting("sipusername", user);
        core.setSetting("password", "secret" + user);
        SettingsCache.refresh("test");
        WebPhoneApi p = new WebPhoneApi(app, null);
        stacks.add(p);
        assertTrue(p.start());
        await("STATUS,-1,Registered.," + user);
        return p;
    }

    /** Waits up to 10 s for a queued line containing part. */
    void await(String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (AppCore.pendingMessages) {
                events.addAll(AppCore.pendingMessages);
                AppCore.pendingMessages.clear();
            }
            for (String e : events) if (e.contains(part)) return;
        }
        fail("no event with " + part + " in " + events);
    }
}
