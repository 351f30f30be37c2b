/*
 * Counts changes within a one-minute window and latches into a blocked state once the count
 * reaches the per-minute maximum. Callers report each change through recordChange and check
 * isAllowed. Once blocked, recordChange ignores further calls, and nothing in this class clears
 * blockedSince.
 */
package app.tunnel;

import android.os.SystemClock;

public class ChangeLimiter {
    public long maxChangesPerMin = 60;
    public long changeCount = 0;
    public long windowStart = 0;
    public long blockDuration = 0;
    public long blockedSince = 0;
    public String name = "";
    /**
     * May be null, in which case log writes nothing.
     */
    public Engine owner = null;

    public ChangeLimiter(Engine owner, long maxChangesPerMin, String name) {
        super();
        this.owner = owner;
        this.maxChangesPerMin = maxChangesPerMin;
        this.blockDuration = 0;
        this.windowStart = Engine.nowMillis();
        this.name = name;
    }

    public void log(int level, String preamble) {
        // Writes only when level is at or below the owner's log level. The last figure in the
        // message is the whole seconds since the window started.
        if (this.owner != null && level <= this.owner.logLevel) {
            this.owner.log(level, preamble + " [changelimiter " + this.name + " maxchangepermin: " + this.maxChangesPerMin + ", changedcount: " + this.changeCount + " blockdfor: " + Long.toString(this.blockDuration) + " lastchanged: " + Long.toString((SystemClock.elapsedRealtime() - this.windowStart) / 1000) + "", false);
        }
    }

    public void recordChange() {
        // Once blocked, changes are neither counted nor moved into a new window.
        if (this.blockedSince != 0) return;

        // start a new one-minute window
        if ((Engine.nowMillis() - this.windowStart) > 60000 ||
                (SystemClock.elapsedRealtime() - this.windowStart) < 0
                ) {
            // The window restarts after more than 60000 ms, or when the stored start lies ahead of
            // elapsedRealtime. The initial start comes from Engine.nowMillis, while restarts use
            // elapsedRealtime.
            this.windowStart = SystemClock.elapsedRealtime();
            this.changeCount = 0;
        }

        this.changeCount++;

        // Blocking triggers on reaching the limit, not on exceeding it: with the default of 60,
        // the 60th change in one window blocks.
        if (this.changeCount >= this.maxChangesPerMin) {
            this.blockedSince = SystemClock.elapsedRealtime();
            String desc = "";
            if (this.name.length() > 0) {
                desc = " for " + this.name;
            }
            log(3, "EVENT,(warn) blocking changes" + desc + " (" + Long.toString(this.changeCount) + ")");
        }
    }

    public boolean isAllowed() {
        return this.blockedSince == 0;
    }
}
