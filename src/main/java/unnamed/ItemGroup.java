/*
 * Plain data holder: a title, a count and a Vector of items.
 */
package unnamed;

import java.util.Vector;

public final class ItemGroup {
    public String title;
    public int count;
    public Vector items;
}
