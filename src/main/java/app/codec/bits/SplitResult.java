/*
 * Holds the high and low parts returned by BitBuffer.split.
 */
package app.codec.bits;

public class SplitResult {
    public int high, low;

    public SplitResult() {
        high = 0;
        low = 0;
    }
}
