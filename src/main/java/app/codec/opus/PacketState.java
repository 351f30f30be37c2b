/*
 * Holds a table-of-contents byte, frame count, frame size and offset; reset sets all four to zero.
 */
package app.codec.opus;

public class PacketState {
    public byte toc;
    public int frameCount;
    public int frameSize;
    public int offset;

    public PacketState() {
        toc = 0;
        frameCount = 0;
        frameSize = 0;
        offset = 0;
    }

    public void reset() {
        toc = 0; frameCount = 0; frameSize = 0; offset = 0;
    }
}
