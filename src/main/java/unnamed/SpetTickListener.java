/*
 * Task that, each time it ticks, reloads a Ghost's "spet" data from the kept packet's reader and
 * reinitializes its sprite. reset does nothing.
 */
package unnamed;

final class SpetTickListener implements Task {
    private final Ghost ghost;
    private final Packet packet;

    SpetTickListener(Ghost ghost, Packet packet) {
        this.ghost = ghost;
        this.packet = packet;
    }

    /**
     * Always returns true after the reload.
     */
    public final boolean tick(int id) {
        ghost.load(packet.bundle.reader, "spet");
        ghost.initCharacter();
        return true;
    }

    public final void reset(int id) {

    }
}
