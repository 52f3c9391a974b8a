/*
 * Holds a command name and its argument array; args start as one shared empty array, and setArgs
 * stores the caller's array reference itself.
 */
package unnamed;

public final class Command2
{
    private static final Object[] NO_ARGS = new Object[0];

    private final String name;

    private Object[] args;

    public Command2(String name)
    {
        this.name = name;
        this.args = NO_ARGS;
    }

    public final String getName()
    {
        return this.name;
    }

    public final Object[] getArgs()
    {
        return this.args;
    }

    public final void setArgs(Object[] args)
    {
        this.args = args;
    }
}
