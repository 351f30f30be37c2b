package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GsmTranscoderTest {
    /** 16-bit little-endian PCM of a 440 Hz sine at 8000 Hz. */
    static byte[] tone(int samples, int amplitude) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            PcmUtil.writeShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 8000.0)), pcm, i * 2, false);
        }
        return pcm;
    }

    static double rms(byte[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i += 2) {
            double s = PcmUtil.readShort(pcm, i, false);
            sum += s * s;
        }
        return Math.sqrt(sum / ((to - from) / 2));
    }

    @Test
    public void encodesPcmFramesToGsmAndDecodesThemBack() {
        GsmTranscoder gsm = new GsmTranscoder(Engine.getInstance());
        byte[] pcm = tone(8 * 160, 8000);
        byte[] coded = new byte[8 * 33];
        assertEquals(8 * 33, gsm.pcmToGsm(pcm, pcm.length, coded));

        byte[] decoded = new byte[pcm.length];
        assertEquals(pcm.length, gsm.gsmToPcm(coded, coded.length, decoded));
        // The codec is lossy: once settled, the tone comes back at about its level.
        double in = rms(pcm, 960, pcm.length);
        double out = rms(decoded, 960, decoded.length);
        assertTrue("decoded level " + out + " vs " + in, out > in / 2 && out < in * 2);
    }

    @Test
    public void silenceStaysSilentAndShortInputIsRefused() {
        GsmTranscoder gsm = new GsmTranscoder(Engine.getInstance());
        byte[] coded = new byte[4 * 33];
        assertEquals(4 * 33, gsm.pcmToGsm(new byte[4 * 320], 4 * 320, coded));
        byte[] decoded = new byte[4 * 320];
        gsm.gsmToPcm(coded, coded.length, decoded);
        assertTrue(rms(decoded, 0, decoded.length) < 50);

        assertEquals(0, gsm.pcmToGsm(new byte[318], 318, new byte[33]));
        assertEquals(0, gsm.gsmToPcm(new byte[20], 20, new byte[320]));
    }
}
