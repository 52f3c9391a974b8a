/*
 * Scrolls a content widget along one axis, which applyBinding picks, and keeps an optional
 * ScrollBar and two indicators in step. scrollX and scrollY are always written through setScrollX
 * or applyScrollY. These clamp, rubber-band or wrap according to scrollMode and report whether the
 * value changed, and callers refresh the indicators only on a change. Pointer handling drags the
 * content directly and starts a fling on release. The worker calls tick with a task id: 0 runs
 * ping-pong auto-scrolling, 1 runs a slowing fling, and 2 runs a snap that centres an item. The
 * view size, content size and threshold are written only through the static setters at the end of
 * the class.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScrollPane extends Widget implements Task {
    /**
     * Holds the scrolled children. readTree or copyInto may replace the default ScrollWindow.
     */
    protected Widget content;
    private ScrollBar scrollBar;
    private ScrollIndicator firstIndicator;
    private ScrollIndicator lastIndicator;
    private boolean enabled = true;
    private boolean horizontal;
    private boolean barVisible;
    private boolean indicatorsVisible;
    private boolean fixed = false;
    /**
     * The ±1 step for task 0, reversed at each end.
     */
    private int direction = 1;
    /**
     * The per-tick pixel step of task 1. It decays toward zero.
     */
    private int speed = 1;
    /**
     * The remaining signed distance for the task 2 snap. Each step is subtracted until it reaches
     * zero.
     */
    private int flingSpeed = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;
    /**
     * The largest move a single stepped scrollToChild call makes.
     */
    private int threshold;
    private int touchStartX = 0;
    private int touchStartY = 0;
    private int startScrollX = 0;
    private int startScrollY = 0;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Mode 0 clamps, mode 1 lets the content overshoot at half rate, and mode 2 wraps modulo the
     * content size.
     */
    private byte scrollMode = 0;
    /**
     * -1 means task 0 is not pausing. Otherwise it holds the time the pause at an end began.
     */
    private long flingStartTime = -1L;
    /**
     * The item chosen by snapToCenter, activated once the snap reaches zero.
     */
    private LeafWidget pendingLeaf;
    /**
     * Holds the previous drag sample, not the press point, while a drag is under way. The release
     * uses it to measure the last movement.
     */
    private int pressX;
    private int pressY;

    public ScrollPane() {
        this(26);
    }

    private ScrollPane(int typeId) {
        super(typeId);
        // The default content is a ScrollWindow that refers back to this pane.
        this.content = new ScrollWindow(this, "scrollpanecontainer");
    }

    public ScrollPane(String name, boolean enabled) {
        super(name);
        this.enabled = enabled;
        this.content = new ScrollWindow(this, "scrollpanecontainer");
    }

    public final void reset(int taskId) {
    }

    /**
     * Does nothing while the pane is hidden and returns true then, which ends the task. After any
     * step it relayouts.
     */
    public final boolean tick(int taskId) {
        if (this.isShown()) {
            switch (taskId) {
                case 0: {
                    // automatic scrolling that reverses and pauses at either end
                    if (this.horizontal) {
                        // While a pause is running, the pane does not move until 1000 ms have
                        // passed.
                        if (this.flingStartTime != -1L) {
                            if (System.currentTimeMillis() - this.flingStartTime >= 1000L) {
                                this.flingStartTime = -1L;
                            }
                            break;
                        }

                        // At either end this starts a pause and reverses direction. From scrollX 0
                        // with direction 1, the first tick flips to -1 and clamps to 0 with no
                        // move. After the pause it flips back to +1 and moves.
                        if (this.scrollX <= 0 || this.scrollX >= this.contentWidth - this.viewWidth) {
                            this.flingStartTime = System.currentTimeMillis();
                            this.direction = -this.direction;
                        }

                        if (this.setScrollX(this.scrollX + this.direction)) {
                            this.updateIndicators();
                        }
                        break;
                    }

                    if (this.flingStartTime != -1L) {
                        if (System.currentTimeMillis() - this.flingStartTime >= 1000L) {
                            this.flingStartTime = -1L;
                        }
                        break;
                    }

                    if (this.scrollY <= 0 || this.scrollY >= this.contentHeight - this.viewHeight) {
                        this.flingStartTime = System.currentTimeMillis();
                        this.direction = -this.direction;
                    }

                    if (this.applyScrollY(this.scrollY + this.direction, false)) {
                        this.updateIndicators();
                    }
                    break;
                }
                case 1: {
                    if (this.horizontal) {
                        if (this.setScrollX(this.scrollX + this.speed)) {
                            this.updateIndicators();
                        } else if (this.speed == 0) {
                            return true;
                        }
                    } else {
                        if (this.applyScrollY(this.scrollY + this.speed, false)) {
                            this.updateIndicators();
                        } else if (this.speed == 0) {
                            return true;
                        }
                    }

                    // Slows by a tenth of the speed, but by at least 1. For example, 25 goes to
                    // 23, 21, 19 and so on down to 0. For -25, -25/10 truncates to -2, so it goes
                    // to -23.
                    int deceleration = this.speed / 10 == 0 ? 1 : this.speed / 10;
                    this.speed += this.speed > 0 ? -Math.abs(deceleration) : Math.abs(deceleration);
                    // Mode 1 keeps ticking at speed 0, and each applyScrollY halves any overshoot.
                    // For example, -8 becomes -4, -2, -1, and 208 past a maximum of 200 becomes
                    // 204, 202, 201, 200. Ticking stops when the value no longer changes.
                    if (this.scrollMode == 1 || this.speed != 0) {
                        break;
                    }

                    // Modes 0 and 2 end the fling here. snapToCenter only acts in mode 2.
                    this.snapToCenter();
                    return true;
                }
                case 2: {
                    // Moves a third of the remaining distance, at least 1 in the same sign. From
                    // 10 the steps are 3, 2, 1, 1, 1, 1, 1, which add up to exactly 10.
                    int step = this.flingSpeed / 3 == 0 ? (this.flingSpeed > 0 ? 1 : -1) : this.flingSpeed / 3;
                    if (this.horizontal) {
                        if (this.setScrollX(this.scrollX + step)) {
                            this.updateIndicators();
                        }
                    } else {
                        if (this.applyScrollY(this.scrollY + step, false)) {
                            this.updateIndicators();
                        }
                    }

                    this.flingSpeed += this.flingSpeed > 0 ? -Math.abs(step) : Math.abs(step);
                    if (this.flingSpeed == 0) {
                        if (this.pendingLeaf != null) {
                            this.pendingLeaf.activate();
                            this.pendingLeaf = null;
                        }

                        return true;
                    }
                    break;
                }
                default:
                    break;
            }

            this.relayout();
        }

        if (!this.isShown()) {
            return true;
        }

        return false;
    }

    // scrolls so that the item under the middle of the view becomes centred
    private void snapToCenter() {
        if (this.scrollMode != 2) {
            return;
        }

        Widget hit;
        if ((hit = this.content.hitTest(this.viewWidth / 2, this.viewHeight / 2)) == null) {
            return;
        }

        Widget item;
        if ((item = hit.findAncestor(5)) != null) {
            if (this.horizontal) {
                int itemPos = item.getLeft();
                for (Widget ancestor = item.parent; ancestor != this.content; ancestor = ancestor.parent) {
                    itemPos -= ancestor.getLeft();
                }

                this.flingSpeed = itemPos + item.getWidth2() / 2 - this.scrollX - this.viewWidth / 2;
                // When the item is more than its own length away, the distance is shifted by the
                // content length so the snap takes the shorter way round. For example, with
                // content 500 and item width 50, -460 becomes 40.
                if (this.flingSpeed < -item.getWidth2()) {
                    this.flingSpeed += this.contentWidth;
                } else if (this.flingSpeed > item.getWidth2()) {
                    this.flingSpeed -= this.contentWidth;
                }
            } else {
                int itemPos = item.getTop();
                for (Widget ancestor = item.parent; ancestor != this.content; ancestor = ancestor.parent) {
                    itemPos -= ancestor.getTop();
                }

                this.flingSpeed = itemPos + item.getHeight2() / 2 - this.scrollY - this.viewHeight / 2;
                if (this.flingSpeed < -item.getHeight2()) {
                    this.flingSpeed += this.contentHeight;
                } else if (this.flingSpeed > item.getHeight2()) {
                    this.flingSpeed -= this.contentHeight;
                }
            }

            if (this.flingSpeed != 0) {
                WorkerThread.MAIN_WORKER_FIELD.schedule(this, 2);
            }

            // The cast requires the found item to be a LeafWidget. It is stored even when no snap
            // was scheduled.
            this.pendingLeaf = (LeafWidget) item;
        }
    }

    /**
     * Both offsets are reset to zero because the axis may have changed. The flag is also passed on
     * to the bar.
     */
    public final void applyBinding(boolean horizontal) {
        this.horizontal = horizontal;
        this.scrollX = 0;
        this.scrollY = 0;
        if (this.scrollBar != null) {
            this.scrollBar.applyBinding(horizontal);
        }

        this.content.invalidate();
    }

    /**
     * Needs a non-null scrollBar. The parent check stops the bar from being appended twice.
     */
    public final void setBarVisible(boolean visible) {
        this.barVisible = visible;
        if (visible) {
            if (this.scrollBar.parent != this) {
                super.appendChild(this.scrollBar);
                return;
            }
        } else if (this.scrollBar.parent == this) {
            this.scrollBar.removeFromParent();
        }

    }

    /**
     * Creates each indicator on first use and appends it only if this pane is not already its
     * parent.
     */
    public final void showIndicators(boolean show) {
        this.indicatorsVisible = true;
        if (this.firstIndicator == null) {
            this.firstIndicator = new ScrollIndicator("scrollpanefirstindicator");
        }

        if (this.firstIndicator.parent != this) {
            super.appendChild(this.firstIndicator);
        }

        if (this.lastIndicator == null) {
            this.lastIndicator = new ScrollIndicator("scrollpanelastindicator");
        }

        if (this.lastIndicator.parent != this) {
            super.appendChild(this.lastIndicator);
        }

    }

    public static boolean hasWidget(Widget widget) {
        if (widget != null && (widget == null || widget == null)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the content widget.
     */
    public final Widget markDirty() {
        return this.content;
    }

    /**
     * Returns true only when scrollX actually changed. If the content fits the view, the offset is
     * forced to 0. In mode 2 a negative value stays negative, since Java's % keeps the sign: -30 %
     * 500 is -30.
     */
    public final boolean setScrollX(int value) {
        if (this.contentWidth <= this.viewWidth) {
            this.scrollX = 0;
        } else {
            int oldScrollX = this.scrollX;
            if (this.scrollMode == 0) {
                this.scrollX = Math.max(0, Math.min(this.contentWidth - this.viewWidth, value));
            } else if (this.scrollMode == 1) {
                this.scrollX = value < 0 ? value >> 1 : (value > this.contentWidth - this.viewWidth ? this.contentWidth - this.viewWidth + value >> 1 : value);
            } else if (this.scrollMode == 2) {
                this.scrollX = value % this.contentWidth;
            }

            if (oldScrollX != this.scrollX) {
                return true;
            }
        }

        return false;
    }

    public final boolean setScrollY(int value) {
        return this.applyScrollY(value, false);
    }

    /**
     * The unclamped flag only matters in mode 0, where it lets the page moves pass either end.
     */
    private boolean applyScrollY(int value, boolean unclamped) {
        if (this.contentHeight <= this.viewHeight) {
            this.scrollY = 0;
            return false;
        } else {
            int oldScrollY = this.scrollY;
            if (this.scrollMode == 0) {
                this.scrollY = unclamped ? value : Math.max(0, Math.min(this.contentHeight - this.viewHeight, value));
            } else if (this.scrollMode == 1) {
                this.scrollY = value < 0 ? value >> 1 : (value > this.contentHeight - this.viewHeight ? this.contentHeight - this.viewHeight + value >> 1 : value);
            } else if (this.scrollMode == 2) {
                this.scrollY = value % this.contentHeight;
            }

            if (oldScrollY != this.scrollY) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean canScrollUp() {
        if (this.scrollY <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean canScrollDown() {
        if (this.scrollY >= this.contentHeight - this.viewHeight) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean pageUp() {
        // Moves by one view minus one font line, so a line stays visible across the page. For
        // example, a view of 200 with a font of 20 moves 180.
        return this.applyScrollY(this.scrollY - this.viewHeight + Constants.defaultFont.getHeight(), true);
    }

    public final boolean pageDown() {
        return this.applyScrollY(this.scrollY + this.viewHeight - Constants.defaultFont.getHeight(), true);
    }

    public final void propagateLayout(Widget widget) {
        super.propagateLayout(widget);
    }

    /**
     * Adds up the left or top offsets until it reaches content. A widget outside content is never
     * in view. A widget starting before the scroll offset counts as in view if it reaches past it.
     */
    public final boolean isInView(Widget widget) {
        if (widget == null) {
            return false;
        } else if (this.horizontal) {
            int pos = widget.getLeft();
            Widget ancestor;
            for (ancestor = widget.parent; ancestor != null && ancestor != this.content; ancestor = ancestor.parent) {
                pos += ancestor.getLeft();
            }

            if (ancestor == null) {
                return false;
            } else if (pos < this.scrollX) {
                if (pos + widget.getWidth2() > this.scrollX) {
                    return true;
                } else {
                    return false;
                }
            } else if (pos > this.scrollX + this.viewWidth) {
                return false;
            } else {
                return true;
            }
        } else {
            int pos = widget.getTop();
            Widget ancestor;
            for (ancestor = widget.parent; ancestor != null && ancestor != this.content; ancestor = ancestor.parent) {
                pos += ancestor.getTop();
            }

            if (ancestor == null) {
                return false;
            } else if (pos < this.scrollY) {
                if (pos + widget.getHeight2() > this.scrollY) {
                    return true;
                } else {
                    return false;
                }
            } else if (pos > this.scrollY + this.viewHeight) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Scrolls just enough to bring the child's edge to the nearer side of the view. It returns
     * false when a stepped move was capped at threshold. For example, with threshold 30 and a
     * child 100 px above, it moves 30 and callers must call again.
     */
    public final boolean scrollToChild(Widget child, boolean limitStep) {
        if (child == null) {
            return false;
        } else {
            boolean reached = true;
            if (this.horizontal) {
                // Steps are only capped when limitStep is set and the view has a nonzero size.
                boolean stepped = limitStep & this.viewWidth > 0;
                int pos = child.getLeft();
                Widget ancestor;
                for (ancestor = child.parent; ancestor != null && ancestor != this.content; ancestor = ancestor.parent) {
                    pos += ancestor.getLeft();
                }

                // A child not inside content causes no scrolling.
                if (ancestor == null) {
                    return false;
                }

                if (pos < this.scrollX) {
                    int distance = this.scrollX - pos;
                    if (stepped && distance > this.threshold) {
                        this.setScrollX(this.scrollX - this.threshold);
                        reached = false;
                    } else {
                        this.setScrollX(pos);
                    }
                } else if (this.scrollX + this.viewWidth < pos + child.getWidth2()) {
                    int distance = pos + child.getWidth2() - (this.scrollX + this.viewWidth);
                    if (stepped && distance > this.threshold) {
                        this.setScrollX(this.scrollX + this.threshold);
                        reached = false;
                    } else {
                        this.setScrollX(pos + child.getWidth2() - this.viewWidth);
                    }
                }
            } else {
                boolean stepped = limitStep & this.viewHeight > 0;
                int pos = child.getTop();
                Widget ancestor;
                for (ancestor = child.parent; ancestor != null && ancestor != this.content; ancestor = ancestor.parent) {
                    pos += ancestor.getTop();
                }

                if (ancestor == null) {
                    return true;
                }

                if (pos < this.scrollY) {
                    int distance = this.scrollY - pos;
                    if (stepped && distance > this.threshold) {
                        this.applyScrollY(this.scrollY - this.threshold, false);
                        reached = false;
                    } else {
                        this.applyScrollY(pos, false);
                    }
                } else if (this.scrollY + this.viewHeight < pos + child.getHeight2()) {
                    int distance = pos + child.getHeight2() - (this.scrollY + this.viewHeight);
                    if (stepped && distance > this.threshold) {
                        this.applyScrollY(this.scrollY + this.threshold, false);
                        reached = false;
                    } else {
                        this.applyScrollY(pos + child.getHeight2() - this.viewHeight, false);
                    }
                }
            }

            this.updateIndicators();
            return reached;
        }
    }

    public final void focusChild(Widget child) {
        this.content.insertChild(child, this.content.getLastChild(), !this.enabled);
    }

    public final void refresh() {
        this.content.removeAllChildren();
    }

    private void updateIndicators() {
        // Does nothing when the content fits or when there is no bar, so without a bar the
        // indicators are never updated here.
        if (this.horizontal ? this.contentWidth <= this.viewWidth : this.contentHeight <= this.viewHeight) {
            return;
        }

        if (this.scrollBar == null) {
            return;
        }

        if (this.horizontal) {
            if (this.contentWidth != 0) {
                // For example, with content 400, view 100 and offset 150, the offset is 150/300,
                // which is half of ONE. Position is 100/400, a quarter of ONE.
                this.scrollBar.setOffset(FixedPoint.divide(this.scrollX, this.contentWidth - this.viewWidth));
                this.scrollBar.setPosition(FixedPoint.divide(this.viewWidth, this.contentWidth));
            }

            if (this.indicatorsVisible) {
                this.firstIndicator.setVisible(this.scrollX != 0);
                this.lastIndicator.setVisible(this.contentWidth > this.viewWidth && this.scrollX < this.contentWidth - this.viewWidth);
            }
        } else {
            if (this.contentHeight != 0) {
                this.scrollBar.setOffset(FixedPoint.divide(this.scrollY, this.contentHeight - this.viewHeight));
                this.scrollBar.setPosition(FixedPoint.divide(this.viewHeight, this.contentHeight));
            }

            if (this.indicatorsVisible) {
                this.firstIndicator.setVisible(this.scrollY != 0);
                this.lastIndicator.setVisible(this.contentHeight > this.viewHeight && this.scrollY < this.contentHeight - this.viewHeight);
            }
        }

    }

    public final boolean handlePointer(byte action, int x, int y) {
        switch (action) {
            case 20:
                this.pressX = x;
                this.pressY = y;
                this.touchStartX = x;
                this.touchStartY = y;
                this.startScrollX = this.scrollX;
                this.startScrollY = this.scrollY;
                this.updateIndicators();
                // Cancels task 1 so that a running fling stops when the finger comes down.
                WorkerThread.MAIN_WORKER_FIELD.cancel(this, 1);
                return true;
            case 21:
            case 23:
                // release: fling with the speed of the last drag step
                if (this.horizontal) {
                    if (this.contentWidth <= this.viewWidth) {
                        return false;
                    }

                    if (this.contentWidth > this.viewWidth) {
                        // Speed is a third of the last drag step, because pressX holds the
                        // previous sample. For example, 100 to 70 gives 10. Any movement smaller
                        // than 3 px gives a speed of 1.
                        this.speed = (this.pressX - x) / 3;
                        if (this.pressX != x) {
                            this.speed = this.speed == 0 ? 1 : this.speed;
                        }

                        // If the pane already has a scheduled task, no new fling is started, and
                        // the pane tries to snap instead.
                        if (!WorkerThread.MAIN_WORKER_FIELD.isScheduled(this)) {
                            WorkerThread.MAIN_WORKER_FIELD.schedule(this, 1);
                        } else {
                            this.snapToCenter();
                        }
                    }
                } else {
                    if (this.contentHeight <= this.viewHeight) {
                        return false;
                    }

                    if (this.contentHeight > this.viewHeight) {
                        this.speed = (this.pressY - y) / 3;
                        if (this.pressY != y) {
                            this.speed = this.speed == 0 ? 1 : this.speed;
                        }

                        if (!WorkerThread.MAIN_WORKER_FIELD.isScheduled(this)) {
                            WorkerThread.MAIN_WORKER_FIELD.schedule(this, 1);
                        } else {
                            this.snapToCenter();
                        }
                    }
                }

                return false;
            case 22:
                // Moves the previous sample into pressX and pressY before recording the new one.
                this.pressX = this.lastX;
                this.pressY = this.lastY;
                this.lastX = x;
                this.lastY = y;
                if (this.horizontal) {
                    if (this.contentWidth <= this.viewWidth) {
                        return false;
                    }

                    // The new offset is the start offset minus the finger displacement. For
                    // example, a start of 50 and a 20 px move right give 30.
                    if (this.setScrollX(this.startScrollX - (x - this.touchStartX))) {
                        this.updateIndicators();
                        return true;
                    }
                } else {
                    if (this.contentHeight <= this.viewHeight) {
                        return false;
                    }

                    if (this.applyScrollY(this.startScrollY - (y - this.touchStartY), false)) {
                        this.updateIndicators();
                        return true;
                    }
                }

                return true;
            default:
                return super.handlePointer(action, x, y);
        }
    }

    public final void readTree(DataInputStream stream) throws IOException {
        // Four header bytes come before the base tree: mode, content marker, bar marker and
        // orientation. The content and bar follow the base data unless their marker is -1.
        this.scrollMode = stream.readByte();
        byte contentMarker = stream.readByte();
        byte scrollBarMarker = stream.readByte();
        byte orientation = stream.readByte();
        super.readTree(stream);
        if (contentMarker != -1) {
            this.content = UiManager.createWidget(stream.readUnsignedByte());
            this.content.readLayout(stream);
        }

        if (scrollBarMarker != -1) {
            this.scrollBar = (ScrollBar) UiManager.createWidget(stream.readUnsignedByte());
            this.scrollBar.readLayout(stream);
        }

        // Orientation 0 selects horizontal scrolling.
        this.applyBinding(orientation == 0);
    }

    public final void readSelf(DataInputStream stream) throws IOException {
        Widget template;
        if ((template = UiManager.getWidget(stream.readShort())) != null) {
            template.copyInto(this);
        }

        // Reads a child marker and the fixed flag before the base fields. An optional child then
        // goes into content, and content and any bar are attached after it.
        byte childMarker = stream.readByte();
        this.fixed = stream.readBoolean();
        super.readSelf(stream);
        if (childMarker != -1) {
            Widget child = UiManager.createWidget(stream.readUnsignedByte());
            child.readSelf(stream);
            this.content.appendChild(child);
        }

        super.appendChild(this.content);
        if (this.scrollBar != null) {
            this.setBarVisible(true);
        }

    }

    public final void readLayout(DataInputStream stream) throws IOException {
        Widget template;
        if ((template = UiManager.getWidget(stream.readShort())) != null) {
            template.copyInto(this);
        }

        super.readLayout(stream);
    }

    public final Widget copyInto(Widget destination) {
        ScrollPane copy;
        if ((copy = (ScrollPane) destination) == null) {
            copy = new ScrollPane(this.typeId);
        }

        super.copyInto(copy);
        // A fresh ScrollWindow owned by the copy is created and the original content's state is
        // copied into it. Scroll offsets and motion state are not copied.
        copy.content = new ScrollWindow(copy, "scrollpanecontainer");
        copy.content = this.content.copyInto(copy.content);
        if (this.scrollBar != null) {
            // The copy's bar is built as a ScrollPager and then filled from the original bar.
            copy.scrollBar = new ScrollPager(copy);
            copy.scrollBar = (ScrollBar) this.scrollBar.copyInto(copy.scrollBar);
        }

        copy.scrollMode = this.scrollMode;
        copy.enabled = this.enabled;
        copy.horizontal = this.horizontal;
        copy.barVisible = this.barVisible;
        copy.indicatorsVisible = this.indicatorsVisible;
        copy.fixed = this.fixed;
        copy.viewWidth = this.viewWidth;
        copy.viewHeight = this.viewHeight;
        copy.contentWidth = this.contentWidth;
        copy.contentHeight = this.contentHeight;
        copy.threshold = this.threshold;
        return copy;
    }

    /**
     * Package-level accessors for the private scroll state. Each setter returns the value it
     * stored.
     */
    static int getScrollX(ScrollPane pane) {
        return pane.scrollX;
    }

    static int getScrollY(ScrollPane pane) {
        return pane.scrollY;
    }

    static byte getScrollMode(ScrollPane pane) {
        return pane.scrollMode;
    }

    static int getContentWidth(ScrollPane pane) {
        return pane.contentWidth;
    }

    static int getContentHeight(ScrollPane pane) {
        return pane.contentHeight;
    }

    static boolean isHorizontal(ScrollPane pane) {
        return pane.horizontal;
    }

    static int getViewWidth(ScrollPane pane) {
        return pane.viewWidth;
    }

    static int getViewHeight(ScrollPane pane) {
        return pane.viewHeight;
    }

    static int setViewHeight(ScrollPane pane, int value) {
        pane.viewHeight = value;
        return value;
    }

    static int setViewWidth(ScrollPane pane, int value) {
        pane.viewWidth = value;
        return value;
    }

    static int setContentWidth(ScrollPane pane, int value) {
        pane.contentWidth = value;
        return value;
    }

    static int setContentHeight(ScrollPane pane, int value) {
        pane.contentHeight = value;
        return value;
    }

    static int setThreshold(ScrollPane pane, int value) {
        pane.threshold = value;
        return value;
    }

    static boolean isFixed(ScrollPane pane) {
        return pane.fixed;
    }

    /**
     * Sets direction, not speed, back to 1 and returns 1.
     */
    static int resetSpeed(ScrollPane pane) {
        pane.direction = 1;
        return 1;
    }
}
