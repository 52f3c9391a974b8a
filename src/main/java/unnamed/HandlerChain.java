/*
 * Keeps an ordered list of command handlers without duplicates and offers each command to them in
 * the order they were added, stopping at the first whose invoke returns true.
 */
package unnamed;

import java.util.Vector;

// 命令处理器链: 命令依次交给各处理器, 直到有一个处理了它
public final class HandlerChain {
    private final Vector handlers = new Vector();

    public void addHandler(CommandHandler handler) {
        if (!this.handlers.contains(handler)) {
            this.handlers.addElement(handler);
        }
    }

    public boolean dispatch(String name, Object[] args) {
        for (int i = 0; i < this.handlers.size(); ++i) {
            if (((CommandHandler) this.handlers.elementAt(i)).invoke(name, args)) {
                return true;
            }
        }
        // False when no handler took the command, which includes an empty chain.
        return false;
    }

    public void purge() {
        this.handlers.removeAllElements();
    }
}
