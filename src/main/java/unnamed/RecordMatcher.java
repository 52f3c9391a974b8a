/*
 * A single-method condition: contains decides whether a given stored record matches.
 */
package unnamed;

// RecordBook.findMatching 的查找条件
public interface RecordMatcher {
    boolean contains(ResultCallback record);
}
