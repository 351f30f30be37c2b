/*
 * Frame-size choices: unknown, by argument, fixed durations from 2.5 to 60 ms, and variable.
 */
package app.codec.opus;

public enum FrameSize {
    OPUS_FRAMESIZE_UNKNOWN,
    OPUS_FRAMESIZE_ARG,
    OPUS_FRAMESIZE_2_5_MS,
    OPUS_FRAMESIZE_5_MS,
    OPUS_FRAMESIZE_10_MS,
    OPUS_FRAMESIZE_20_MS,
    OPUS_FRAMESIZE_40_MS,
    OPUS_FRAMESIZE_60_MS,
    OPUS_FRAMESIZE_VARIABLE,
}
