package app.codec.opus;

/**
 * What the encoder is tuned for: voice calls, general audio, or the lowest delay.
 */
public enum OpusApplication {
    OPUS_APPLICATION_VOIP,
    OPUS_APPLICATION_AUDIO,
    OPUS_APPLICATION_RESTRICTED_LOWDELAY
}
