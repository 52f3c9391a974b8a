/*
 * A leaf widget that shows one Animation, either loaded by name through ResourceCache or set
 * directly. It sizes itself to the image unless given an explicit nonzero size. Layout computes a
 * paint offset from the Anchor alignment and the image origin. The first paint after layout
 * schedules a TickTask on the main worker, and the next layout removes it again.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ImageWidget extends Widget {

    /**
     * The private constructor keeps a given type id for copyInto; the public one uses type 9.
     */
    private ImageWidget(int typeId)
    {
        super(typeId);
    }
        /**
         * Passed to image.setUnitWidth during layout; the stream stores it as one unsigned byte.
         */
        private int anchor2 = 0;
        private Animation image;
        private int imageWidth;
        private int imageHeight;
        private Anchor align = Anchor.TOP_LEFT;
        private int offsetX;
        private int offsetY;
        private Task painter;

        public ImageWidget()
        {
            super(9);
        }

        /**
         * Null clears the image, a String is treated as a resource name and an Animation is used
         * directly; the key is not checked for these types.
         */
        public final boolean setAttribute(String attName, Object value) {
            if(value == null){
                setImage((Animation)null );
                return true;
            }
            if((value instanceof String)){
                setImageName((String)value);
                return true;
            }
            if((value instanceof Animation)){
                setImage((Animation)value );
                return true;
            }
            return super.setAttribute(attName,value);
        }



        /**
         * Caches the span as width and the size as height; null resets both to zero. Returns this
         * for chaining.
         */
        public final ImageWidget setImage(Animation img)
        {
            this.image = img;
            if (this.image != null)
            {
                this.imageWidth = this.image.getSpan();
                this.imageHeight = this.image.getSize();
            }
            else
            {
                this.imageHeight = (this.imageWidth = 0);
            }
            invalidate();
            return this;
        }
        /**
         * An explicit nonzero width wins; otherwise the image width is used, which is zero when
         * there is no image.
         */
        public final int getWidth2()
        {
            if (super.getWidth2() != 0) {
                return super.getWidth2();
            }
            return this.imageWidth ;
        }

        public final int getHeight2()
        {
            if (super.getHeight2() != 0) {
                return super.getHeight2();
            }
            return this.imageHeight ;
        }


        /**
         * A null or empty name clears the image; otherwise the cached resource is cast to
         * Animation.
         */
        public final ImageWidget setImageName(String ss) {
            if ((ss == null)||(ss.length() == 0)) {
                setImage(null);
                return this;
            }

            Animation img = (Animation) ResourceCache.instance.loadModel(ss);
            setImage(img);

            return this;
        }

        public final void setAnchor(int value) {
            this.anchor2 = value;
        }
        /**
         * 覆盖了原方法，这个对象作为叶子节点使用，因此不能调用此方法添加子节点。
         */
        public final Widget appendChild(Widget child) {
            return null;
        }


    /**
     * Returns left, top, width and height, with width and height replaced by the image span and
     * size when an image is set, and resizes the widget to match.
     */
    public final int[] computeExtent() {
        this.markMeasured();
        int[] extent = {this.left, this.top, this.width, this.height};
        if (image != null) {
            extent[2] = this.image.getSpan();
            extent[3] = this.image.getSize();
        }
        setSize(extent[2], extent[3]);
        return extent;
    }
    /**
     * 完成布局，Widget扩展绘制动画支持。
     */
    public final void layoutChildren() {
        // Cancels the running tick task so that the next paintChildren schedules a fresh one.
        if (this.painter != null) {
             WorkerThread.MAIN_WORKER_FIELD.removeTask(painter);
            this.painter = null;
        }

        if (this.image != null) {
            this.image.setUnitWidth(this.anchor2);
            this.offsetX = 0;
            this.offsetY = 0;
            Anchor imgAlign = this.align;
            // Each offset is the image's alignment inside the widget box plus an origin term:
            // |originX| horizontally, and imageHeight minus |originY| vertically. For example,
            // with alignY 0, imageHeight 20 and originY -5, offsetY is 15.
            this.offsetX += imgAlign.alignX(this.getWidth2(), this.imageWidth);
            this.offsetY += imgAlign.alignY(this.getHeight2(), this.imageHeight);
            this.offsetX += Math.abs(this.image.state.originX);
            this.offsetY += this.imageHeight - Math.abs(this.image.state.originY);
        }
        clearLayoutDirty();
    }

    protected final void paintChildren(Graphics dc) {
            if (this.image != null) {
                // The first paint with an image and no task schedules a TickTask at delay 0.
                if (this.painter == null) {
                    this.painter = new TickTask(this);
                     WorkerThread.MAIN_WORKER_FIELD.schedule(this.painter, 0);
                }
                this.image.paintAt(dc, this.offsetX, this.offsetY);
            }
        }

  static Animation getImage(ImageWidget w) {
      return w.image;
  }

  /**
   * Adds the image as the last element after the superclass state; restoreState reads it back.
   */
  public final Vector saveState(Vector state) {
      Vector tmp = super.saveState(state);
      tmp.addElement(this.image);
      return tmp;
  }

    public final void restoreState(Vector state) {
        super.restoreState(state);
        // Once the superclass has taken its part, the image is expected at index 0. It is removed
        // there and replaced by the result of copyTo(null, false).
        Resource i = (Animation) state.elementAt(0);
        state.removeElementAt(0);
        Animation img;
        if (i == null) {
            img = null;
        } else {
            img = (Animation) i.copyTo(null, false);
        }
        setImage(img);
    }

         /**
          * Offsets and the tick task are not copied; layoutChildren and paintChildren set them
          * again.
          */
         public final Widget copyInto(Widget dest) {
            ImageWidget tag = (ImageWidget) dest;
            if (tag == null) {
                tag = new ImageWidget(typeId);
            }
            super.copyInto(tag);
            tag.anchor2 = this.anchor2;
            tag.imageWidth= this.imageWidth;
            tag.imageHeight = this.imageHeight;
            /**
             * 资源简单赋值，不申请新资源。
             */
            tag.image = this.image;
            tag.align = this.align;
            return tag;
        }

        public final void readTree(DataInputStream in)
        throws java.io.IOException
        {
            super.readTree(in);
        }

        /**
         * Stream order is an unsigned byte for anchor2, a UTF image name and an unsigned byte for
         * the alignment, followed by the superclass data.
         */
        public final void readSelf(DataInputStream in)
        throws java.io.IOException
        {
            this.anchor2 = (in.readUnsignedByte());
            this.setImageName(in.readUTF());
            this.align = Anchor.fromValue(in.readUnsignedByte());
            super.readSelf(in);
        }

        public final void readLayout(DataInputStream in)
        throws java.io.IOException
        {
            // Layout data uses the same field order as readSelf.
            this.anchor2 = in.readUnsignedByte();
            this.setImageName(in.readUTF());
            this.align = Anchor.fromValue(in.readUnsignedByte());
            super.readLayout(in);
        }
}
