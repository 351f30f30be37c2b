package app.codec.opus;

/**
 * Fixed-point helpers of the SILK layer.
 */
public class OpusMath {

    /**
     * Fails on a broken precondition of the fixed-point code.
     */
    public static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("opus: precondition failed");
    }

    /**
     * (a * (short) b) >> 16, the SILK SMULWB: a times the low 16 bits of b, in Q16.
     */
    public static int multiplyQ16(int a, int b) {
        return (int) ((a * (long) ((short) b)) >> 16);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }
}
