/*
 * Shared singleton background marker meaning nothing is painted.
 */
package unnamed;

// 背景: 不画
public final class BackgroundNone implements Updatable {
    public static final BackgroundNone INSTANCE = new BackgroundNone();
}
