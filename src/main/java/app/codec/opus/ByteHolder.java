/*
 * Wraps one mutable byte so a callee can hand back a value.
 */
package app.codec.opus;

public class ByteHolder {
    public byte value;
    public ByteHolder(byte value)
    {
        this.value = value;
    }
}
