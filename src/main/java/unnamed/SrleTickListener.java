/*
 * Task that, each time it ticks, reloads a Player's "srle" data from the kept packet's reader and
 * reinitializes its character. reset does nothing.
 */
package unnamed;

final class SrleTickListener implements Task {
    private final Player player;
    private final Packet packet;

    SrleTickListener(Player player, Packet packet) {
        this.player = player;
        this.packet = packet;
    }

    /**
     * Always returns true after the reload.
     */
    public final boolean tick(int id) {
        player.load(packet.bundle.reader, "srle");
        player.initCharacter();
        return true;
    }

    public final void reset(int id) {
    }
}
