/*
 * Scratch state of three 2-entry and five 4-entry int arrays, a last sample value and a phase. The
 * arrays are final, so reset zeroes every field in place, and references held elsewhere keep
 * pointing at the cleared arrays.
 */
package app.codec.opus;

import java.util.Arrays;

public class ResamplerScratch {
    public final int[] stage2A = new int[2];
    public final int[] stage2B = new int[2];
    public final int[] stage2C = new int[2];
    public final int[] stage4A = new int[4];
    public final int[] stage4B = new int[4];
    public final int[] stage4C = new int[4];
    public final int[] stage4D = new int[4];
    public final int[] stage4E = new int[4];

    public short lastValue;
    public int phase;

    public ResamplerScratch() {
        lastValue = 0;
        phase = 0;
    }

    public void reset() {
        Arrays.fill(stage2A, 0, 2, 0);
        Arrays.fill(stage2B, 0, 2, 0);
        Arrays.fill(stage2C, 0, 2, 0);
        Arrays.fill(stage4A, 0, 4, 0);
        Arrays.fill(stage4B, 0, 4, 0);
        lastValue = 0;
        Arrays.fill(stage4C, 0, 4, 0);
        Arrays.fill(stage4D, 0, 4, 0);
        Arrays.fill(stage4E, 0, 4, 0);
        phase = 0;
    }
}
