package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DtmfToneTest {
    /** Power of one frequency in the samples (Goertzel). */
    static double power(int[] samples, double freq, double rate) {
        double w = 2 * Math.cos(2 * Math.PI * freq / rate), s1 = 0, s2 = 0;
        for (int x : samples) {
            double s = x + w * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - w * s1 * s2;
    }

    @Test
    public void keyFiveSumsItsRowAndColumnFrequencies() {
        DtmfTone tone = new DtmfTone(Engine.getInstance(), "5");
        int[] samples = new int[400];
        int max = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = tone.nextSample(8000, 16);
            max = Math.max(max, Math.abs(samples[i]));
        }
        assertTrue(max <= 32767 && max > 20000);
        double row = power(samples, 770, 8000), column = power(samples, 1336, 8000);
        assertTrue(row > 50 * power(samples, 697, 8000));
        assertTrue(row > 50 * power(samples, 852, 8000));
        assertTrue(column > 50 * power(samples, 1209, 8000));
        assertTrue(column > 50 * power(samples, 1477, 8000));
    }

    @Test
    public void startsFortyFiveMillisecondsIntoTheTone() {
        DtmfTone tone = new DtmfTone(Engine.getInstance(), "1");
        int first = tone.nextSample(8000, 16);
        double t = 360;
        double y = 0.5 * Math.sin(2 * Math.PI * 697 / 8000 * t) + 0.5 * Math.sin(2 * Math.PI * 1209 / 8000 * t);
        assertEquals((int) (y * 32767), first);
        assertEquals(360, tone.sampleIndex);
    }
}
