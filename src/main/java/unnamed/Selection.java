/*
 * Plain holder for a selectable entry: id starts at -1 and the text fields start null.
 */
package unnamed;

public final class Selection {
    public int id = -1;
    public String name = null;
    public String value = null;
    public String description = null;
}
