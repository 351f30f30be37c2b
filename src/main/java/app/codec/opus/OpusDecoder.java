package app.codec.opus;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * The Opus decoder state of OpusCodec, decoding with Concentus.
 */
public class OpusDecoder {
    public final int sampleRate;
    public final int channels;
    public final io.github.jaredmdobson.concentus.OpusDecoder codec;

    public OpusDecoder(int sampleRate, int channels) throws OpusException {
        this.sampleRate = sampleRate;
        this.channels = channels;
        codec = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
    }

    /**
     * Decodes the packet of len bytes at data[offset] into 16-bit little-endian PCM at
     * out[outByteOffset], at most frameSize samples per channel; returns the samples per channel.
     * With fec the frame before this packet is rebuilt from its redundancy; with no data (null or
     * len 0) a lost frame of frameSize samples is concealed.
     */
    public int decode(byte[] data, int offset, int len, byte[] out, int outByteOffset, int frameSize, boolean fec) throws OpusException {
        return codec.decode(data, offset, len, out, outByteOffset, frameSize, fec);
    }
}
