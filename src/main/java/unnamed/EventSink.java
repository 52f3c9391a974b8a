/*
 * Lets a container take a child's focus, optionally scrolling, and receive forwarded events.
 */
package unnamed;

// 收子控件焦点和触屏的容器 (页面滚动, 让有焦点的控件可见)
public interface EventSink {
    void takeFocus(Widget2 widget, boolean scroll);

    boolean handleKey(byte key, int x, int y);
}
