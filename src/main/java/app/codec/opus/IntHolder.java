/*
 * Wraps one mutable int so a callee can hand back a value.
 */
package app.codec.opus;

public class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
