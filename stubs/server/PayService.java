/*
 * Stand-in for the SDK's payment service (PayCtrl, area G), beside the sign-in stand-in: SignInService hands it the
 * requests whose service starts with "pay." (same envelope, same reply {id, state{code, msg}, data}). It holds:
 *   pay.types: the pay types and their ways (a card way 1001, the U-point way 1022)
 *   pay.way {wayId}: a way's form (amounts, unit, the card number and password lengths)
 *   pay.balance: the account's U-point balance (each account starts with START_POINTS)
 *   pay.card {cardNo, cardPwd, wayId, amount, order}, pay.upoint {amount, way, order}: payments. Every payment is
 *     answered unpaid (code 2 with its message); only a test's own call answerPaid(true) makes it pay: then the order
 *     gets a number and the reply {orderId, amount, order}.
 * Types and ways are answered without a session; a balance or payment request whose session (sid) the sign-in stand-in
 * doesn't know gets code 11 ("log in again": the client shows the login page and makes the request again).
 * As the game server it takes the client's 20/2 (SdkBridge.sendPurchase) for a paid order and keeps it (purchases).
 */
package server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class PayService implements StandInServer.Service {
    static final int START_POINTS = 30;
    private static final String TYPES = "[{\"id\":1,\"name\":\"快捷支付\",\"ways\":[" + way(1001, "移动充值卡", "card")
            + "," + way(1022, "U点", "upoint") + "]},{\"id\":2,\"name\":\"充值卡\",\"ways\":[" + way(1001, "移动充值卡", "card")
            + "]}]";
    private static final String CARD_WAY = "{\"name\":\"移动充值卡\",\"sort\":1,\"tip\":\"请确认卡面额与所选金额一致\","
            + "\"amount\":{\"label\":\"充值金额\",\"values\":[10,20,30,50,100],\"default\":10,\"unit\":\"元\"},"
            + "\"account\":{\"label\":\"卡号\",\"numeric\":false,\"regex\":\"\",\"lengths\":[17]},"
            + "\"pwd\":{\"label\":\"密码\",\"numeric\":false,\"regex\":\"\",\"lengths\":[18]}}";
    private static final String UPOINT_WAY = "{\"name\":\"U点\",\"sort\":2,\"tip\":\"\","
            + "\"amount\":{\"label\":\"U点数\",\"values\":[10,20,50],\"default\":10,\"unit\":\"点\"},"
            + "\"account\":{\"label\":\"\",\"numeric\":false,\"regex\":\"\",\"lengths\":[]},"
            + "\"pwd\":{\"label\":\"\",\"numeric\":false,\"regex\":\"\",\"lengths\":[]}}";

    private final StandInServer server;
    private boolean paid; // set only by a test's own call
    private final Map<String, Integer> balances = new HashMap<String, Integer>(); // account -> U points
    private final Map<String, String[]> orders = new HashMap<String, String[]>(); // paid order -> {amount, order}
    private int lastOrder = 0;
    /** the 20/2 the game took: {orderId, amount, order} */
    public final List<String[]> purchases = new Vector<String[]>();

    PayService(StandInServer server) {
        this.server = server;
    }

    /** for tests only: answer payments as paid */
    public synchronized void answerPaid(boolean paid) {
        this.paid = paid;
    }

    private static String way(int id, String name, String value) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"value\":\"" + value + "\",\"time\":\"2\"}";
    }

    synchronized byte[] answer(Object id, String service, Map<String, Object> data) throws UnsupportedEncodingException {
        if ("pay.types".equals(service)) {
            return SignInService.reply(id, 1, "", TYPES);
        } else if ("pay.way".equals(service)) {
            String wayId = str(data.get("wayId"));
            return "1001".equals(wayId) ? SignInService.reply(id, 1, "", CARD_WAY) : "1022".equals(wayId)
                    ? SignInService.reply(id, 1, "", UPOINT_WAY) : SignInService.reply(id, 2, "没有这个充值方式", null);
        }
        StandInServer.Account account = server.signIn.byToken(str(data.get("sid")));
        if (account == null) {
            return SignInService.reply(id, 11, "登录已失效，请重新登录", null);
        }
        Integer points = balances.get(account.name);
        int balance = points == null ? START_POINTS : points;
        if ("pay.balance".equals(service)) {
            return SignInService.reply(id, 1, "", "{\"balance\":" + balance + "}");
        }
        int amount;
        try {
            amount = Integer.parseInt(str(data.get("amount")));
        } catch (NumberFormatException e) {
            return SignInService.reply(id, 2, "金额不正确", null);
        }
        if ("pay.card".equals(service)) {
            if (!"1001".equals(str(data.get("wayId"))) || str(data.get("cardNo")).length() != 17
                    || str(data.get("cardPwd")).length() != 18) {
                return SignInService.reply(id, 2, "充值卡卡号或密码不正确", null);
            }
            if (!paid) {
                return SignInService.reply(id, 2, "充值卡未到帐，订单未付款", null);
            }
        } else if ("pay.upoint".equals(service)) {
            if (amount <= 0 || amount > balance) {
                return SignInService.reply(id, 2, "U点余额不足", null);
            }
            if (!paid) {
                return SignInService.reply(id, 2, "U点支付未完成，订单未付款", null);
            }
            balances.put(account.name, balance - amount);
        } else {
            return SignInService.reply(id, 2, "未知的服务 " + service, null);
        }
        String order = "PAY" + (++lastOrder);
        orders.put(order, new String[] { Integer.toString(amount), str(data.get("order")) });
        return SignInService.reply(id, 1, "充值成功，订单号 " + order, "{\"orderId\":" + SignInService.quote(order)
                + ",\"amount\":" + amount + ",\"order\":" + SignInService.quote(str(data.get("order"))) + "}");
    }

    /** 20/2: "dxszx", byte, short amount, order id, the game's order info; taken when the order was paid */
    public synchronized boolean handle(StandInServer.Pkt p, StandInServer.Account user, List<StandInServer.Pkt> out)
            throws IOException {
        if (p.opcode() != 20 * 256 + 2) {
            return false;
        }
        p.in.readUTF();
        p.in.readByte();
        String amount = Integer.toString(p.in.readShort());
        String orderId = p.in.readUTF();
        String info = p.in.readUTF();
        String[] order = orders.remove(orderId);
        if (order == null || !order[0].equals(amount) || !order[1].equals(info)) {
            out.add(StandInServer.alert(p, "没有这个已付款的订单"));
            return true;
        }
        purchases.add(new String[] { orderId, amount, info });
        out.add(StandInServer.reply(p, 0));
        return true;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
