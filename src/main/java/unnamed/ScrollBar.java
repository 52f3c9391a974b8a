/*
 * Shows a thumb widget called target. Its size along one axis follows a fixed-point position, and
 * its shift along that axis follows a fixed-point offset, both kept between 0 and FixedPoint.ONE.
 * setOffset makes the bar visible and registers it as a repeating task on the main worker. tick
 * may lower the thumb's alpha step by step, and it ends the task once the timeout set by the last
 * setOffset has passed. Dragging converts finger movement into a new offset. The vertical flag
 * decides which axis (width and x, or height and y) is used throughout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget implements Task {
   /**
    * Every painting, sizing and fading path dereferences this, so it must be set by readTree or
    * copyInto before those calls.
    */
   private Widget target;
   /**
    * A fixed-point fraction that scales the thumb's length.
    */
   private int position;
   /**
    * A fixed-point fraction of the free track that the thumb is moved along.
    */
   private int offset;
   private boolean vertical = false;
   private int touchX = 0;
   private int touchY = 0;
   private int startOffset = 0;
   private boolean atEdge = true;
   /**
    * Zero means the bar is hidden and no task is running. Otherwise it holds the wall-clock time
    * until which the bar stays shown.
    */
   private long timeout;
   /**
    * Starts at 355 and drops by 51 per tick. The applied alphas are 255, 255, 253, 202, 151, 100
    * and 49, after which the value goes below zero and the task ends.
    */
   private int fadeTicks;

   public ScrollBar() {
      this(20);
   }

   private ScrollBar(int typeId) {
      super(typeId);
   }

   public final void readTree(DataInputStream stream) throws IOException {
      // A short marker is read before the base tree. Unless it is -1, the thumb's type byte and
      // layout follow the base data.
      short targetMarker = stream.readShort();
      super.readTree(stream);
      if(targetMarker != -1) {
         Widget child = UiManager.createWidget(stream.readUnsignedByte());
         child.readLayout(stream);
         this.target = child;
      }
   }

   public final void readSelf(DataInputStream stream) throws IOException {
      Widget template;
      // The leading short names a template. When UiManager returns one, its state is copied in
      // first, and the base fields read afterwards overwrite it.
      if((template = UiManager.getWidget(stream.readShort())) != null) {
         template.copyInto(this);
      }

      super.readSelf(stream);
   }

   public final void readLayout(DataInputStream stream) throws IOException {
      Widget template;
      if((template = UiManager.getWidget(stream.readShort())) != null) {
         template.copyInto(this);
      }

      super.readLayout(stream);
   }

   /**
    * Only acts when the clamped value changes. It relayouts the target and scales one dimension by
    * the position. For example, a width of 40 with position at half of ONE gives 20 when vertical
    * is set.
    */
   public final void setPosition(int value) {
      int oldPosition = this.position;
      this.position = Math.min(FixedPoint.ONE, Math.max(0, value));
      if(this.position != oldPosition) {
         this.target.computeLayout(this);
         if(this.vertical) {
            int size = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(this.target.getWidth2()), this.position));
            this.target.setSize(size, this.target.height);
         } else {
            int size = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(this.target.getHeight2()), this.position));
            this.target.setSize(this.target.width, size);
         }

         this.atEdge = this.position == FixedPoint.ONE || this.position == 0;
         this.target.invalidate();
      }

   }

   /**
    * Despite its name, this only returns the current offset.
    */
   public final int markDirty() {
      return this.offset;
   }

   /**
    * Every call pushes the timeout 500 ms ahead, so steady scrolling keeps the bar shown. The task
    * is only started when timeout is 0, that is, after reset or before the first call.
    */
   public final void setOffset(int value) {
      int oldOffset = this.offset;
      this.offset = Math.min(FixedPoint.ONE, Math.max(0, value));
      if(this.offset != oldOffset) {
         this.invalidate();
      }

      if(this.timeout == 0L) {
         this.fadeTicks = 355;
         WorkerThread.MAIN_WORKER_FIELD.scheduleRepeating(this, 0, 0L, 100L, 60000L);
         this.visible = true;
      }

      this.timeout = System.currentTimeMillis() + 500L;
   }

   public final void applyBinding(boolean vertical) {
      this.vertical = vertical;
   }

   protected final void paintChildren(Graphics graphics) {
      super.paintChildren(graphics);
      // The thumb moves by offset × (track length × (ONE − position)), so it travels through the
      // part of the track it does not cover. Only one of dx and dy is nonzero, and the translation
      // is undone after painting.
      int dx = this.vertical?FixedPoint.multiply(this.offset, FixedPoint.multiply(this.getWidth2(), FixedPoint.ONE - this.position)):0;
      int dy = this.vertical?0:FixedPoint.multiply(this.offset, FixedPoint.multiply(this.getHeight2(), FixedPoint.ONE - this.position));
      graphics.translate(dx, dy);
      this.target.paintIfVisible(graphics);
      graphics.translate(-dx, -dy);
   }

   protected void onMoved() {
   }

   public final boolean handlePointer(byte action, int x, int y) {
      switch(action) {
      // Action 20 records the press point and the starting offset. Action 22 converts the drag
      // distance into a fraction of the free track. For example, a 40 px drag over an 80 px free
      // track adds half of ONE. A zero width or height skips the update.
      case 20:
         this.touchX = x;
         this.touchY = y;
         this.startOffset = this.offset;
         return true;
      case 22:
         if(this.vertical) {
            int width;
            if((width = this.getWidth2()) != 0) {
               this.setOffset(this.startOffset + FixedPoint.divide(x - this.touchX, FixedPoint.multiply(width, FixedPoint.ONE - this.position)));
               this.onMoved();
            }
         } else {
            int height;
            if((height = this.getHeight2()) != 0) {
               this.setOffset(this.startOffset + FixedPoint.divide(y - this.touchY, FixedPoint.multiply(height, FixedPoint.ONE - this.position)));
               this.onMoved();
            }
         }

         return true;
      default:
         return super.handlePointer(action, x, y);
      }
   }

   /**
    * Clearing the timeout lets the next setOffset start the task again.
    */
   public final void reset(int taskId) {
      this.timeout = 0L;
      this.visible = false;
   }

   /**
    * Returning true ends the task. When GraphicsUtil.enabled is false, no fading happens and the
    * bar waits for the timeout.
    */
   public final boolean tick(int taskId) {
      if(System.currentTimeMillis() >= this.timeout) {
         return true;
      } else {
         // lowers the target's alpha a step per tick until the fade has run out
         if(GraphicsUtil.enabled) {
            this.target.applyIntToTree(this.fadeTicks > 255?255:this.fadeTicks);
            this.fadeTicks -= 51;
            if(this.fadeTicks <= 0) {
               return true;
            }
         }

         return false;
      }
   }

   protected final void onAttached(Widget parent) {
      super.onAttached(parent);
   }

   /**
    * Makes a deep copy of the thumb. The copy starts hidden, and timeout and fadeTicks are not
    * copied.
    */
   public final Widget copyInto(Widget destination) {
      ScrollBar copy;
      if((copy = (ScrollBar)destination) == null) {
         copy = new ScrollBar(this.typeId);
      }

      super.copyInto(copy);
      copy.target = this.target.copyInto((Widget)null);
      copy.position = this.position;
      copy.offset = this.offset;
      copy.vertical = this.vertical;
      copy.touchX = this.touchX;
      copy.touchY = this.touchY;
      copy.startOffset = this.startOffset;
      copy.atEdge = this.atEdge;
      copy.visible = false;
      return copy;
   }
}
