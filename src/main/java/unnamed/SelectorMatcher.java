/*
 * Computes how specifically a CSS-like selector matches a widget, returning 0 for no match. It
 * walks the selector's parts from the head, and for each part climbs from the widget toward the
 * root until an ancestor matches. The points are 1000000 for an id, 10000 for a class, 100 for the
 * element name, 1 for the type name, and 100000000 for each required state. The next part resumes
 * its search at the parent of the ancestor that matched the previous part. If a part finds no
 * ancestor, the result is 0.
 */
package unnamed;

public final class SelectorMatcher {
    private Widget2 root;

    /**
     * The first part must match the starting widget itself, because while specificity is still 0 a
     * failed test returns 0 at once instead of climbing further.
     */
    public final int matchSpecificity(Object selector) {
        int specificity = 0;
        Selector sel = (Selector) selector;
        SelectorPart group = sel.head;
        Widget2 ancestor = root;
        boolean matched;

        do {
            // The selector was exhausted with every part matched, so the score built so far is the
            // result.
            if (group == null) {
                return specificity;
            }
            String[] visibleCats;
            matched = false;
            for (; ancestor != null && !matched; ancestor = ancestor.parent) {
                String[] classList;
                visibleCats = ancestor.getStates();
                int before = specificity;
                if (group.hasId && ancestor.getId() != null && ancestor.getId().equals(group.id)) {
                    matched = true;
                    specificity += 1000000; // ID selectors are very specific
                }
                // Only one kind of match counts for each ancestor: an id match skips the class
                // test, and either one skips the name tests.
                if (!matched && group.hasClass && (classList = ancestor.getClasses()) != null) {
                    // Scans the class list from last to first and stops at the first class equal
                    // to the part's class name.
                    for (int j = classList.length - 1; j >= 0; j--) {
                        String cls;
                        if ((cls = classList[j]) != null && cls.equals(group.className)) {
                            matched = true;
                            specificity += 10000;
                            break;
                        }
                    }
                }
                // The element name is tried before the type name, so a name match scores 100 and
                // the type name's 1 point is not added as well.
                if (group.matchesType) {
                    if (!matched && ancestor.getName() != null && ancestor.getName().equals(group.typeName)) {
                        matched = true;
                        specificity += 100;
                    }
                    if (!matched && ancestor.getTypeName() != null && ancestor.getTypeName().equals(group.typeName)) {
                        matched = true;
                        specificity += 1;
                    }
                }
                // With specificity 0, the part now being tested is the first part against the
                // starting widget, and that widget did not match.
                if (!matched && specificity == 0) {
                    return 0;
                }
                // Every state of the part must be among the ancestor's states. Each found state
                // adds 100000000. A missing one undoes this ancestor's points and marks it
                // unmatched, so the climb goes on to its parent.
                if (matched && group.hasState) {
                    int j = group.states.length - 1;
                    while (matched && j >= 0) {
                        boolean found = false;
                        int i = visibleCats != null ? visibleCats.length - 1 : -1;
                        while (!found && i >= 0) {
                            found = visibleCats[i].equals(group.states[j]);
                            i--;
                        }
                        // Example: a part with a class and one state, matched on the starting
                        // widget, scores 10000 + 100000000 = 100010000.
                        if (found) {
                            specificity += 100000000;
                        } else {
                            matched = false;
                            specificity = before;
                        }
                        j--;
                    }
                    if (!matched && specificity == 0) {
                        return 0;
                    }
                }
            }
            group = group.next;
        } while ((ancestor != null || group == null) && matched);
        return 0;
    }

    public SelectorMatcher(Widget2 root) {
        this.root = root;
    }
}
