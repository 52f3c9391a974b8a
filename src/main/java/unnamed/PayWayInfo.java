package unnamed;

public final class PayWayInfo {
    public String remark;
    public String name;
    public String code;
    public int type = 0;
    public String value;
    public long timestamp;
    public String extra;
}
