package unnamed;

// 按子控件的 Placement 摆放 (弹出框, 浮层)
public final class PlacementLayout implements Updatable {
    public static final PlacementLayout INSTANCE = new PlacementLayout();
}
