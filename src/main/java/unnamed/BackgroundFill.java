package unnamed;

// 背景: 用 background-color 样式填充
public final class BackgroundFill implements Updatable {
    public static final BackgroundFill INSTANCE = new BackgroundFill();
}
