/*
 * Single-method lookup contract returning an object for a data id and key.
 */
package unnamed;

public interface ValueProvider {
    Object lookup(int dataId, Object key);
}
