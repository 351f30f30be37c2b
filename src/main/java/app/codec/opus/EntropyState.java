/*
 * Mutable state of a 512-entry short table, a 17-entry count array and five int fields. reset
 * zeroes all of them in place, keeping the same arrays.
 */
package app.codec.opus;

import java.util.Arrays;

public class EntropyState {
    public final short[] table = new short[512];
    public final int[] counts = new int[17];

    public int index;
    public int pos;
    public int marker;
    public int flag;
    public int level;

    public EntropyState() {
        index = 0;
        pos = 0;
        marker = 0;
        flag = 0;
        level = 0;
    }

    public void reset() {
        Arrays.fill(table, 0, 512, (short) 0);
        Arrays.fill(counts, 0, 17, 0);
        
        index = 0; pos = 0; marker = 0; flag = 0; level = 0;
    }
}
