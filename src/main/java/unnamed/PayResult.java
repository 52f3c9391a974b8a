package unnamed;

// 充值结果: 订单号 text, 金额 code, 游戏的订单信息 extra (交给游戏, PayCallback); 充值方式名和金额 (结果页)
public final class PayResult extends Payload {
    public String wayName;
    public int amount;
}
