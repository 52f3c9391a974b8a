/*
 * Maps an object to an int index; implementations define the numbering.
 */
package unnamed;

public interface ObjectIndexer {
    int indexOf(Object obj);
}
