/*
 * Binds one attribute name of a widget to either an expression or a list of values, as a node in a
 * doubly linked list. apply() writes the binding into the widget, but only while the widget has a
 * context. An expression is first template-expanded with "@{key}" lookups from that context and
 * then evaluated by Display2. Without an expression, a single value is resolved through the
 * context. If the widget refuses the attribute, an IllegalArgumentException carrying the attribute
 * name is thrown.
 */
package unnamed;

public final class AttributeBinding implements LinkNode {
    final String name;
    private final String[] values;
    private final String expression;
    private AttributeBinding prev;
    protected AttributeBinding next;
    private Widget2 owner;

    private AttributeBinding(Widget2 widget, String name, String[] values,
                             String expression, byte dummy) {
        this.owner = widget;
        this.name = name;
        this.values = values;
        this.expression = expression;
    }

    public final LinkNode getNext() {
        return next;
    }

    public final LinkNode getPrevious() {
        return prev;
    }

    public final void setNext(LinkNode node) {
        next = (AttributeBinding) node;
    }

    public final void setPrevious(LinkNode node) {
        prev = (AttributeBinding) node;
    }

    /**
     * Compares each value with equals(); a binding with no value list never matches.
     */
    protected final boolean hasValue(String value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    final boolean matches(String value) {
        return hasValue(value);
    }

    /**
     * Does nothing without a context, and does nothing when there is no expression and the value
     * list does not hold exactly one entry.
     */
    protected final void apply() {
        if (Widget2.getContext(owner) != null) {
            if (expression != null) {
                // The whole expression is expanded before Display2 evaluates it, so lookups are
                // replaced by their text first.
                if (!owner.setAttribute(name, Display2.evaluate(expandTemplate(expression)))) {
                    throw new IllegalArgumentException(new StringBuffer(String.valueOf(name)).append("xxx").toString());
                }
            } else if (values != null && values.length == 1) {
                if (!owner.setAttribute(name, Widget2.getContext(owner).resolve(values[0]))) {
                    throw new IllegalArgumentException(new StringBuffer(String.valueOf(name)).append("xxx").toString());
                }
            }
        }
    }

    // Replaces each "@{key}" or "@{key|fallback}" with the looked-up value
    private String expandTemplate(String input) {
        int start;
        int end;
        // Only a "@{" that has a later "}" counts; an unclosed "@{" is returned unchanged as plain
        // text.
        if ((start = input.indexOf("@{")) != -1 && (end = input.indexOf("}", start)) != -1) {
            StringBuffer result = new StringBuffer(input.substring(0, start));
            String ref = input.substring(start + 2, end);
            String resolved = null;
            int fallbackStart;
            // With a fallback, the part before "|" is looked up, and the text after it is used
            // when the lookup gives null or there is no context. For example, "a@{x|d}b" with x
            // unknown becomes "adb".
            if ((fallbackStart = ref.indexOf("|")) != -1) {
                if (Widget2.getContext(owner) != null) {
                    resolved = Widget2.getContext(owner).lookup(ref.substring(0, fallbackStart));
                }
                if (resolved == null) {
                    resolved = ref.substring(fallbackStart + 1);
                }
            } else if (Widget2.getContext(owner) != null) {
                resolved = Widget2.getContext(owner).lookup(ref);
            }
            // A key that is not found and has no fallback is dropped, so "a@{x}b" becomes "ab".
            if (resolved != null) {
                result.append(resolved);
            }
            // Recurses on the rest after "}", so each later reference in the string is expanded in
            // turn.
            result.append(expandTemplate(input.substring(end + 1)));
            return result.toString();
        }
        return input;
    }

    AttributeBinding(Widget2 widget, String name, String[] values,
                     String expression) {
        this(widget, name, values, expression, (byte) 0);
    }
}
