/*
 * Background loop that keeps the engine's connectivity current. After a short start delay it calls
 * tryConnect once, then repeats rounds of probeNetwork followed by up to ten waits, attempting
 * tryConnect when needsCheck allows it. waitInterval sleeps in 200 ms slices, so finished or the
 * engine's stopFlag end the thread within about one slice, and wakeSignal cuts a wait short. A
 * successful connect forces a fresh probe at the start of the next round.
 */
package app.tunnel;

import android.os.SystemClock;

public class InetCheckThread extends Thread {
    public Engine client = null;
    public boolean stopped = false;
    public boolean finished = false;
    /**
     * Last result of probeNetwork, starting at -1 so the first round always probes when the
     * network is available.
     */
    public int netState = -1;

    public InetCheckThread(Engine engine) {
        client = engine;
    }

    /**
     * Sleeps ms / 200 slices of 200 ms, so 8000 gives 40 slices and anything under 200 returns
     * true at once. It returns true when the time passes or wakeSignal is consumed, and false when
     * finished, the engine is missing, stopFlag is set or sleeping fails.
     */
    public boolean waitInterval(long ms) {
        try {
            if (finished) {
                return false;
            }
            if (client == null) {
                return false;
            }
            if (client.stopFlag) {
                return false;
            }

            long targetMs = ms;
            long step = targetMs / 200;
            for (int i = 0; i < step; i++) {
                Thread.sleep(200);
                if (client.wakeSignal) {
                    client.wakeSignal = false;
                    break;
                }
                if (finished) {
                    return false;
                }
                if (client == null) {
                    return false;
                }
                if (client.stopFlag) {
                    return false;
                }
            }
        } catch (Throwable throwable) {
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        try {
            this.client.registerThread("inetcheck");
            this.client.checkpoint("inetcheck1");
            this.finished = false;

            // A fast start uses a random 5 to 17 s interval and a random 0.2 to 10 s initial wait;
            // otherwise the interval is 8 s and the wait 3 s.
            long checkInterval = 8000;
            if (this.client.fastStart) {
                checkInterval = this.client.randomInRange(5000, 17000);
                waitInterval(this.client.randomInRange(200, 10000));
            } else {
                waitInterval(3000);
            }

            this.client.tryConnect(true);

            // set when the previous round ended with a successful connect
            boolean reconnected = false;
            while (!this.finished) {
                if (this.client.stopFlag) {
                    break;
                }

                // Retry is allowed only after stop was requested or right after a successful
                // reconnect.
                boolean allowAutoRetry = this.stopped || reconnected;
                if (this.client.netAvailable) {
                    // Skips the probe only when the last state was 2, the engine's last check is
                    // under 8 s old and not in the future, and the engine is registered.
                    if (reconnected || ((this.netState != 2) || (this.client.lastCheckTime == 0)) || (SystemClock.elapsedRealtime() - this.client.lastCheckTime >= 8000) || (SystemClock.elapsedRealtime() - this.client.lastCheckTime < 0) || !this.client.isRegistered()) {
                        this.netState = this.client.probeNetwork(false, allowAutoRetry);
                    }
                }
                reconnected = false;

                for (int i = 0; i < 10; i++) {
                    if (!waitInterval(checkInterval)) {
                        break;
                    }
                    // When the engine reports itself limited, each slot also waits ten intervals
                    // more.
                    if (this.client.isLimited() && !waitInterval(checkInterval * 10)) {
                        break;
                    }
                    // A retry state of 1 or 2 is moved to 3, and the round ends early unless the
                    // last probe returned 1.
                    if ((this.client.retryState > 0) && (this.client.retryState < 3)) {
                        this.client.retryState = 3;
                        if (this.netState != 1) {
                            break;
                        }
                    }
                    if (!needsCheck()) {
                        continue;
                    }

                    if (this.client.tryConnect(false)) {
                        reconnected = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * No connect attempt while state 2 has a check under 8 s old, without network, or while
     * limited; with preferCell set, state 2 also blocks it.
     */
    public boolean needsCheck() {
        if (((this.netState == 2) && (this.client.lastCheckTime != 0)) && ((SystemClock.elapsedRealtime() - this.client.lastCheckTime < 8000) && (SystemClock.elapsedRealtime() - this.client.lastCheckTime >= 0))) {
            return false;
        }
        if (!this.client.netAvailable) {
            return false;
        }
        if (this.client.isLimited()) {
            return false;
        }

        return !this.client.preferCell || (this.netState != 2);
    }
}
