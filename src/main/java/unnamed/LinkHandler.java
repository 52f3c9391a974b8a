/*
 * Fills its parent below the previous sibling; e.g. a sibling at top 0 with height 30 and a parent
 * height of 200 give y 30 and height 170.
 */
package unnamed;

// TabFolder 的标签页层: 占据标签按钮栏下方的区域
final class LinkHandler extends Widget {
    LinkHandler(TabFolder folder, String name) {
        super(name);
    }

    public void computeLayout(Widget parent) {
        int top = this.prevSibling != null ? this.prevSibling.top + this.prevSibling.height : 0;
        this.setBounds(0, top, parent.getWidth2(), parent.getHeight2() - top);
    }
}
