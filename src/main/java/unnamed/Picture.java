/*
 * Shows an image as an MIDP Sprite, optionally cut into frames and animated. The attribute setters
 * store frame size, transform, sequence and source, mark the sprite dirty and request layout.
 * layoutSelf then builds or refreshes the Sprite and positions it by padding and alignment.
 * paintSelf starts a PictureAnimator task once the sequence has more than one frame. The static
 * accessors give other package classes the timing, the sprite and the animator slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Picture extends Widget2 {
    private static final Alignment DEFAULT_ALIGN;
    private WorkTask animator;
    /**
     * Set when the image, frame size or transform changes, so the next layout reloads the Sprite's
     * frames; building or refreshing the Sprite clears it.
     */
    private boolean dirty = true;
    private int frameDuration;
    private int frameHeight;
    private int[] frameSequence;
    private int frameWidth;
    private Image image;
    private long lastFrameTime;
    private Sprite sprite;
    private int transform = 0;

    public Picture() {
        this("picture");
    }

    private Picture(String str) {
        super(str);
    }

    public final Updatable getBackground() {
        return null;
    }

    public final boolean setAttribute(String str, String str2) {
        if ("src".equals(str)) {
            setSource(str2);
            return true;
        } else if ("transform".equals(str)) {
            this.transform = AttributeParser.parseTransform(str2);
            this.dirty = true;
            return true;
        } else if ("framewidth".equals(str)) {
            // A frame size set before the image is kept, because setImage only fills in a zero
            // frame size.
            this.frameWidth = Integer.parseInt(str2);
            this.dirty = true;
            requestLayout();
            return true;
        } else if ("frameheight".equals(str)) {
            this.frameHeight = Integer.parseInt(str2);
            this.dirty = true;
            requestLayout();
            return true;
        } else if ("framesequence".equals(str)) {
            // The sequence does not mark the sprite dirty; it is applied to the Sprite at the next
            // layout.
            this.frameSequence = AttributeParser.parseIntArray(str2, 1, ",");
            requestLayout();
            return true;
        } else if (!"frameduration".equals(str)) {
            return super.setAttribute(str, str2);
        } else {
            // Stored only; it is read through getFrameDuration and requests no layout.
            this.frameDuration = Integer.parseInt(str2);
            return true;
        }
    }

    public final boolean setAttribute(String str, Object obj) {
        if (!"image".equals(str)) {
            return super.setAttribute(str, obj);
        } else if (obj instanceof Image) {
            setImage((Image) obj);
            return true;
        } else {
            setImage(null);
            return true;
        }
    }

    public final boolean hasAttribute(String str) {
        if (!"image".equals(str)) {
            return super.hasAttribute(str);
        }
        return true;
    }

    public final Object getAttribute(String str) {
        "image".equals(str);
        return super.getAttribute(str);
    }

    public final Picture setSource(String str) {
        // A null or empty source leaves the current image in place.
        if (!(str == null || str.length() == 0)) {
            setImage(AttributeParser.loadImage(str));
        }
        return this;
    }

    private Picture setImage(Image image) {
        this.image = image;
        if (image != null) {
            // A zero frame size means one frame covering the whole image.
            if (this.frameWidth == 0) {
                this.frameWidth = image.getWidth();
            }
            if (this.frameHeight == 0) {
                this.frameHeight = image.getHeight();
            }
        } else {
            // Cleared so that the next image supplies its own size again.
            this.frameWidth = 0;
            this.frameHeight = 0;
        }
        this.dirty = true;
        requestLayout();
        return this;
    }

    public final Size measure(int i) {
        // When isSizeFixed(i) is false, the picture measures as empty.
        if (isSizeFixed(i)) {
            Size measure = super.measure(i);
            if (this.image == null) {
                return measure;
            }
            Size contentSize = getContentSize();
            boolean isRotated = isRotated();
            // Content grows to at least one frame, with the sides swapped when rotated: content
            // 10x10 and frame 16x24 add 6 to the width and 14 to the height, or 14 and 6 if
            // rotated.
            measure.width += Math.max(contentSize.width, isRotated ? this.frameHeight : this.frameWidth) - contentSize.width;
            measure.height += Math.max(contentSize.height, isRotated ? this.frameWidth : this.frameHeight) - contentSize.height;
            return measure;
        }
        return measureEmpty();
    }

    protected final Object getAttributeObject(String str) {
        // The align lookup always answers centre alignment rather than asking the superclass.
        if (!"align".equals(str)) {
            return super.getAttributeObject(str);
        }
        return DEFAULT_ALIGN;
    }

    /**
     * Sprite transforms 4 to 7 are the quarter-turn ones, so a frame's width and height swap on
     * screen.
     */
    private boolean isRotated() {
        switch (this.transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Pictures take no children; nothing is added and null is returned.
     */
    public final Widget2 addChild(Widget2 widget) {
        return null;
    }

    protected final void layoutSelf() {
        // Any running animation is stopped so that paintSelf restarts it against the refreshed
        // Sprite.
        if (this.animator != null) {
            TaskScheduler.instance.removeTask(this.animator);
            this.animator = null;
        }
        if (this.image != null) {
            if (this.sprite == null) {
                // The MIDP Sprite constructor requires the image size to be a whole multiple of
                // the frame size, and throws otherwise.
                this.sprite = new Sprite(this.image, this.frameWidth, this.frameHeight);
                this.dirty = false;
            } else if (this.dirty) {
                this.sprite.setImage(this.image, this.frameWidth, this.frameHeight);
                this.dirty = false;
            }
            // The transform and sequence are reapplied on every layout, not only when dirty.
            this.sprite.setTransform(this.transform);
            if (this.frameSequence != null) {
                this.sprite.setFrameSequence(this.frameSequence);
            }
            Padding padding = getPadding();
            int x = padding.left;
            int y = padding.top;
            Alignment alignment = getAlignment();
            if (alignment != null) {
                boolean isRotated = isRotated();
                // Alignment offsets use the on-screen frame size, so width and height swap when
                // rotated.
                x += alignment.offsetX((this.width - padding.left) - padding.right, isRotated ? this.frameHeight : this.frameWidth);
                y += alignment.offsetY((height - padding.top) - padding.bottom, isRotated ? this.frameWidth : this.frameHeight);
            }
            this.sprite.setPosition(x, y);
        }
        this.layoutDirty = false;
    }

    protected final void paintSelf(Graphics graphics) {
        if (this.sprite != null) {
            // Animation starts lazily, on the first paint that finds several frames and no task,
            // from frame 0 with a zeroed timestamp.
            if (this.sprite.getFrameSequenceLength() > 1 && this.animator == null) {
                this.lastFrameTime = 0;
                this.sprite.setFrame(0);
                this.animator = new PictureAnimator(this);
                TaskScheduler.instance.addTask(this.animator);
            }
            this.sprite.paint(graphics);
        }
    }

    /**
     * Package-level static accessors to animation state held in private fields.
     */
    static long getLastFrameTime(Picture picture) {
        return picture.lastFrameTime;
    }

    static void setLastFrameTime(Picture picture, long lastFrameTime) {
        picture.lastFrameTime = lastFrameTime;
    }

    static int getFrameDuration(Picture picture) {
        return picture.frameDuration;
    }

    static Sprite getSprite(Picture picture) {
        return picture.sprite;
    }

    /**
     * Emptying the slot lets the next paintSelf start a new animator task.
     */
    static void clearAnimator(Picture picture) {
        picture.animator = null;
    }

    static {
        Alignment alignment = Alignment.CENTER;
        DEFAULT_ALIGN = alignment;
    }
}
