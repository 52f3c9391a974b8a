/*
 * ActionWidget with no additions, built with the default type 12.
 */
package unnamed;

public class PlainActionWidget extends ActionWidget{
}
