/*
 * Shared table of module short names, inherited as a constant by each class that implements this
 * interface.
 */
package unnamed;

public interface ModuleNames {

    String[] moduleNames = {
            "splg", "cmcc1", "cmcc2", "spct", "rsld", "main", "rllt", "risk", "batl", "load"
    };
}
