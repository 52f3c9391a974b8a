/*
 * Callback receiving a name and an argument array and returning a boolean outcome.
 */
package unnamed;

public interface CommandHandler
{
    boolean invoke(Object name, Object[] args);
}
