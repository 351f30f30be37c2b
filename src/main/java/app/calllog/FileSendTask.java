/*
 * Background task that sends a file to a recipient through the running phone service's messaging
 * engine. It walks from PhoneService.instance to its sipStack, then to the stack's PhoneApi and
 * that API's Engine, stopping quietly at any missing link. It clears the engine's
 * lastActivityTime. The file is sent only when the static Engine.messagingMode is neither 0 nor 2.
 * Any exception is logged instead of escaping the thread.
 */
package app.calllog;

import com.lanmelio.mizudroid.app.FileTransfer;
import com.lanmelio.mizudroid.app.PhoneService;

import app.tunnel.Engine;
import app.tunnel.PhoneApi;
import app.tunnel.WebPhoneApi;

public class FileSendTask implements Runnable {

    public final String recipient;
    public final String filePath;

    public FileSendTask(FileTransfer transfer, String recipient, String filePath) {
        this.recipient = recipient;
        this.filePath = filePath;
    }

    public void run() {
        try {
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                WebPhoneApi stack = PhoneService.instance.sipStack;
                PhoneApi client = stack.engine;
                if (client != null) {
                    Engine engine = client.engine;
                    if (engine != null) {
                        engine.lastActivityTime = 0L;
                    }
                    int mode = Engine.messagingMode;
                    if (mode != 0 && mode != 2) {
                        PhoneApi sender = stack.engine;
                        Engine senderEngine = sender.engine;
                        if (senderEngine != null) {
                            senderEngine.lastActivityTime = 0L;
                        }
                        int sendMode = Engine.messagingMode;
                        if (sendMode != 0 && sendMode != 2) {
                            // One send attempt per run; an error from it ends up in the catch
                            // below.
                            sender.sendMessage(1, this.recipient, "", this.filePath, -1);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "SendFileRun", e);
        }

    }
}
