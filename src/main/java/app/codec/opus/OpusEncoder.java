package app.codec.opus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * The Opus encoder state that OpusCodec configures: its settings are plain fields (bandwidth,
 * bitrate, signal type, and the SILK core and control values), handed to the Concentus encoder
 * before each frame is encoded.
 */
public class OpusEncoder {

    /**
     * Settings of the SILK core: its internal sample rate (8000, 12000 or 16000), complexity 0..10,
     * expected packet loss in percent, in-band FEC and DTX (1 on, 0 off).
     */
    public static class CoreSettings {
        public int sampleRate = 16000;
        public int complexity = 10;
        public int packetLoss = 0;
        public int useInbandFec = 0;
        public int useDtx = 0;
    }

    /**
     * Settings of the encoder control: complexity 0..10 and expected packet loss in percent.
     */
    public static class ControlSettings {
        public int complexity = 10;
        public int packetLoss = 0;
    }

    public final int sampleRate;
    public final int channels;
    public OpusBandwidth bandwidth = OpusBandwidth.OPUS_BANDWIDTH_AUTO;
    /**
     * In bit/s; -1000 lets the encoder choose (OPUS_AUTO), -1 is the most it can.
     */
    public int bitrate = -1000;
    public OpusSignal signalType = OpusSignal.OPUS_SIGNAL_AUTO;
    public final CoreSettings core = new CoreSettings();
    public final ControlSettings control = new ControlSettings();
    public boolean vbr = true;
    public final io.github.jaredmdobson.concentus.OpusEncoder codec;

    public OpusEncoder(int sampleRate, int channels, OpusApplication application) throws OpusException {
        this.sampleRate = sampleRate;
        this.channels = channels;
        codec = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, application);
    }

    public void setVbr(boolean on) {
        vbr = on;
    }

    /**
     * Encodes frameSize samples per channel of 16-bit little-endian PCM from pcm[offset]; returns
     * the packet length written to out[outOffset], at most maxBytes.
     */
    public int encode(byte[] pcm, int offset, int frameSize, byte[] out, int outOffset, int maxBytes) throws OpusException {
        apply();
        return codec.encode(pcm, offset, frameSize, out, outOffset, maxBytes);
    }

    /**
     * Hands the settings to the Concentus encoder. A SILK core rate under 16000 caps the audio
     * bandwidth (narrowband at 8000, mediumband at 12000).
     */
    void apply() {
        codec.setBandwidth(bandwidth);
        if (core.sampleRate <= 8000) codec.setMaxBandwidth(OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND);
        else if (core.sampleRate <= 12000) codec.setMaxBandwidth(OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND);
        codec.setBitrate(bitrate);
        codec.setSignalType(signalType);
        codec.setComplexity(control.complexity);
        codec.setPacketLossPercent(control.packetLoss);
        codec.setUseInbandFEC(core.useInbandFec != 0);
        codec.setUseDTX(core.useDtx != 0);
        codec.setUseVBR(vbr);
    }
}
