/*
 * Builds payment requests as JSON objects that all start with the session id and sends them to
 * LoginCtrl.API through SdkRequestBuilder. Every request except pay.way goes through a PayReply.
 * That PayReply converts the response data for its kind and then calls the caller's listener.
 * pay.way hands the caller's listener over unchanged. A conversion failure is reported as a failed
 * message, so callers check only one success flag.
 */
package unnamed;

import java.util.Vector;

/**
 * 充值请求 (路径 LoginCtrl.API), 数据都带当前帐号的会话号 sid; 回应 code 11 为会话无效, 要重新登录:
 *   pay.types {type}: 充值分类及其充值方式 [{id, name, ways: [{id, name, value, time}]}] -> Vector(ItemGroup)
 *   pay.way {wayId}: 充值方式的配置 (PayWayCallback 读成 PayWayDetail)
 *   pay.balance: U点余额 {balance} -> Integer
 *   pay.upoint {amount, way, order...}、pay.card {cardNo, cardPwd, wayId, amount, order...}:
 *     支付 -> {orderId, amount, order} -> PayResult
 * order、roleId、roleName、grade 为游戏的充值请求 (AppContext.session)
 */
public final class PayCtrl {
    public static void getPayWay(String type, ResultListener cb) {
        JsonObject data = data();
        data.put("type", type);
        SdkRequestBuilder.sendRequest(LoginCtrl.API, data, "pay.types", new PayReply(PayReply.TYPES, cb));
    }

    public static void getPayWayList(int wayId, ResultListener cb) {
        JsonObject data = data();
        data.put("wayId", wayId);
        // No PayReply here: the given listener receives the raw data and must read it itself, as
        // PayWayCallback does.
        SdkRequestBuilder.sendRequest(LoginCtrl.API, data, "pay.way", cb);
    }

    public static void queryUPoint(ResultListener cb) {
        SdkRequestBuilder.sendRequest(LoginCtrl.API, data(), "pay.balance", new PayReply(PayReply.BALANCE, cb));
    }

    public static void uPointPay(String amount, String way, ResultListener cb) {
        // The game's order fields are added right after sid, before the payment fields.
        JsonObject data = order(data());
        data.put("amount", amount);
        data.put("way", way);
        SdkRequestBuilder.sendRequest(LoginCtrl.API, data, "pay.upoint", new PayReply(PayReply.RESULT, cb));
    }

    public static void cardPay(String cardNo, String pwd, int wayId, String amount, ResultListener cb) {
        JsonObject data = order(data());
        data.put("cardNo", cardNo);
        data.put("cardPwd", pwd);
        data.put("wayId", wayId);
        data.put("amount", amount);
        SdkRequestBuilder.sendRequest(LoginCtrl.API, data, "pay.card", new PayReply(PayReply.RESULT, cb));
    }

    private static JsonObject data() {
        return new JsonObject().put("sid", StrUtil.orEmpty(LoginHistoryDao.lock.sid));
    }

    private static JsonObject order(JsonObject data) {
        Callback session = AppContext.getContext().session;
        // Keys differ from the session field names: order comes from title, roleId from content,
        // roleName from channel, grade from region.
        return data.put("order", session.title).put("roleId", session.content).put("roleName", session.channel)
                .put("grade", session.region);
    }

    /**
     * Anything that is not a JsonArray, including null, gives an empty Vector, so callers can loop
     * without checks.
     */
    static Vector toVector(Object array) {
        Vector v = new Vector();
        if (array instanceof JsonArray) {
            for (int i = 0; i < ((JsonArray) array).list.size(); i++) {
                v.addElement(((JsonArray) array).list.elementAt(i));
            }
        }
        return v;
    }
}

/**
 * 充值回应的数据读成调用者要的对象, 再交给调用者
 */
final class PayReply implements ResultListener {
    /**
     * Selects how read converts the data: TYPES to a Vector of ItemGroup, BALANCE to an Integer,
     * RESULT to a PayResult.
     */
    static final int TYPES = 0;
    static final int BALANCE = 1;
    static final int RESULT = 2;

    private final int kind;
    private final ResultListener cb;

    PayReply(int kind, ResultListener cb) {
        this.kind = kind;
        this.cb = cb;
    }

    public final void onResult(Message msg) {
        if (msg.success) {
            try {
                // For TYPES the data is wrapped as {d: data}, so read fetches it as a field and
                // hands it to toVector whatever its type.
                msg.data = read((JsonObject) (kind == TYPES ? new JsonObject().put("d", msg.data) : msg.data));
            } catch (Exception e) {
                // Data that cannot be read is reported as a failure with a network error message.
                msg.success = false;
                msg.message = "网络错误";
            }
        }
        // The caller's listener is called exactly once on every path, success or not.
        cb.onResult(msg);
    }

    private Object read(JsonObject data) throws JsonException {
        if (kind == BALANCE) {
            return new Integer(data.getInt("balance"));
        }
        if (kind == RESULT) {
            PayResult result = new PayResult();
            result.text = data.getString("orderId");
            result.code = data.getInt("amount");
            result.extra = data.getString("order");
            return result;
        }
        // E.g. [{id:1,name:A,ways:[{id:7,name:B,value:10,time:T}]}] gives one ItemGroup with count
        // 1 and title A, holding one Selection with id 7, name B, value 10 and description T.
        Vector groups = new Vector();
        Vector types = PayCtrl.toVector(data.get("d"));
        for (int i = 0; i < types.size(); i++) {
            JsonObject type = (JsonObject) types.elementAt(i);
            ItemGroup group = new ItemGroup();
            group.count = type.getInt("id");
            group.title = type.getString("name");
            group.items = new Vector();
            Vector ways = PayCtrl.toVector(type.get("ways"));
            for (int j = 0; j < ways.size(); j++) {
                JsonObject way = (JsonObject) ways.elementAt(j);
                Selection sel = new Selection();
                sel.id = way.getInt("id");
                sel.name = way.getString("name");
                sel.value = way.getString("value");
                sel.description = way.getString("time");
                group.items.addElement(sel);
            }
            groups.addElement(group);
        }
        return groups;
    }
}
