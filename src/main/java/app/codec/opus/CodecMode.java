/*
 * Coding modes: unknown, automatic, SILK only, hybrid and CELT only.
 */
package app.codec.opus;

public enum CodecMode {

    MODE_UNKNOWN,
    MODE_AUTO,
    MODE_SILK_ONLY,
    MODE_HYBRID,
    MODE_CELT_ONLY
}
