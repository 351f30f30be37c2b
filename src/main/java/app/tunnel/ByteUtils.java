/*
 * Static big-endian conversions between byte arrays and int or long values through ByteBuffer,
 * plus a precomputed table of low-bit masks.
 */
package app.tunnel;

import java.nio.ByteBuffer;

public class ByteUtils {
    /**
     * bitMasks[i] has the lowest i bits set; for example bitMasks[3] is 7. Index 0 is never
     * written and stays 0.
     */
    public static long[] bitMasks = new long[64];

    static {
        for (int i = 1; i < 64; i++) {
            bitMasks[i] = (1L << i) - 1;
        }
    }

    public static int readInt(byte[] b) {
        // Reads the first four bytes big-endian; an array shorter than four bytes throws a buffer
        // underflow.
        return ByteBuffer.wrap(b).getInt();
    }

    public static int readIntFromBytes(byte[] b) {
        return ByteBuffer.wrap(b).getInt();
    }

    public static byte[] toBytes(int i) {
        ByteBuffer result = ByteBuffer.allocate(4);
        result.putInt(i);
        return result.array();
    }

    public static long readLong(byte[] b) {
        return ByteBuffer.wrap(b).getLong();
    }
}
