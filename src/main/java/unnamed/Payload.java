/*
 * Plain mutable holder of text, an int code and extra text.
 */
package unnamed;

public class Payload {

    public String text;

    public int code;

    public String extra;
}
