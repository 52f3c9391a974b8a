package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Facade class of the game SDK.
 */
public final class SdkFacade {

    /**
     * MIDlet reference. Must be set before init().
     */
    public MIDlet midlet = null;

    /**
     * Sizes, ids and flags stay 0 or false until the game sets them.
     */
    public int gameWidth = 0;

    public int gameHeight = 0;

    public int channelId = 0;

    public int versionCode = 0;

    public boolean debugEnabled = false;

    public int orientation = 0;

    /**
     * Displayable of the game. Must be set before init().
     */
    public Displayable displayable = null;

    /**
     * Created at class load; getInstance() only rebuilds it if the field is null.
     */
    private static SdkFacade instance = new SdkFacade();

    /**
     * Get facade instance.
     * 
     * @return One and only instance of game SDK
     */
    public static SdkFacade getInstance() {
        if (instance == null) {
            instance = new SdkFacade();
        }
        return instance;
    }

    /* Just dummy constructor, suppressing the default constructor. */
    private SdkFacade() {
    }

    /**
     * Initialize our game SDK. If midlet or displayable is not set, the handler receives a failure message at once.
     * 
     * @param handler
     *            the in-game handler of the result
     */
    public final void init(EventHandler handler) {

        boolean valid;
        // Both must be set first; otherwise the handler gets code 1 at once and SdkCore is not
        // called. handler must be non-null on either path.
        valid = midlet != null && displayable != null;
        if (!valid) {
            handler.onInitResult(new Message(false, "sdk properties not set", 1, null));
            return;
        }

        SdkCore.getInstance().init(handler);
    }

    /* the showLogin and marker arguments are not used */
    public static void loginWithCallback(EventHandler handler, boolean showLogin, EmptyMarker ee) {
        SdkCore.getInstance().loginWithCallback(handler, false, null);
    }

    public static void login(EventHandler handler, Callback callback) {
        SdkCore.getInstance().login(handler, callback);
    }

    public static String getVersion() {
        SdkCore.getInstance();
        return SdkCore.getVersion();
    }
}
