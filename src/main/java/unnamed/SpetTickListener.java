package unnamed;

final class SpetTickListener implements TickListener {
    private final Ghost ghost;
    private final Packet packet;

    SpetTickListener(Ghost ghost, Packet packet) {
        this.ghost = ghost;
        this.packet = packet;
    }

    public final boolean onTick(int tick) {
        ghost.load(packet.data.input, "spet");
        ghost.initCharacter();
        return true;
    }

    public final void onStop(int tick) {

    }
}
