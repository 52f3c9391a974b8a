/*
 * A further DataModel2 subtype with no members beyond what it inherits.
 */
package unnamed;

public final class EmptyItem extends DataModel2{
	
}
