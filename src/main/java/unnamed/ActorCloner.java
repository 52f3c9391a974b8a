/*
 * A plain GameObject subtype whose copy creates an ActorCloner when no target is given.
 */
package unnamed;

public final class ActorCloner extends GameObject {
	public final GameObject copy(GameObject target) {
		if (target == null)
			target = new ActorCloner();
		return super.copy(target);
	}
}
