/*
 * Declares a DataModel2 subtype with no fields or overrides of its own.
 */
package unnamed;

public final class BlankItem extends DataModel2{

}
