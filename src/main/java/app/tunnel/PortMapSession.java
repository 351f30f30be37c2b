/*
 * Tracks one port-mapping session for an Engine: up to six UdpThread sockets, timestamps for
 * login, responses, acks and pings, and closed and destroyed flags. isActive and isPending derive
 * liveness from those timestamps, and isReady builds on isActive. destroy stops every socket and
 * marks the session destroyed, after which isActive, isReady and isPending all return false.
 */
package app.tunnel;

import android.os.SystemClock;

public class PortMapSession {
    public Engine owner = null;
    /**
     * Pending timeout. The constructor raises it to the engine's base timeout plus 10 s when that
     * is larger, so it never ends below 130000.
     */
    public long timeoutMillis = 130000;
    public String clientName = "";
    public int type = 0;

    public UdpThread primarySocket = null;
    public UdpThread secondarySocket = null;
    public UdpThread tertiarySocket = null;

    public UdpThread udpSocket = null;
    public UdpThread tcpSocket = null;
    public UdpThread relaySocket = null;


    public String serverAddress = "";
    public int serverPort = 0;

    public int localPort = 0;
    public int retryCount = 0;
    public int flags = 0;


    public long lastSent = 0;
    public long lastReceived = 0;
    public long lastChecked = 0;
    public long startTime = 0;
    public long lastPing = 0;
    public long lastLoginTime = 0;
    public long lastResponseTime = 0;
    public long lastAckTime = 0;
    public long createdTime = 0;
    public boolean closed = false;
    public boolean destroyed = false;

    public AudioSession stats = null;
    public long firstSeen = 0;
    public long lastSeen = 0;

    public PortMapSession(Engine owner) {
        createdTime = Engine.nowMillis();
        this.owner = owner;
        // For example, a base timeout of 150000 gives 160000, while a base of 100000 leaves
        // 130000.
        if (owner.getBaseTimeout() + 10000 > timeoutMillis) timeoutMillis = owner.getBaseTimeout() + 10000;
    }

    public void destroy() {
        try {
            // Set first, so liveness checks fail even if stopping a socket throws part way
            // through.
            destroyed = true;

            if (primarySocket != null) primarySocket.stop();
            if (secondarySocket != null) secondarySocket.stop();
            if (tertiarySocket != null) tertiarySocket.stop();

            if (udpSocket != null) udpSocket.stop();
            if (tcpSocket != null) tcpSocket.stop();
            if (relaySocket != null) relaySocket.stop();
            // References are cleared only when every stop succeeds; an exception jumps to the log
            // and leaves them set.
            primarySocket = null;
            secondarySocket = null;
            tertiarySocket = null;
            udpSocket = null;
            tcpSocket = null;
            relaySocket = null;
        } catch (Throwable e) {
            owner.logException(3, "portmap.Destroy", e);
        }
    }

    public boolean isReady() {
        if (primarySocket == null) return false;
        if (!isActive()) return false;
        // Ready requires a primary socket, an active session and an ack received within the last 5
        // s.
        return lastAckTime != 0 && (Engine.nowMillis() - lastAckTime) < 5000;
    }

    public boolean isActive() {
        if (lastLoginTime == 0) return false;
        if (destroyed) return false;
        // With no response since the latest login, the session counts as active for 120 s after
        // login. After that it stays active while the last ack is under 120 s old or the last ping
        // is under 60 s old.
        if (lastResponseTime == 0 || lastResponseTime < lastLoginTime) {
            if ((Engine.nowMillis() - lastLoginTime) < 120000) {
                return true;
            }
            if (lastAckTime != 0 && (SystemClock.elapsedRealtime() - lastAckTime) < 120000)
                return true;
            if (lastPing != 0 && (SystemClock.elapsedRealtime() - lastPing) < 60000)
                return true;
            return false;
        } else {
            // Once a response has followed the login, activity requires an ack that is newer than
            // that response and under 5 s old.
            return lastAckTime != 0 && lastAckTime > lastResponseTime && (Engine.nowMillis() - lastAckTime) < 5000;
        }
    }

    public boolean isPending() {
        if (destroyed) return false;
        if (closed) return false;
        // Pending while any of the start, last ping, last ack or creation times is within
        // timeoutMillis, with zero timestamps skipped. createdTime is set in the constructor, so a
        // new session stays pending for timeoutMillis unless it is closed or destroyed.
        if (startTime != 0 && (Engine.nowMillis() - startTime) < timeoutMillis) return true;
        if (lastPing != 0 && (Engine.nowMillis() - lastPing) < timeoutMillis) return true;
        if (lastAckTime != 0 && (Engine.nowMillis() - lastAckTime) < timeoutMillis) return true;
        if (createdTime != 0 && (Engine.nowMillis() - createdTime) < timeoutMillis) return true;
        return false;
    }

    public String describe() {
        // The trailing number is the whole seconds since startTime.
        return "client: " + owner.formatHostPort(this.serverAddress, this.serverPort) + " " + this.clientName + " " + Long.toString((SystemClock.elapsedRealtime() - this.startTime) / 1000);
    }
}
