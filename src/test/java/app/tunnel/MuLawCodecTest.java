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

    @Test
    public void decodesBothLawsBackNearTheSample() {
        for (int v = -32000; v <= 32000; v += 250) {
            short s = (short) v;
            int tolerance = Math.abs(v) / 16 + 16;
            assertEquals(v, MuLawCodec.decodeSample(MuLawCodec.encodeSample(s)), tolerance);
            assertEquals(v, MuLawCodec.decodeUlawSample(MuLawCodec.encodeUlawSample(s)), tolerance);
        }
        assertEquals((byte) 0xff, MuLawCodec.encodeUlawSample((short) 0));
        // The smallest negative samples stay the smallest A-law value (-8), not a loud one.
        assertEquals(-8, MuLawCodec.decodeSample(MuLawCodec.encodeSample((short) -3)));
    }
}
