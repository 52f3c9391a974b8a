/*
 * Runs an A* search over a grid whose cells are tested through ValueProvider.lookup(0, {x, y}),
 * which is compared against boxed boolean constants. The open list is a 1-based binary min-heap
 * ordered by priority; the closed list is a flat array scanned linearly. findPath pushes the
 * start, then repeatedly pops the cheapest row, records it as closed and relaxes its eight
 * neighbours at unit cost. It stops as soon as the target enters the open list and then follows
 * parent links back. setMap must be called first, and both lists are reset after every search.
 */
package unnamed;

final public class PathFinder {

    /**
     * Walkability source. A cell is walkable only when lookup returns BoolUtil.TRUE_BOXED; the
     * target is rejected when it returns BoolUtil.FALSE_BOXED.
     */
    private ValueProvider map;
    /**
     * Guard that makes a nested or concurrent findPath call return null instead of sharing the
     * lists mid-search.
     */
    private boolean searching;
    /**
     * Both lists start at these sizes and double whenever the incremented count reaches their
     * length.
     */
    private int[][] openList = new int[32][6];
    private int[][] closedList = new int[64][6];
    /**
     * Rows 1..openCount of openList are live heap entries; closedCount plays the same role for
     * closedList.
     */
    private int openCount;
    private int closedCount;

    // row layout of openList and closedList (index 0 is never used):
    // 0 x
    // 1 y
    // 2 parent x
    // 3 parent y
    // 4 cost
    // 5 priority (cost + heuristic)

    final public void setMap(ValueProvider map) {
        this.map = map;
    }

    /**
     * (i, j) is the start and (u, v) the target. The result is a list of {x, y} pairs ordered from
     * the target back toward the start, with the start excluded. It returns null when a search is
     * already running, the target is not walkable, the open list runs dry, or an exception occurs.
     */
    final public int[][] findPath(int i, int j, int u, int v) {
        if (searching) {
            return null;
        }
        this.searching = true;

        try {
            boolean blocked = map.lookup(0, new int[]{u, v}) == BoolUtil.FALSE_BOXED;
            if (blocked) {
                return null;
            }
            openCount = 0;
            closedCount = 0;
            int pathLen = 0;
            // The start has cost 0 and records the target as its parent fields. The back-walk
            // breaks as soon as a parent equals the start, so the start's own row is not normally
            // read.
            push(i, j, u, v, 0, heuristic(i, j, u, v));
            int[] current = new int[6];
            while (openCount > 0) {
                // pop the lowest fScore node from openList
                current[0] = openList[1][0];
                current[1] = openList[1][1];
                current[2] = openList[1][2];
                current[3] = openList[1][3];
                current[4] = openList[1][4];
                current[5] = openList[1][5];
                // Pop: the last row replaces the root, and the sift-down below restores heap
                // order. With a single row the heap simply becomes empty.
                if (openCount != 1) {
                    openList[1][0] = openList[openCount][0];
                    openList[1][1] = openList[openCount][1];
                    openList[1][2] = openList[openCount][2];
                    openList[1][3] = openList[openCount][3];
                    openList[1][4] = openList[openCount][4];
                    openList[1][5] = openList[openCount][5];
                    openCount--;
                    // Children of k are 2k and 2k+1; for example, with openCount 5, k = 2 has
                    // children 4 and 5. When only the left child exists, one compare settles it.
                    // Otherwise the parent stays if it is no larger than both children, else it
                    // swaps with the smaller child, taking the left one on ties.
                    for (int k = 1; (k << 1) <= openCount; ) {
                        int kl;
                        if ((k << 1) == openCount) {
                            if (openList[k][5] > openList[k << 1][5]) {
                                swap(k, k << 1);
                            }
                            break;
                        } else {
                            if (openList[k][5] <= openList[k << 1][5]
                                    && openList[k][5] <= openList[(k << 1) + 1][5]) {
                                break;
                            } else {
                                kl = openList[k << 1][5] > openList[(k << 1) + 1][5]
                                        ? k * 2 + 1 : k << 1;
                                swap(kl, k);
                                k = kl;
                            }
                        }
                    }
                } else {
                    openCount--;
                }

                // append current to closedList
                int x = current[0];
                int y = current[1];
                int px = current[2];
                int py = current[3];
                int cost = current[4];
                int priority = current[5];
                int copyCost = cost;
                int copyParentY = py;
                int copyParentX = px;
                int copyY = y;
                int copyX = x;
                // Growth happens when the incremented count equals the length. For example, the
                // 64th closed row doubles the array to 128 before row 64 is written, keeping row 0
                // unused.
                if (++closedCount == closedList.length) {
                    int[][] arr = new int[closedList.length << 1][6];
                    System.arraycopy(closedList, 0, arr, 0, closedCount);
                    closedList = arr;
                }
                closedList[closedCount][0] = copyX;
                closedList[closedCount][1] = copyY;
                closedList[closedCount][2] = copyParentX;
                closedList[closedCount][3] = copyParentY;
                closedList[closedCount][4] = copyCost;
                closedList[closedCount][5] = priority;

                // visit all eight neighbours of current
                relax(1, 0, u, v, current);
                relax(-1, 0, u, v, current);
                relax(0, 1, u, v, current);
                relax(0, -1, u, v, current);
                relax(1, -1, u, v, current);
                relax(1, 1, u, v, current);
                relax(-1, 1, u, v, current);
                relax(-1, -1, u, v, current);
                // The search ends once the target is in the open list, not when it is popped. The
                // path therefore follows whatever parent the target held at that moment.
                blocked = findOpenIndex(u, v) != 0;
                if (blocked) {
                    break;
                }
            }

            // An empty open list means every reachable cell was closed without the target being
            // reached.
            if (openCount == 0) {
                return null;
            }

            int[][] arr = new int[64][2];
            int k = -1;

            // walk back from the target through the parent links
            while (openCount > 0) {
                int index;

                if ((index = findOpenIndex(u, v)) != 0) {
                    // The path buffer doubles the same way as the lists; for example, 64 entries
                    // become 128 when the 65th step is stored.
                    if (++k == arr.length) {
                        int[][] anspath = new int[arr.length << 1][2];
                        System.arraycopy(arr, 0, anspath, 0, k);
                        arr = anspath;
                    }
                    arr[k][0] = openList[index][0];
                    arr[k][1] = openList[index][1];
                    u = openList[index][2];
                    v = openList[index][3];

                    // reached the start node
                    if (u == i && v == j) {
                        break;
                    }
                } else if ((index = findClosedIndex(u, v)) != 0) {
                    if (++k == arr.length) {
                        int[][] anspath = new int[arr.length << 1][2];
                        System.arraycopy(arr, 0, anspath, 0, k);
                        arr = anspath;
                    }
                    arr[k][0] = closedList[index][0];
                    arr[k][1] = closedList[index][1];
                    u = closedList[index][2];
                    v = closedList[index][3];

                    if (u == i && v == j) {
                        break;
                    }
                }
            }

            // k is the index of the last stored step, so k + 1 rows are copied out.
            int[][] ansarr = new int[k + 1][2];
            System.arraycopy(arr, 0, ansarr, 0, k + 1);
            return ansarr;
        } catch (Exception e) {
            ConsoleForm.logError("astar", e);
            return null;
        } finally {
            // Reached on every exit, including early returns and exceptions, so the next search
            // starts with fresh lists at their initial sizes and the guard cleared.
            this.openList = new int[32][6];
            closedList = new int[64][6];
            this.searching = false;
        }
    }

    /**
     * (u, v) is the neighbour offset, (x, y) the target, and c the popped row. Unwalkable or
     * closed cells are ignored. A new cell is pushed with cost c[4]+1. An open cell with a higher
     * cost gets its cost, priority and parent updated in place; for example, cost 7 reached from a
     * row of cost 4 becomes 5.
     */
    private void relax(int u, int v, int x, int y, int[] c) {
        boolean walkable = true;
        walkable = map.lookup(0, new int[]{c[0] + u, c[1] + v}) == BoolUtil.TRUE_BOXED;
        if (walkable) {
            if (findClosedIndex(c[0] + u, c[1] + v) == 0) {
                int index;
                if ((index = findOpenIndex(c[0] + u, c[1] + v)) == 0) {
                    push(c[0] + u, c[1] + v, c[0], c[1], c[4] + 1, c[4] + 1
                            + heuristic(c[0] + u, c[1] + v, x, y));
                } else if (c[4] + 1 < openList[index][4]) {
                    openList[index][4] = c[4] + 1;
                    openList[index][5] = openList[index][4]
                            + heuristic(openList[index][0], openList[index][1],
                            x, y);
                    openList[index][2] = c[0];
                    openList[index][3] = c[1];
                }
            }
        }
    }

    private void push(int x, int y, int px, int py, int cost, int priority) {
        if (++openCount == openList.length) {
            int[][] arr = new int[openList.length << 1][6];
            System.arraycopy(openList, 0, arr, 0, openCount);
            openList = arr;
        }
        openList[openCount][0] = x;
        openList[openCount][1] = y;
        openList[openCount][2] = px;
        openList[openCount][3] = py;
        openList[openCount][4] = cost;
        openList[openCount][5] = priority;
        // a single element needs no sift-up
        if (openCount == 1) {
            return;
        }
        // Sift-up toward index 1. At the root, kl becomes 0, and row 0's priority of 0 never
        // exceeds a priority here, since costs start at 0 and the heuristic is never negative.
        // This ends the loop without a separate bounds check.
        for (int k = openCount, kl = k / 2; openList[kl][5] > openList[k][5]; ) {
            swap(kl, k);
            k = kl;
            kl /= 2;
        }
    }

    /**
     * Manhattan distance; for example, (2, 3) to (5, 1) gives 3 + 2 = 5.
     */
    private static int heuristic(int x1, int y1, int x2, int y2) {
        return Math.abs(x2 - x1) + Math.abs(y2 - y1);
    }

    /**
     * All six columns are swapped so that coordinates, parent, cost and priority move together as
     * one row.
     */
    private void swap(int k1, int k2) {
        int temp = openList[k1][0];
        openList[k1][0] = openList[k2][0];
        openList[k2][0] = temp;
        temp = openList[k1][1];
        openList[k1][1] = openList[k2][1];
        openList[k2][1] = temp;
        temp = openList[k1][2];
        openList[k1][2] = openList[k2][2];
        openList[k2][2] = temp;
        temp = openList[k1][3];
        openList[k1][3] = openList[k2][3];
        openList[k2][3] = temp;
        temp = openList[k1][4];
        openList[k1][4] = openList[k2][4];
        openList[k2][4] = temp;
        temp = openList[k1][5];
        openList[k1][5] = openList[k2][5];
        openList[k2][5] = temp;
    }

    /**
     * Linear scan over the live rows. A result of 0 means not found, which works because row 0
     * never holds an entry.
     */
    private int findOpenIndex(int x, int y) {
        for (int k = 1; k <= openCount; k++) {
            if (openList[k][0] == x && openList[k][1] == y) {
                return k;
            }
        }

        return 0;
    }

    private int findClosedIndex(int x, int y) {
        for (int k = 1; k <= closedCount; k++) {
            if (closedList[k][0] == x && closedList[k][1] == y) {
                return k;
            }
        }

        return 0;
    }
}
