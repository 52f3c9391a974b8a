/*
 * A single shared holder for the numeric game parameters, with public fields written from outside.
 */
package unnamed;

/**
 * 请求中的游戏参数 (SdkRequestBuilder), 初始化时取自 SdkFacade
 */
public final class GameInfo {
    private static GameInfo instance = new GameInfo();

    public int cpId;
    public int gameId;
    public int channelId;
    public int serverId;

    public static GameInfo getInstance() {
        return instance;
    }
}
