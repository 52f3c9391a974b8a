/*
 * Package-private placeholder that counts as equal to itself or to null and prints as "null".
 */
package unnamed;

/**
 * 表示空值的类。
 */
final class NullObject {
	NullObject() {
	}

	public final boolean equals(Object obj) {
		return obj == this || obj == null;
	}

	public final String toString() {
		return "null";
	}

}
