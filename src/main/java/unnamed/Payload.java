package unnamed;

public final class Payload {

    public String text;

    public int code;

    public String extra;
}
