package app.tunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityDetectorTest {
    final Random random = new Random(1);
    long n = 0;

    /** The detector's answer for frames of 20 ms at 8000 Hz: a loud 440 Hz tone, or faint noise. */
    boolean feed(VoiceActivityDetector vad, int frames, boolean tone) {
        boolean talk = false;
        for (int f = 0; f < frames; f++) {
            byte[] pcm = new byte[320];
            for (int i = 0; i < 160; i++, n++)
                PcmUtil.writeShort((short) (tone ? 8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0) : random.nextInt(61) - 30), pcm, 2 * i, false);
            talk = vad.processFrames(pcm, pcm.length);
        }
        return talk;
    }

    @Test
    public void toneIsTalkAndFaintNoiseIsSilence() {
        VoiceActivityDetector vad = new VoiceActivityDetector(true, Engine.getInstance(), 2, "test", "");
        assertFalse(feed(vad, 100, false));
        assertTrue(feed(vad, 20, true));
        assertFalse(feed(vad, 100, false));
    }
}
