/*
 * Plain server entry. The rank and retry counters start at -1, and the creation timestamp is set
 * in the constructor.
 */
package app.tunnel;

public class ServerRecord {
    public int rank = -1;
    public int retries = -1;
    public boolean enabled = true;

    public AudioSession endpoint = null;
    public String host = "";
    public String domain = "";
    public String ip = "";
    public String label = "";

    public long createdTime = 0;

    public ServerRecord() {
        createdTime = Engine.nowMillis();
    }
}
