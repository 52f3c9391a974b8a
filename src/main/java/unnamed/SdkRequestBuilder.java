/*
 * Builds the JSON envelope for SDK server calls and sends it asynchronously. sendRequest wraps the
 * caller's data with a timestamp id, the service name, game identifiers from GameInfo and fixed
 * client fields, then passes the string and the listener to SdkHttpUtil. When encoding fails it
 * logs, hands the listener a Message from Message.create() and sends nothing. The id is returned
 * in both cases.
 */
package unnamed;

public class SdkRequestBuilder {
    private static Logger logger = Logger.forTag("SdkRequest");

    private static JsonObject getClientParams() {
        JsonObject json = new JsonObject();

        try {
            json.put("ex", "ex");
            json.put("fr", "java");
            json.put("os", "j2me");
            json.put("ve", "J-1.0.3");
            json.put("si", SdkConfig.getConfigName());
        } catch (Exception e) {
            // A failed put is logged, and the partly filled object is still returned.
            logger.log(0, "msg=json encode err`method=getClientParams");
        }

        return json;
    }

    private static JsonObject getGameParams() {
        JsonObject json = new JsonObject();

        try {
            json.put("cpId", GameInfo.getInstance().cpId);
            json.put("gameId", GameInfo.getInstance().gameId);
            json.put("channelId", GameInfo.getInstance().channelId);
            json.put("serverId", GameInfo.getInstance().serverId);
        } catch (Exception e) {
            logger.log(0, "msg=json encode err`method=getGameParams");
        }

        return json;
    }

    /* sdk 服务端请求*/
    public static long sendRequest(String serverApi, JsonObject token, String service, ResultListener updatable) {
        JsonObject jsonObject = new JsonObject();
        // The id is the current time in milliseconds, so two requests made in the same millisecond
        // share an id.
        long id = System.currentTimeMillis();

        try {
            jsonObject.put("id", id);             // 请求Id
            jsonObject.put("service", service);         // 请求接口
            jsonObject.put("game", getGameParams());            // 游戏参数
            jsonObject.put("client", getClientParams());           // 客户端信息
            jsonObject.put("data", token);
        } catch (Exception e) {
            logger.log(0, "msg=json encode err`url=" + serverApi + "`jsonStr=" + token.toString() +
                    "`service=" + service);

            Message error = Message.create();
            updatable.onResult(error);
            return id;
        }
        // The listener receives the result later through SdkHttpUtil, so this returns before any
        // response arrives.
        SdkHttpUtil.requestAsync(serverApi, jsonObject.toString(), updatable);
        return id;
    }
}
