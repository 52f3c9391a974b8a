/*
 * Computes the main player's sprite path to the stored (x, y) on whichever thread runs it and
 * overwrites game.pendingTargets with the result.
 */
package unnamed;

/**
 * 在线程中为主角寻路, 找到后主角沿路走, 小地图标出路径
 */
final class Runnable2 implements Runnable {
    private final Game game;
    private final int x;
    private final int y;

    Runnable2(Game game, int x, int y) {
        this.game = game;
        this.x = x;
        this.y = y;
    }

    public final void run() {
        game.pendingTargets = Player.mainPlayer.getSprite().findPath(x, y);
    }
}
