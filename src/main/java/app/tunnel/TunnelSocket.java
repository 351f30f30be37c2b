package app.tunnel;

/**
 * A socket of a tunnel connection: the owner of the Packets queued on it. Packets only point at
 * it (nothing of it is read through them).
 */
public class TunnelSocket {
}
