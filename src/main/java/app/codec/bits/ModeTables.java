package app.codec.bits;

/**
 * Constants of the iLBC frame modes (RFC 3951) that CodecTables reads: the sizes of the 20 ms and
 * 30 ms modes and their unequal-level-protection bit allocation. Each allocation row gives, for
 * one parameter, its bits in each of the ulpClassCount classes (two trailing zero entries pad it).
 */
public class ModeTables {
    /** Protection classes (ULP_CLASSES). */
    public static final int ulpClassCount = 3;
    /** Codebook stages (CB_NSTAGES). */
    public static final int stageCount = 3;
    /** Most subframes of a frame (NSUB_MAX). */
    public static final int maxSubframeCount = 6;

    // 20 ms mode: samples, subframes, analysis subframes, LPC sets, bytes and
    // start-state length of a frame
    public static final int blockLength20 = 160;
    public static final int subframeCount20 = 4;
    public static final int analysisSubframeCount20 = 2;
    public static final int lpcSetCount20 = 1;
    public static final int byteCount20 = 38;
    public static final int stateShortLength20 = 57;

    // 30 ms mode, in the same order
    public static final int blockLength30 = 240;
    public static final int subframeCount30 = 6;
    public static final int analysisSubframeCount30 = 4;
    public static final int lpcSetCount30 = 2;
    public static final int byteCount30 = 50;
    public static final int stateShortLength30 = 58;

    /** LSF bits of the six LSF splits. */
    public static final int[][] lsfBits20 = {
        {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}, {7, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}
    };
    public static final int[][] lsfBits30 = {
        {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}, {7, 0, 0, 0, 0},
        {6, 0, 0, 0, 0}, {7, 0, 0, 0, 0}, {7, 0, 0, 0, 0}
    };

    /** Start state: position, which half comes first, scale and bits per sample. */
    public static final int[] startBits20 = {2, 0, 0, 0, 0};
    public static final int[] startFirstBits20 = {1, 0, 0, 0, 0};
    public static final int[] scaleBits20 = {6, 0, 0, 0, 0};
    public static final int[] sampleBits20 = {0, 1, 2, 0, 0};
    public static final int[] startBits30 = {3, 0, 0, 0, 0};
    public static final int[] startFirstBits30 = {1, 0, 0, 0, 0};
    public static final int[] scaleBits30 = {6, 0, 0, 0, 0};
    public static final int[] sampleBits30 = {0, 1, 2, 0, 0};

    /** Extra codebook of the start state's remainder: index and gain bits per stage. */
    public static final int[][] extraIndexBits20 = {{6, 0, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}};
    public static final int[][] extraGainBits20 = {{2, 0, 3, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}};
    public static final int[][] extraIndexBits30 = {{4, 2, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}};
    public static final int[][] extraGainBits30 = {{1, 1, 3, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}};

    /** Codebook of each subframe: index and gain bits per stage. */
    public static final int[][][] indexBits20 = {
        {{7, 0, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}},
        {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}}
    };
    public static final int[][][] gainBits20 = {
        {{1, 2, 2, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}}
    };
    public static final int[][][] indexBits30 = {
        {{6, 1, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
        {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}}
    };
    public static final int[][][] gainBits30 = {
        {{1, 2, 2, 0, 0}, {1, 2, 1, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
        {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}}
    };
}
