package app.calllog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {
    @Test
    public void runsADownloadHandedOverThroughItsPendingFlag() throws Exception {
        final byte[] body = "splash picture bytes".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/splash.jpg", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        File target = File.createTempFile("splash", ".jpg");
        target.delete();
        WorkerThread worker = new WorkerThread(null, true);
        try {
            worker.start();
            WorkerThread.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/splash.jpg";
            WorkerThread.downloadFile = target.getAbsolutePath();
            WorkerThread.downloadPending = true;
            for (int i = 0; i < 100 && !(target.exists() && target.length() == body.length); i++) Thread.sleep(100);
            assertTrue(target.exists());
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        } finally {
            worker.shutdown();
            worker.join(5000);
            server.stop(0);
            target.delete();
        }
    }
}
