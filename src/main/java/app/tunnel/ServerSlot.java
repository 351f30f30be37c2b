/*
 * Describes one server candidate: a state code, ports, and try, connect and working counters, plus
 * a unique id taken from a static counter at construction. stateName maps state codes 0 to 8 to
 * names, and codes 1 and 2 count as final. loadStats and saveStats move the three counters through
 * the owning Engine's integer settings, under keys built from the slot key and, optionally, the
 * local user id.
 */
package app.tunnel;

public class ServerSlot {
    public boolean enabled = false;

    /**
     * Shared by all slots and incremented before use, so the first slot gets id 1.
     */
    public static int nextId = 0;
    public int state = 0;
    public int lastError = -3;
    public String key = "";
    public byte[] payload = null;
    public int primaryPort = -1;
    public int backupPort = -1;
    public int altPort = -1;
    public int proxyPort = -1;
    public String host = "";
    public int tryCount = 0;
    public int errorCount = 0;
    public int connectCount = 0;
    public int workingCount = 0;


    public int minPort = -1;
    public int maxPort = -1;
    public Engine owner = null;
    public int id = 0;

    public ServerSlot(Engine owner) {
        this.owner = owner;
        this.id = ++nextId;
    }


    // states 1 (SRV_MAIN_FIN) and 2 (SRV_BACKUP_FIN) are final
    public static boolean isFinalState(int state) {
        return (state == 1 || state == 2) ? true : false;
    }

    // uses chkstate when it lies between 1 and 7, otherwise the current state
    public String stateName(int chkstate) {
        int state = this.state;
        // An argument of 8 cannot override, although 8 still has a name when it is the current
        // state. For example, stateName(8) with state 3 returns SRV_MAIN.
        if (0 < chkstate && chkstate < 8) {
            state = chkstate;
        }
        switch (state) {
            case 0:
                return "SRV_UNKNOWN";
            case 1:
                return "SRV_MAIN_FIN";
            case 2:
                return "SRV_BACKUP_FIN";
            case 3:
                return "SRV_MAIN";
            case 4:
                return "SRV_ALTIP";
            case 5:
                return "SRV_BACKUP";
            case 6:
                return "SRV_JPROXY_BUILTIN";
            case 7:
                return "SRV_JPROXY_DYNAMIC";
            case 8:
                return "SRV_MAX";
        }
        // Any state outside 0 to 8, including negative values, falls through to SRV_INVALID.
        return "SRV_INVALID";
    }

    public String currentStateName() {
        // -1 never passes the override test, so this always names the current state.
        return stateName(-1);
    }

    public boolean isFinal() {
        // Applies the same test as isFinalState to this slot's own state.
        return (state == 1 || state == 2) ? true : false;
    }

    public void loadStats(boolean byLocalUserID) {
        // Key "a" gives names such as encv2_srv_a_stat_trycount, with the user id inserted after
        // "a_" when byLocalUserID is true. loadStats and saveStats must use the same flag to reach
        // the same entries.
        String prefix = "encv2_srv_" + this.key + "_";
        if (byLocalUserID) {
            prefix = prefix + this.owner.getLocalUserId() + "_";
        }
        // The current counter values are passed as the fallback arguments.
        this.tryCount = this.owner.getIntSetting(prefix + "stat_trycount", this.tryCount);
        this.connectCount = this.owner.getIntSetting(prefix + "stat_connect", this.connectCount);
        this.workingCount = this.owner.getIntSetting(prefix + "stat_working", this.workingCount);
    }

    public void saveStats(boolean byLocalUserID) {
        String prefix = "encv2_srv_" + this.key + "_";
        if (byLocalUserID) {
            prefix = prefix + this.owner.getLocalUserId() + "_";
        }
        // errorCount is neither saved nor loaded; only these three counters persist.
        this.owner.putIntSetting(prefix + "stat_trycount", this.tryCount);
        this.owner.putIntSetting(prefix + "stat_connect", this.connectCount);
        this.owner.putIntSetting(prefix + "stat_working", this.workingCount);
    }
}
