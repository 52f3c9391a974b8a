package unnamed;

// 页面控件的样式值: 布局方式 (LayoutKind, ItemLayout, PlacementLayout), 布局数据 (Placement) 和背景
public interface Updatable {
}
