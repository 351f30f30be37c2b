/*
 * Buffers audio packets between producers and one consumer thread. Each packet goes to a playback
 * device or a recorder stage, chosen by the queue type: decode, raw play, preprocess, encode or
 * send. Producers call addPacket, which updates a running packet-size estimate, enforces the
 * engine's queueLimit by dropping the oldest packets, and wakes the consumer. run loops over
 * takePacket and processPacket until stopped. Other threads steer that loop through the shared
 * clearRequested and dropRequested flags and through shutdown. The list's own monitor guards
 * structural changes.
 */
package app.tunnel;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioQueue extends Thread {
    /**
     * Created in the constructor as a Collections.synchronizedList, whose lock is the list object
     * itself, so synchronized(packets), wait and notifyAll all share one monitor.
     */
    public List packets = null; // AudioPacketInfo entries
    public boolean stopped = false;
    public Engine client = null;
    public AudioDevice playSink = null;
    public AudioRecorder recordSink = null;
    public int queueId = 0;
    public int type = 0;
    /**
     * Once-per-queue reporting progress: addPacket raises it to 3 and the consumer loop raises it
     * to 4, each time while the sink owner's mode is in [11, 15).
     */
    public int reportState = 0;
    public boolean clearRequested = false;
    public boolean dropRequested = false;
    public long lastActivity = 0;
    public long statCount = 0;
    public long statLengthSum = 0;
    public long statTimeSum = 0;
    /**
     * processStart, processTime and processStage time each packet; processStage limits the verbose
     * process logging to the first packet unless the log level is 11 or higher.
     */
    public long processStart = 0;
    public long processTime = 0;
    public int processStage = 0;
    /**
     * Exponential average of added packet lengths, seeded by the first packet whose length is
     * positive.
     */
    public int avgPacketSize = 64;
    public boolean sizeInitialized = false;
    /**
     * Set by takePacket each time the consumer waits on an empty list; addPacket uses the time
     * since then to decide how hard to trim on overflow.
     */
    public long emptySince = 0;
    public int overflowCount = 0;
    /**
     * Back-pressure score that addPacket raises while the list is over a third of queueLimit and
     * lets decay once it shrinks.
     */
    public int penalty = 0;
    public boolean firstPacket = true;
    /**
     * Shared across all instances; each constructor bumps it to give the new queue its queueId.
     */
    public static int queueCount = 0;

    /////////////////////////////////////////
    // RecEncode, RecSend, PlayDecode, PlayIO, RecPreprocess
    public static String typeName(int queueType) {
        // Indexes 0 to 4 match the dispatch cases in processPacket and the slots of the engine's
        // queueStats array.
        switch (queueType) {
            case 0:
                return "PlayDecode";
            case 1:
                return "PlayIO";
            case 2:
                return "RecPreprocess";
            case 3:
                return "RecEncode";
            case 4:
                return "RecSend";

            default:
                return "Unknown";
        }
    }

    public String typeLabel() {
        return AudioQueue.typeName(type);
    }

    public void log(int logLevel, String message) {
        if (this.client != null) {
            // Levels 0 and 1 always pass; higher levels pass only up to the engine's configured
            // level.
            if (logLevel <= 1 || (logLevel <= this.client.logLevel)) {
                // Urgent messages at low engine verbosity go straight to the engine without the
                // queue-state suffix.
                if (logLevel < 2 && this.client.logLevel <= 5) {
                    this.client.log(logLevel, message, false);

                    return;
                }

                // At verbose engine levels, the message goes through the attached sink's own log,
                // with count and size appended. Playback wins if both sinks are set.
                if (this.client.logLevel >= 5) {
                    if (this.playSink != null) {
                        message = message + " [audioqueue " + typeLabel() + " packetcount: " + Integer.toString(packetCount())
                            + " packetsize: " + Integer.toString(packetSize()) + "]";
                        this.playSink.log(logLevel, message);

                        return;
                    }
                    if (this.recordSink != null) {
                        message = message + " [audioqueue " + typeLabel() + " packetcount: " + Integer.toString(packetCount())
                            + " packetsize: " + Integer.toString(packetSize()) + "]";
                        this.recordSink.log(logLevel, message);

                        return;
                    }
                }

                message = message + " [audioqueue " + typeLabel() + " packetcount: " + Integer.toString(packetCount()) + " packetsize: "
                    + Integer.toString(packetSize()) + "]";
                this.client.log(logLevel, message, false);
            }
        }
    }

    /**
     * Stores the average processing time in the engine's queueStats slot for this type, logs the
     * averages, then resets the sums so each call covers one interval. Does nothing below log
     * level 5 or when no packet was counted.
     */
    public void logStats() {
        try {
            if ((this.client.logLevel >= 5) && (statCount > 0)) {
                if (this.client.queueStats == null) {
                    // Slots start at -1, meaning no data yet for that queue type. A type outside 0
                    // to 4 throws, and the catch below ignores it.
                    this.client.queueStats = new int[5];

                    for (int i = 0; i < 5; i++) {
                        this.client.queueStats[i] = -1;
                    }
                }

                this.client.queueStats[this.type] = (int) (statTimeSum / statCount);
                if (this.client.logLevel >= 5) {
                    log(5, "EVENT, audio queue stats avglength: " + Long.toString(statLengthSum / statCount) + " avgtime: "
                            + Long.toString(statTimeSum / statCount) + " allpackets: " + Long.toString(statCount));
                }

                statCount = 0;
                statLengthSum = 0;
                statTimeSum = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stats are logged only on the first call, because stopped is set right after. Setting stopped
     * makes takePacket's wait loop and run's loop exit.
     */
    public void shutdown() {
        try {
            if (!stopped) {
                logStats();
            }

            this.stopped = true;
            try {
                // without the monitor held this throws, and a marker packet wakes the consumer instead
                if (this.packets != null) {
                    this.packets.notifyAll();
                }
            } catch (Throwable stopFallback) {
                // A packet with this port and a null payload is the stop marker: takePacket turns
                // it into null instead of handing it on for processing.
                AudioPacketInfo stopInfo = new AudioPacketInfo();
                stopInfo.port = 98222;
                addPacket(stopInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the oldest packets until at most desired remain. For example, 10 queued with desired
     * 4 removes 6 from the head. If desired is not below the current size, it returns early
     * without the second activity stamp.
     */
    public void trimToKeep(int desired) {
        try {
            if (this.client.logLevel >= 9) {
                log(9, "EVENT, audio queue dropp keep: " + Integer.toString(desired));
            }

            this.lastActivity = SystemClock.elapsedRealtime();
            synchronized (this.packets) {
                int removeCount = this.packets.size() - desired;
                if (removeCount < 1) {
                    return;
                }
                for (int i = 0; i < removeCount; i++) {
                    this.packets.remove(0);
                }
            }

            this.lastActivity = SystemClock.elapsedRealtime();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only raises a flag. The consumer loop in run then discards the packet it takes plus the head
     * and possibly a middle packet; source appears only in the log.
     */
    public void requestDrop(int source) {
        if (this.client.logLevel >= 9) {
            log(9, "EVENT, audio queue dropp a from: " + Integer.toString(source));
        }
        this.dropRequested = true;
        this.lastActivity = SystemClock.elapsedRealtime();
    }

    /**
     * Sets clearRequested for the consumer loop, which empties the list on its next pass. The
     * early return in packetCount makes the queue read as empty until then.
     */
    public void clearAll(int source) {
        try {
            if (this.client.logLevel >= 9) {
                log(9, "EVENT, audio queue clear all a from: " + Integer.toString(source));
            }

            this.clearRequested = true;
            this.lastActivity = SystemClock.elapsedRealtime();
            this.packets.notifyAll();
        } catch (Throwable ignored) {
        }
    }

    /**
     * False before any activity was recorded; otherwise true when the last drop, clear or trim
     * happened under 100 ms ago.
     */
    public boolean isRecentlyActive() {
        if (this.lastActivity == 0) {
            return false;
        }
        return ((Engine.nowMillis() - this.lastActivity < 100)) && (SystemClock.elapsedRealtime() - this.lastActivity >= 0);
    }

    /**
     * Predicts the count after a pending drop is carried out. The consumer discards the packet it
     * takes, then the head, then a middle packet if more than 3 remain. For example, 6 queued
     * reads as 3. A failure answers 1, not 0.
     */
    public int packetCount() {
        try {
            if (this.clearRequested) {
                return 0;
            }

            int total = this.packets.size();
            if (this.dropRequested && total > 0) {
                total -= 1;
                if (total > 0) {
                    total -= 1;
                }
                if (total > 3) {
                    total -= 1;
                }
            }
            return total;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Blends the average length of processed packets with the add-side average. For example, 3200
     * bytes over 10 packets gives 320; with avgPacketSize 160 the result is (320 + 160) / 2 = 240.
     * It falls back to avgPacketSize, then to 64, when the result is not positive.
     */
    public int packetSize() {
        try {
            int value = 0;
            if (statCount > 0) {
                value = (int) (((statLengthSum / statCount) + this.avgPacketSize) / 2);
            }
            if (value < 1) {
                value = this.avgPacketSize;
            }
            if (value < 1) {
                value = 64;
            }
            return value;
        } catch (Throwable ignored) {
            return this.avgPacketSize;
        }
    }

    /**
     * Rough byte backlog: the predicted count times the blended size, so a pending drop already
     * lowers it.
     */
    public int bufferedBytes() {
        return packetCount() * packetSize();
    }

    /**
     * Blocks the consumer until a packet arrives or the queue stops. It returns null when stopped
     * with nothing queued, for the stop marker, and on any error.
     */
    public AudioPacketInfo takePacket() {
        try {
            if (this.packets == null) {
                return null;
            }

            synchronized (this.packets) {
                // Timed waits recheck stopped even if no notify arrives. The poll shortens from
                // 100 ms to 10 ms while the engine is shutting down.
                while ((this.packets != null) && this.packets.isEmpty() && !this.stopped) {
                    this.emptySince = Engine.nowMillis();
                    // Emptying the list clears any back-pressure built up in addPacket.
                    this.penalty = 0;
                    if (this.client.shuttingDown) {
                        this.packets.wait(10);
                    } else {
                        this.packets.wait(100);
                    }
                }

                if ((this.packets == null) || this.packets.isEmpty()) {
                    return null;
                }

                AudioPacketInfo packet = (AudioPacketInfo) this.packets.remove(0);
                if ((packet != null) && (packet.port == 98222) && (packet.payload == null)) {
                    return null;
                }

                return packet;
            }
        } catch (Throwable throwable) {
            if (!this.client.shuttingDown) {
                this.client.logException(3, "AudioQueueGetData", throwable);
            }
            return null;
        }
    }

    /**
     * Returns false without touching a sink when stopped, when the sink needed for this type is
     * missing, or on an exception. Otherwise it returns the decode result for type 0 and true for
     * the other types.
     */
    public boolean processPacket(AudioPacketInfo packet) {
        try {
            if (this.stopped) {
                return false;
            }

            this.processStart = Engine.nowMillis();
            if (this.client.logLevel >= 5) {
                if ((this.processStage < 1) || (this.client.logLevel >= 11)) {
                    log(5, "EVENT, AudioQueue process " + packet.describe());
                }
            }
            if (this.processStage < 1) {
                this.processStage = 1;
            }

            boolean result = true;
            switch (this.type) {
                case 0:
                    if (this.playSink != null) {
                        // Only the decode stage passes the packet's RTP, completeness, address and
                        // ignore flags. The other stages get just the payload, its length and, for
                        // raw play, the port.
                        result = this.playSink.playPacket(packet.payload, packet.length, packet.isComplete, packet.isRtp, packet.address, packet.port, packet.isIgnored);
                    } else {
                        return false;
                    }
                    break;

                case 1:
                    if (this.playSink != null) {
                        this.playSink.playRaw(packet.payload, packet.length, packet.port);
                    } else {
                        return false;
                    }
                    break;

                case 2:
                    if (this.recordSink != null) {
                        this.recordSink.preprocess(packet.payload, packet.length);
                    } else {
                        return false;
                    }
                    break;

                case 3:
                    if (this.recordSink != null) {
                        this.recordSink.encode(packet.payload, packet.length);
                    } else {
                        return false;
                    }
                    break;

                case 4:
                    if (this.recordSink != null) {
                        this.recordSink.send(packet.payload, packet.length);
                    } else {
                        return false;
                    }
                    break;

                default:
                    log(3, "WARNING, invalid audioqueue type " + Integer.toString(this.type));
                    break;
            }

            // Timing and statistics are collected only at log level 5 or higher, so logStats has
            // data only at that verbosity.
            if (this.client.logLevel >= 5) {
                this.processTime = SystemClock.elapsedRealtime() - this.processStart;
                // Any packet that took over 800 ms is logged as a warning. Otherwise only the
                // first timing is logged, or slow packets at level 11 or higher.
                if ((this.client.logLevel >= 3) && (this.processTime > 800)) {
                    log(3, "WARNING, AudioQueue process took " + Long.toString(this.processTime) + " msec for " + packet.describe());
                } else if (this.client.logLevel >= 5) {
                    if ((this.processStage < 2) || ((this.processTime > 10) && (this.client.logLevel >= 11))) {
                        log(3, "EVENT, AudioQueue process took " + Long.toString(this.processTime) + " msec for " + packet.describe());
                    }
                }

                if (this.processStage < 2) {
                    this.processStage = 2;
                }

                // Packets shorter than 10 bytes are left out of the averages so tiny fragments do
                // not skew packetSize and logStats.
                if (packet.length >= 10) {
                    this.statLengthSum += packet.length;
                    this.statCount += 1;
                    this.statTimeSum += this.processTime;
                }
            }

            return result;
        } catch (Throwable throwable) {
            this.client.logException(3, "AudioQueueProcess", throwable);
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // Registration failure ends the thread before the loop starts, so nothing will consume
            // this queue.
            this.client.registerThread("AudioQueue_" + typeLabel());
            if (this.client.logLevel >= 5) {
                log(5, "EVENT, start audio queue");
            }
            this.reportState = 0;
        } catch (Throwable throwable) {
            Engine.logFatal("FATALCATCH: gh45fff");

            return;
        }

        try {
            do {
                if (this.stopped) {
                    break;
                }

                // code reported when this pass fails
                int method = 17;
                try {
                    int dropMethod = 1;
                    if (this.clearRequested) {
                        this.clearRequested = false;
                        if (this.client.logLevel >= 9) {
                            log(9, "EVENT, audio queue clear all b");
                        }
                        method = 101;

                        // Clearing an already empty list turns into a drop request, so a packet
                        // that arrives during the wait below is discarded too.
                        if (!this.packets.isEmpty()) {
                            method = 102;
                            synchronized (this.packets) {
                                this.packets.clear();
                            }
                        } else {
                            this.dropRequested = true;
                        }
                        this.lastActivity = Engine.nowMillis();
                        if (this.stopped) {
                            break;
                        }
                    }

                    AudioPacketInfo packet = this.takePacket();
                    method = 18;

                    // A drop discards the packet just taken, then the head, then the middle packet
                    // if more than 3 remain. These removals match what packetCount predicts.
                    if (this.dropRequested || this.clearRequested) {
                        this.lastActivity = Engine.nowMillis();
                        packet = null;
                        if (!this.packets.isEmpty()) {
                            method = 102;
                            synchronized (this.packets) {
                                if (this.packets.size() > 0) {
                                    dropMethod = 2;
                                    this.packets.remove(0);
                                    if (this.packets.size() > 3) {
                                        dropMethod = 3;
                                        this.packets.remove(this.packets.size() / 2);
                                    }
                                }
                            }
                        }

                        // One request is handled per pass; flags set again later cause another
                        // drop on a later pass.
                        this.dropRequested = false;
                        this.lastActivity = Engine.nowMillis();
                        if (this.client.logLevel >= 9) {
                            log(9, "EVENT, audio queue dropp b " + Engine.intToString(dropMethod));
                        }
                    }

                    // Null means a timeout, a stop, the stop marker or a discarded packet; the
                    // loop goes back to recheck stopped.
                    if (packet == null) {
                        continue;
                    }

                    if (this.stopped) {
                        break;
                    }

                    // The first processed packet reports once per queue while the owner's mode is
                    // in [11, 15); reportState 4 stops later reports.
                    if (this.reportState < 4) {
                        if ((this.playSink != null) && (this.playSink.owner != null) && (this.playSink.owner.mode >= 11) && (this.playSink.owner.mode < 15)) {
                            this.reportState = 4;
                            method = 104;
                            this.client.reportOnce("audioqueue2 " + typeLabel());
                        } else if ((this.recordSink != null) && (this.recordSink.owner != null) && (this.recordSink.owner.mode >= 11) && (this.recordSink.owner.mode < 15)) {
                            this.reportState = 4;
                            method = 104;
                            this.client.reportOnce("audioqueue3 " + typeLabel());
                        }
                    }

                    method = 19;
                    this.processPacket(packet);
                } catch (Throwable throwable) {
                    // A failed pass is logged and followed by a 20 ms pause, unless stopped, so a
                    // repeating error does not spin the loop.
                    this.client.logException(3, "AudioQueuethread " + Engine.intToString(method), throwable);
                    if (!this.stopped) {
                        Engine.sleep(20L);
                    }
                }
            } while (true);

            if (!this.client.shuttingDown && (this.client.logLevel >= 5)) {
                log(5, "EVENT, stop audio queue " + Engine.intToString(this.queueId));
            }

            // Runs even when the loop ended on stopped, logging stats only if nobody else stopped
            // the queue first and waking any other waiter.
            shutdown();
        } catch (Throwable throwable) {
            Engine.logFatal("FATALCATCH: gh45fff");
        }
    }

    /**
     * The playback target is preferred when both targets are given, and the engine is taken from
     * whichever target is used.
     */
    public AudioQueue(AudioDevice playTarget, AudioRecorder recodTarget, int type) {
        try {
            this.type = type;
            if (playTarget != null) {
                this.playSink = playTarget;
                this.client = playTarget.engine;
            } else if (recodTarget != null) {
                this.recordSink = recodTarget;
                this.client = recodTarget.engine;
            } else {
                if (this.client.logLevel >= 5) {
                    log(5, "WARNING, invalid AudioQueue ctor call");
                }
            }

            // The list is created after the sinks are set, so addPacket and takePacket only see a
            // non-null list once construction reaches this line.
            this.packets = Collections.synchronizedList(new LinkedList());
            queueCount += 1;
            this.queueId = queueCount;
            if (this.client.logLevel >= 5) {
                log(5, "EVENT, create new audio queue " + Engine.intToString(this.queueId));
            }
        } catch (Throwable throwable) {
            Engine.logFatal("FATALCATCH: gh45ftttwff");
        }
    }

    /**
     * Returns true once the packet is in the list, even if the notify then throws. It returns
     * false for a null packet or list, or when an earlier step fails.
     */
    public boolean addPacket(AudioPacketInfo packet) {
        boolean result = false;
        try {
            if (this.packets != null) {
                if (packet != null) {
                    if ((this.client.logLevel >= 5) && (this.firstPacket || this.client.logLevel >= 11)) {
                        log(5, "EVENT, AudioQueue add " + packet.describe());
                    }

                    this.firstPacket = false;
                    if (packet.length > 0) {
                        if (!this.sizeInitialized) {
                            this.avgPacketSize = packet.length;
                            this.sizeInitialized = true;
                        } else {
                            // Weighted 4:1 toward history. For example, 160 followed by a 320-byte
                            // packet gives (640 + 320) / 5 = 192.
                            this.avgPacketSize = (this.avgPacketSize * 4 + packet.length) / 5;
                        }
                    }

                    synchronized (this.packets) {
                        int sizeCurrent = this.packets.size();
                        // Size checks run before the new packet is added. With queueLimit 30, 11
                        // queued adds 1 penalty, 16 adds 3, and 31 also triggers the drop below.
                        if (((sizeCurrent * 3) > this.client.queueLimit) && !this.stopped && !this.client.shuttingDown) {
                            this.penalty += 1;
                            if ((sizeCurrent * 2) > this.client.queueLimit) {
                                this.penalty += 2;
                                if (sizeCurrent > this.client.queueLimit) {
                                    try {
                                        int dropCount;
                                        // The overflow count decays with how long ago the consumer
                                        // last found the list empty. Under 10 s it resets, under
                                        // 30 s it is capped at 3 and reduced by 1, and under 60 s
                                        // it is reduced by 1. After that, or if the list was never
                                        // empty, it keeps growing.
                                        if ((this.overflowCount > 0) && (this.emptySince != 0)) {
                                            if (SystemClock.elapsedRealtime() - this.emptySince < 10000) {
                                                this.overflowCount = 0;
                                            } else if (SystemClock.elapsedRealtime() - this.emptySince < 30000) {
                                                if (this.overflowCount > 3) {
                                                    this.overflowCount = 3;
                                                }
                                                this.overflowCount -= 1;
                                            } else if (SystemClock.elapsedRealtime() - this.emptySince < 60000) {
                                                this.overflowCount -= 1;
                                            }
                                        }

                                        this.overflowCount += 1;
                                        this.penalty = 150;
                                        // When an owner's mode is below 12, or a recording stage
                                        // runs in fastMode, only the 4 newest packets are kept.
                                        // Otherwise repeated overflows without a recent empty list
                                        // drop two thirds, then half, then one third.
                                        if (((this.recordSink != null) && (this.recordSink.owner != null) && (this.recordSink.owner.mode < 12))
                                                || ((this.playSink != null) && (this.playSink.owner != null) && (this.playSink.owner.mode < 12))
                                                || (((this.type == 2) || (this.type == 3) || (this.type == 4)) && (this.recordSink != null) && (this.recordSink.owner != null) && (this.recordSink.owner.config != null) && this.recordSink.owner.config.fastMode)) {
                                            dropCount = sizeCurrent - 4;
                                        } else if ((this.overflowCount > 2) && ((this.emptySince == 0) || (SystemClock.elapsedRealtime() - this.emptySince > 40000))) {
                                            dropCount = (sizeCurrent * 2) / 3;
                                        } else if ((this.overflowCount > 1) && ((this.emptySince == 0) || (SystemClock.elapsedRealtime() - this.emptySince > 20000))) {
                                            dropCount = sizeCurrent / 2;
                                        } else {
                                            dropCount = sizeCurrent / 3;
                                        }

                                        if (this.client.logLevel >= 3) {
                                            log(3, "WARNING," + typeLabel() + " queue size overflow " + Integer.toString(this.packets.size()) + " (" + Integer.toString(packetSize()) + "). dropp " + Integer.toString(dropCount) + " packets");
                                        }

                                        // If the removals fail to bring the size down to this
                                        // target, the whole list is cleared instead.
                                        int targetSize = this.packets.size() - dropCount;
                                        for (int i = 0; i < dropCount; i++) {
                                            this.packets.remove(0);
                                        }

                                        if (this.packets.size() > targetSize) {
                                            if (this.client.logLevel >= 3) {
                                                log(3, "WARNING," + typeLabel() + " queue remove failed (" + Integer.toString(this.packets.size()) + "/" + Integer.toString(targetSize) + ")");
                                            }

                                            this.packets.clear();
                                        }
                                    } catch (Throwable addThrow) {
                                        this.client.logException(3, "AudioQueueAddDataOverflow", addThrow);
                                        try {
                                            this.packets.clear();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                            }

                            // After an overflow sets the penalty to 150, each later add above half
                            // the limit adds 3. The 17th such add reaches 201 and drops the oldest
                            // packet, unless the list was empty within the last 20 s.
                            if ((this.penalty > 200) && ((this.emptySince == 0) || (SystemClock.elapsedRealtime() - this.emptySince > 20000))) {
                                if (this.client.logLevel >= 5) {
                                    log(5, "EVENT," + typeLabel() + " queue size is " + Integer.toString(this.packets.size()) + " (" + Integer.toString(packetSize()) + "). dropp one packet on subshigh " + Integer.toString(this.penalty));
                                }

                                this.penalty = 150;
                                try {
                                    this.packets.remove(0);
                                } catch (Throwable ignored) {
                                }
                            }
                        } else if (this.penalty > 0) {
                            // Below a third of the limit the penalty decays. An empty list resets
                            // it, fewer than 4 packets caps it at 100 and halves it, and under a
                            // fifth of the limit caps it at 160 and lowers it by 1. Between a
                            // fifth and a third it stays as is.
                            if (sizeCurrent < 1) {
                                this.penalty = 0;
                            } else if (sizeCurrent < 4) {
                                if (this.penalty > 100) {
                                    this.penalty = 100;
                                }
                                this.penalty /= 2;
                            } else if (sizeCurrent < (this.client.queueLimit / 5)) {
                                if (this.penalty > 160) {
                                    this.penalty = 160;
                                }
                                this.penalty -= 1;
                            }
                        }

                        this.packets.add(packet);

                        try {
                            // Called inside the synchronized block, so the monitor is held and a
                            // consumer waiting in takePacket wakes at once.
                            this.packets.notifyAll();
                            result = true;
                        } catch (Throwable notifyThrow) {
                            result = true;
                            throw notifyThrow;
                        }
                    }

                    try {
                        // First-add report, sent at most once while reportState is below 3 and the
                        // sink owner's mode is in [11, 15).
                        if ((this.reportState < 3) && !this.stopped) {
                            if (!this.client.shuttingDown) {
                                if ((this.playSink != null) && (this.playSink.owner != null) && (this.playSink.owner.mode >= 11) && (this.playSink.owner.mode < 15)) {
                                    this.reportState = 3;
                                    this.client.reportOnce("audioqueue02 " + typeLabel());
                                } else if ((this.recordSink != null) && (this.recordSink.owner != null) && (this.recordSink.owner.mode >= 11) && (this.recordSink.owner.mode < 15)) {
                                    this.reportState = 3;
                                    this.client.reportOnce("audioqueue03 " + typeLabel());
                                }
                            }
                        }
                    } catch (Throwable reportThrow) {
                        this.client.logException(3, "AudioQueueAddData", reportThrow);
                    }
                }
            }
        } catch (Throwable throwable) {
            this.client.logException(3, "AudioQueueAddData", throwable);
        }

        return result;
    }
}
