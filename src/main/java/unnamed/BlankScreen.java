/*
 * Declares a DataModel2 subtype that adds no fields and overrides nothing.
 */
package unnamed;

public final class BlankScreen extends DataModel2 {

}
