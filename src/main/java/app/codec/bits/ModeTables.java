package app.codec.bits;

/**
 * Constants of the iLBC frame modes (RFC 3951) that CodecTables reads: the sizes of the 20 ms and
 * 30 ms modes and their unequal-level-protection bit allocation. Each allocation row gives, for
 * one parameter, its bits in each of the maxSize classes (two trailing zero entries pad it).
 */
public class ModeTables {
    /** Protection classes (ULP_CLASSES). */
    public static final int maxSize = 3;
    /** Codebook stages (CB_NSTAGES). */
    public static final int rowCount = 3;
    /** Most subframes of a frame (NSUB_MAX). */
    public static final int depthCount = 6;

    // 20 ms mode: samples, subframes, analysis subframes, LPC sets, bytes, 16-bit words and
    // start-state length of a frame
    public static final int bandCount20 = 160;
    public static final int channelCount20 = 4;
    public static final int frameCount20 = 2;
    public static final int pitchCount20 = 1;
    public static final int bandStride20 = 38;
    public static final int flag20 = 19;
    public static final int orderCount20 = 57;

    // 30 ms mode, in the same order
    public static final int bandCount30 = 240;
    public static final int channelCount30 = 6;
    public static final int frameCount30 = 4;
    public static final int pitchCount30 = 2;
    public static final int bandStride30 = 50;
    public static final int flag30 = 25;
    public static final int orderCount30 = 58;

    /** LSF bits of the six LSF splits. */
    public static final int[][] codebook20 = {
        {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}, {7, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}
    };
    public static final int[][] codebook30 = {
        {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}, {7, 0, 0, 0, 0},
        {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}, {7, 0, 0, 0, 0}
    };

    /** Start state: position (A), which half comes first (B), scale (C) and bits per sample (D). */
    public static final int[] offsetsA20 = {2, 0, 0, 0, 0};
    public static final int[] offsetsB20 = {1, 0, 0, 0, 0};
    public static final int[] offsetsC20 = {6, 0, 0, 0, 0};
    public static final int[] offsetsD20 = {0, 1, 2, 0, 0};
    public static final int[] offsetsA30 = {3, 0, 0, 0, 0};
    public static final int[] offsetsB30 = {1, 0, 0, 0, 0};
    public static final int[] offsetsC30 = {6, 0, 0, 0, 0};
    public static final int[] offsetsD30 = {0, 1, 2, 0, 0};

    /** Extra codebook of the start state's remainder: index (A) and gain (B) bits per stage. */
    public static final int[][] weightsA20 = {{6, 0, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}};
    public static final int[][] weightsB20 = {{2, 0, 3, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}};
    public static final int[][] weightsA30 = {{4, 2, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}};
    public static final int[][] weightsB30 = {{1, 1, 3, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}};

    /** Codebook of each subframe: index (A) and gain (B) bits per stage. */
    public static final int[][][] stateA20 = {
        {{7, 0, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}},
        {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}}
    };
    public static final int[][][] stateB20 = {
        {{1, 2, 2, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}}
    };
    public static final int[][][] stateA30 = {
        {{6, 1, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}}
    };
    public static final int[][][] stateB30 = {
        {{1, 2, 2, 0, 0}, {1, 2, 1, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}}
    };
}
