package app.tunnel;

/**
 * 16-bit PCM samples in byte buffers. bigEndian false is the little-endian order of Android's
 * audio buffers.
 */
public class PcmUtil {

    public static short readShort(byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            return (short) (((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
        }
        return (short) ((buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8));
    }

    public static void writeShort(short sample, byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            buf[off] = (byte) (sample >> 8);
            buf[off + 1] = (byte) sample;
        } else {
            buf[off] = (byte) sample;
            buf[off + 1] = (byte) (sample >> 8);
        }
    }
}
