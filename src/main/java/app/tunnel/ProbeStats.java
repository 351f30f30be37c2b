/*
 * Plain holder for a labelled count with first, last and accumulated time values.
 */
package app.tunnel;

public class ProbeStats {
    public String label = "";
    public long count = 0;
    public long firstTime = 0;
    public long lastTime = 0;
    public long totalTime = 0;
}
