/*
 * Empty class whose public constructor delegates to a private one taking an unused byte.
 */
package unnamed;

public final class Marker {
    private Marker(byte b) {}
    public Marker() { this((byte) 0); }
}
