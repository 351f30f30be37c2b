package app.tunnel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MuLawCodecTest {
    @Test
    public void encodesSamplesOfBothSignsAndClipsTheLargest() {
        assertEquals((byte) 0xd3, MuLawCodec.encodeSample((short) 100));
        assertEquals((byte) 0x53, MuLawCodec.encodeSample((short) -108));
        assertEquals((byte) (0x7f ^ 0x55), MuLawCodec.encodeSample(Short.MIN_VALUE));
    }

    @Test
    public void encodesBlocksInEitherByteOrder() {
        byte[] out = new byte[2];
        MuLawCodec.encodeBlock(new byte[] {0, 100, (byte) 0xff, (byte) 0x94}, 0, out, 0, 2, true);
        assertEquals((byte) 0xd3, out[0]);
        assertEquals((byte) 0x53, out[1]);
        MuLawCodec.encodeBlock(new byte[] {100, 0, (byte) 0x94, (byte) 0xff}, 0, out, 0, 2, false);
        assertEquals((byte) 0xd3, out[0]);
        assertEquals((byte) 0x53, out[1]);
    }
}
