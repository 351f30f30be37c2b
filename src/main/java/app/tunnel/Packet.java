/*
 * Holds a private copy of a byte payload together with the owning socket, its socket index and the
 * time the packet was created.
 */
package app.tunnel;

public class Packet {
    public TunnelSocket owner;
    public int socketIndex;
    public byte[] data;
    public int length;
    public long createdTime;

    public Packet(TunnelSocket owner, int socketIndex, byte[] data, int length) {
        this.owner = owner;
        this.socketIndex = socketIndex;
        this.data = new byte[length];
        // Copies exactly length bytes, so later changes to the caller's buffer do not affect this
        // packet. A length larger than data.length throws.
        System.arraycopy(data, 0, this.data, 0, length);
        this.length = length;
        this.createdTime = Engine.nowMillis();
    }
}
