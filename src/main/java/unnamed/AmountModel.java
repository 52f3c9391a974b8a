package unnamed;

// 金额选择弹框的模型: 列表 "amountLst" (AmountItem), 单位 unit
public final class AmountModel extends DataModel2 {
    public String unit = "";

    protected final Object getProperty(String name) {
        if ("unit".equals(name)) {
            return this.unit;
        }
        return null;
    }
}
