/*
 * Data item carrying one public text string, with no getProperty override.
 */
package unnamed;

public final class TextItem extends DataModel2 {
	public String text = "";
}
