package app.codec.opus;

/**
 * Hint to the encoder of the kind of signal: auto, voice or music.
 */
public enum OpusSignal {
    OPUS_SIGNAL_AUTO,
    OPUS_SIGNAL_VOICE,
    OPUS_SIGNAL_MUSIC
}
