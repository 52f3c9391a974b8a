/*
 * A named Widget subclass that adds no state or behaviour of its own.
 */
package unnamed;

public final class ScrollIndicator extends Widget {
   public ScrollIndicator(String name) {
      super(name);
   }
}
