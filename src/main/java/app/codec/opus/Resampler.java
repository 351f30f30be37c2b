/*
 * Scales a frame of 16-bit samples by a factor that changes from sample to sample, driven by two
 * alternating recurrences. The frame size picks a seed from COEFF_TABLE, and the channel count
 * only changes the starting values. The loop handles four samples per pass, and both factors are
 * capped at 65536.
 */
package app.codec.opus;

public class Resampler {
    public static final short[] COEFF_TABLE = new short[] {
        12111,  9804,  8235,  7100,  6239,  5565,  5022,  4575,  4202,
        3885,   3612,  3375,  3167,  2984,  2820,  2674,  2542,  2422,
        2313,   2214,  2123,  2038,  1961,  1889,  1822,  1760,  1702,
    };

    public static void interpolate(short[] out, int outOffset, short[] in, int inOffset, int channels, int frameSize) {
        int m;
        int maf, obk;
        int io, ii;
        OpusMath.require(channels == 1 || channels == 2);
        /* frame size must lie in 16..120 and be a multiple of 4 */
        OpusMath.require(frameSize >= 16 && frameSize <= 120);
        OpusMath.require((frameSize & 3) == 0);
        // Frame sizes 16..120 in steps of 4 map to table index 0..26. For example, 40 gives index
        // 6 and seed 5022, and mono then starts obk at 5022 + 5 = 5027.
        m = (frameSize >> 2) - 4;
        OpusMath.require(m >= 0 && m <= 26);
        m = COEFF_TABLE[m];

        int m_2 = OpusMath.multiplyQ16(m, -m);
        OpusMath.require(m_2 >= Short.MIN_VALUE);

        if (channels == 1) {
            obk = m + (frameSize >> 3);
            maf = 0;
        }
        else {
            obk = (frameSize >> 4) + ((m_2 >> 1) + 65536);
            maf = 65536;
        }

        // four samples per step, advancing the two recursion states alternately
        for (int i = 0; i < frameSize; i += 4) {
            io = outOffset + i;
            ii = inOffset + i;
            out[io]     = (short)OpusMath.multiplyQ16((maf + obk) >> 1, in[ii]);
            out[io + 1] = (short)OpusMath.multiplyQ16(obk, in[ii + 1]);
            maf = OpusMath.min(OpusMath.multiplyQ16(obk, m_2) + (obk << 1) - maf + 1, 65536);
            out[io + 2] = (short)OpusMath.multiplyQ16((maf + obk) >> 1, in[ii + 2]);
            out[io + 3] = (short)OpusMath.multiplyQ16(maf, in[ii + 3]);
            obk = OpusMath.min(OpusMath.multiplyQ16(maf, m_2) + (maf << 1) - obk, 65536);
        }

    }
}
