package app.codec.opus;

/**
 * Audio bandwidth choices of the encoder: narrowband (4 kHz audio) up to fullband (20 kHz), or
 * auto to let the encoder pick it from the bitrate.
 */
public enum OpusBandwidth {
    OPUS_BANDWIDTH_AUTO,
    OPUS_BANDWIDTH_NARROWBAND,
    OPUS_BANDWIDTH_MEDIUMBAND,
    OPUS_BANDWIDTH_WIDEBAND,
    OPUS_BANDWIDTH_SUPERWIDEBAND,
    OPUS_BANDWIDTH_FULLBAND
}
