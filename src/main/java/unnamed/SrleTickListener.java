package unnamed;

final class SrleTickListener implements TickListener {
    private final Player player;
    private final Packet packet;

    SrleTickListener(Player player, Packet packet) {
        this.player = player;
        this.packet = packet;
    }

    public final boolean onTick(int tick) {
        player.load(packet.data.input, "srle");
        player.initCharacter();
        return true;
    }

    public final void onStop(int tick) {
    }
}
