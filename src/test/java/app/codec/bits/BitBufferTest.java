package app.codec.bits;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitBufferTest {
    @Test
    public void bitsWrittenAcrossBytesReadBackInOrder() {
        BitBuffer out = new BitBuffer(4);
        out.writeBits(5, 3);
        out.writeBits(0x1ff, 9);
        out.writeBits(2, 4);
        assertEquals(16, out.bitCount);
        BitBuffer in = new BitBuffer(4);
        in.buffer = out.buffer;
        assertEquals(5, in.readBits(3));
        assertEquals(0x1ff, in.readBits(9));
        assertEquals(2, in.readBits(4));
    }

    @Test
    public void splitsAValueAtTheGivenBit() {
        SplitResult r = new BitBuffer(1).split(11, 1, 3);
        assertEquals(2, r.high);
        assertEquals(3, r.low);
    }
}
