/*
 * Converts the pay.way configuration into a PayWayDetail by combining it with the chosen
 * Selection's id and time, saves it through PayWayDetailDao.update, then hands the message on. Any
 * read or save failure turns the message into a failure with a network error text before the
 * callback runs, and the callback is reached on every path.
 */
package unnamed;

/**
 * 充值方式配置 (pay.way) 的回应: {name, sort, tip, amount: {label, values, default, unit},
 * account 与 pwd: {label, numeric, regex, lengths}} 读成 PayWayDetail, 以方式的时间 (Selection.description) 为
 * remark 存入 rms (PayWayDetailDao), 再交给 callback
 */
final class PayWayCallback implements ResultListener {
    private final ResultListener callback;
    private final Selection way;

    PayWayCallback(ResultListener callback, Selection way) {
        this.callback = callback;
        this.way = way;
    }

    public final void onResult(Message msg) {
        if (msg.success) {
            try {
                JsonObject data = (JsonObject) msg.data;
                PayWayDetail detail = new PayWayDetail();
                detail.type = way.id;
                detail.sort = data.getInt("sort");
                detail.name = data.getString("name");
                detail.code = data.getString("tip");
                detail.remark = way.description;
                JsonObject amount = data.getJsonObject("amount");
                detail.amountInput = new AmountInput();
                detail.amountInput.label = amount.getString("label");
                detail.amountInput.defaults = PayCtrl.toVector(amount.get("values"));
                detail.amountInput.defVal = amount.getInt("default");
                detail.amountInput.currency = amount.getString("unit");
                detail.firstConstraint = constraint(data.getJsonObject("account"));
                detail.secondConstraint = constraint(data.getJsonObject("pwd"));
                // Saved before msg.data is replaced, so a failed save also reaches the callback as
                // a failure.
                PayWayDetailDao.update(detail);
                msg.data = detail;
            } catch (Exception e) {
                msg.success = false;
                msg.message = "网络错误";
            }
        }
        callback.onResult(msg);
    }

    private static InputConstraint constraint(JsonObject o) throws JsonException {
        InputConstraint c = new InputConstraint();
        c.label = o.getString("label");
        // Only the exact string "true" counts as numeric; any other value, including "1", does
        // not.
        c.numeric = "true".equals(o.getString("numeric"));
        c.regex = o.getString("regex");
        // Non-array lengths give an empty Vector through PayCtrl.toVector.
        c.widths = PayCtrl.toVector(o.get("lengths"));
        return c;
    }
}
