/*
 * Mutable state of four fixed-size coefficient arrays, eight int fields and a history reference.
 * reset zeroes all of it in place and drops history. copyFrom makes this instance match another
 * while keeping its own arrays.
 */
package app.codec.opus;

import java.util.Arrays;

public class LpcState {
    /**
     * The coefficient arrays are final and only ever filled in place, so references taken to them
     * stay valid across reset and copyFrom.
     */
    public final int[] coeffsA = new int[6];
    public final int[] coeffsB = new int[36];
    public final short[] coeffsC = new short[36];
    public final short[] coeffsD = new short[48];

    public int gainA;
    public int gainB;
    public int stage;
    public int shift;
    public int order;
    public int count;
    public int lastIndex;
    public int flags;
    public short[] history;

    public LpcState() {
        gainA = 0;
        gainB = 0;
        stage = 0;
        shift = 0;
        order = 0;
        count = 0;
        lastIndex = 0;
        flags = 0;
        history = null;
    }

    public void reset() {
        Arrays.fill(coeffsA, 0, 6, 0);
        Arrays.fill(coeffsB, 0, 36, 0);
        Arrays.fill(coeffsC, 0, 36, (short) 0);
        Arrays.fill(coeffsD, 0, 48, (short) 0);

        gainA = 0; gainB = 0; stage = 0; shift = 0; order = 0; count = 0; lastIndex = 0; flags = 0; history = null;
    }

    /**
     * Coefficients are copied element by element, but history is shared by reference, so both
     * states then point at the same history array.
     */
    public void copyFrom(LpcState other) {
        gainA = other.gainA;
        gainB = other.gainB;
        stage = other.stage;
        shift = other.shift;
        order = other.order;
        count = other.count;
        lastIndex = other.lastIndex;
        flags = other.flags;
        history = other.history;

        System.arraycopy(other.coeffsA, 0, coeffsA, 0, 6);
        System.arraycopy(other.coeffsB, 0, coeffsB, 0, 36);
        System.arraycopy(other.coeffsC, 0, coeffsC, 0, 36);
        System.arraycopy(other.coeffsD, 0, coeffsD, 0, 48);
    }
}
