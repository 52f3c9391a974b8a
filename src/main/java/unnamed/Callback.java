package unnamed;

public final class Callback {
    public boolean enabled = true;

    public String title = null;

    public String content = null;

    public String channel = null;

    public String region = null;
}
