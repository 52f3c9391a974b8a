package unnamed;

// 菜单的弹出内容 (标签 18, "menupopup")
public class PageContent extends Box {
    public PageContent() {
        super(18);
    }
}
