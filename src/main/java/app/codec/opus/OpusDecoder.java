package app.codec.opus;

import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * The Opus decoder state of OpusCodec, decoding with Concentus.
 */
public class OpusDecoder {
    public final int sampleRate;
    public final int channels;
    public final io.github.jaredmdobson.concentus.OpusDecoder codec;

    /**
     * Concentus decodes hybrid packets (super-wideband and fullband, as a 48 kHz encoder sends) to
     * silence below 48 kHz: it decodes at 48 kHz, and a lower rate takes every factor-th sample
     * after a low-pass filter (taps), which keeps the last samples of a frame (history).
     */
    final int factor;
    final float[] taps;
    short[] history;

    public OpusDecoder(int sampleRate, int channels) throws OpusException {
        this.sampleRate = sampleRate;
        this.channels = channels;
        factor = 48000 / sampleRate;
        codec = new io.github.jaredmdobson.concentus.OpusDecoder(factor > 1 ? 48000 : sampleRate, channels);
        taps = new float[16 * factor + 1];
        for (int i = 0; i < taps.length; i++) {
            double t = i - 8 * factor, fc = 0.45 / factor;
            taps[i] = (float) ((t == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * t) / (Math.PI * t)) * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (taps.length - 1))));
        }
        history = new short[16 * factor * channels];
    }

    /**
     * Decodes the packet of len bytes at data[offset] into 16-bit little-endian PCM at
     * out[outByteOffset], at most frameSize samples per channel; returns the samples per channel.
     * With fec the frame before this packet is rebuilt from its redundancy; with no data (null or
     * len 0) a lost frame of frameSize samples is concealed.
     */
    public int decode(byte[] data, int offset, int len, byte[] out, int outByteOffset, int frameSize, boolean fec) throws OpusException {
        if (factor < 2) return codec.decode(data, offset, len, out, outByteOffset, frameSize, fec);
        byte[] pcm = new byte[frameSize * factor * channels * 2];
        int n = codec.decode(data, offset, len, pcm, 0, frameSize * factor, fec);
        short[] x = Arrays.copyOf(history, history.length + n * channels);
        for (int i = 0; i < n * channels; i++) x[history.length + i] = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
        for (int k = 0; k < n / factor * channels; k++) {
            float sum = 0;
            for (int j = 0; j < taps.length; j++) sum += taps[j] * x[(k / channels * factor + j) * channels + k % channels];
            int v = Math.max(-32768, Math.min(32767, Math.round(sum)));
            out[outByteOffset + 2 * k] = (byte) v;
            out[outByteOffset + 2 * k + 1] = (byte) (v >> 8);
        }
        history = Arrays.copyOfRange(x, n * channels, x.length);
        return n / factor;
    }
}
