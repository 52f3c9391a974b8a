/*
 * Callback interface for reset, named messages with an untyped attribute Hashtable, errors, events
 * and close.
 */
package unnamed;

import java.util.Hashtable;

public interface HtmlParserListener {

    public void reset();

    public void onMessage(String name, Hashtable attributes);

    public void onError(String item);

    public void onEvent(String e);

    public void onClose();
}
