/*
 * A Box registered under tag 21 that reads its children exactly as Box does.
 */
package unnamed;

// 菜单项容器 (标签 21)
public class Container extends Box {
    public Container() {
        super(21);
    }
}
