/*
 * Shows one rectangular region of an image asset, either drawn once at an aligned offset or
 * repeated as a grid of tiles when the anchor is baseline. The region is read from a stream, and
 * the image comes from a template widget, a cache lookup by name, or a lazy load by resource name.
 * layoutChildren turns the region and anchor into either a tile count or a draw offset, and
 * paintChildren uses only the fields that layoutChildren set, so layout must run before painting.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TiledImageWidget
  extends Widget
{
  private String resourceName;
  private ImageAsset image ;
  private int sourceX;
  private int sourceY;
  /**
   * Width and height of the source region; zero means unset, and setImage or layoutChildren then
   * fills it in.
   */
  private int width2;
  private int height2;
  private int transform = 0;
  private Anchor align = Anchor.TOP_LEFT ;
  private int offsetX;
  private int offsetY;
  private int tilesX;
  private int tilesY;
  private int cellWidth;
  private int cellHeight;
public TiledImageWidget(){
    this(15);
}
private TiledImageWidget(int type) {
    super(type);
}
    /**
     * Reads four shorts in order: the id, then the region's x, y, width and height.
     */
    public final void readTree(DataInputStream in)
throws java.io.IOException
{
  this.numericId = in.readShort();
  this.sourceX = in.readShort();
  this.sourceY = in.readShort();
  this.width2 = in.readShort();
  this.height2 = in.readShort();
}

public final void readSelf(DataInputStream in)
throws java.io.IOException
{
  // The template is copied in before the transform and anchor bytes are read, so the stream's
  // values replace the template's.
  Widget template = UiManager.getImage(in.readShort());
  if (template != null)
  {
   template.copyInto(this);
  }
  this.transform = in.readUnsignedByte();
  this.align = Anchor.fromValue(in.readUnsignedByte());
  super.readSelf(in);
}

public final void readLayout(DataInputStream in)
  throws java.io.IOException
  {
  Widget template = UiManager.getImage(in.readShort());
  if (template != null)
  {
   template.copyInto(this);
  }
  this.transform = in.readUnsignedByte();
  this.align = Anchor.fromValue(in.readUnsignedByte());
  super.readLayout(in);
  }

    public final Object getAttribute(String key){
    if(WidgetTags.attributeNames[3].equals(key)) return loadImage();
    return super.getAttribute(key);
}

    /**
     * For a null, String or Resource value the attribute name is not checked, so each of these
     * sets or clears the image.
     */
    public final boolean setAttribute(String attName, Object value) {
    if(value == null){
        setImage((ImageAsset)null );
        return true;
    }
    if((value instanceof String)){
        setImageName( (String)value );
        return true;
    }
    if((value instanceof Resource)){
        setImage( (ImageAsset)value );
        return true;
    }
    return super.setAttribute(attName,value);
}

/**
 * A null or empty name clears the image; any other name is looked up in the shared resource cache.
 */
public final TiledImageWidget setImageName(String sName) {
      if ((sName == null)||(sName.length() == 0)) {
          setImage((ImageAsset) null);
          return this;
      }
      ImageAsset img = (ImageAsset) ResourceCache.instance.getModel(sName);
      setImage(img);
      return this;
  }


  public final void setResourceName(String ss) {
      this.resourceName = ss;
  }

  /**
   * Loads only when no image is set and a resource name exists, so later calls reuse the loaded
   * asset.
   */
  private ImageAsset loadImage() {
          if ((this.image == null) && (this.resourceName != null)) {
              ImageAsset aimg = (ImageAsset) ResourceCache.instance.loadModel(this.resourceName);
              setImage(aimg);
          }
          return this.image;
      }


 /**
  * An existing non-zero region is kept; only an unset one takes the full image size.
  */
 public final TiledImageWidget setImage( ImageAsset image)
 {
  this.image = image;
  if (this.image != null)
  {
   if( this.image.getImage() != null )
 {
   if( ( this.width2 == 0 ) || ( this.height2 == 0 ) )
   {
    this.width2 = this.image.getImage().getWidth();
    this.height2 = this.image.getImage().getHeight();
   }
 }
  }
  return this;
 }



        /**
         * Returns null, so no child widget is ever added.
         */
        public final Widget appendChild(Widget child) {
            return null;
        }

        /**
         * Starts from the current bounds and replaces only width and height with the image's size,
         * then applies that size to the widget.
         */
        public final int[] computeExtent() {
        this.markMeasured();
            int[] extent = {this.left, this.top, this.width, this.height};
            if ((this.image != null) && (this.image.getImage() != null)) {
            extent[2] = this.image.getImage().getWidth();
            extent[3] = this.image.getImage().getHeight();

        }
        setSize(extent[2], extent[3]);
        return extent;
        }

public final void layoutChildren() {
  // If no region is known yet, the widget's own size is used as the region.
  if( ( this.width2 == 0 ) || ( this.height2 == 0 ) )
  {
      this.width2 = this.width;
      this.height2 = this.height;

 }
  if( this.align.isBaseline() )
 {
  this.cellWidth = this.width2;
  this.cellHeight = this.height2;
   // For transform codes 4 to 7 the cell's width and height swap, so the grid steps by the
   // region's size turned on its side.
   if ((this.transform == 4) || (this.transform == 7) || (this.transform == 6) || (this.transform == 5))
   {
      this.cellWidth = this.height2;
      this.cellHeight = this.width2;
  }
  // Ceiling division: an area 50 wide with 16-wide cells gives 3 with remainder 2, so 4 tiles and
  // the last one is cut off.
  this.tilesX = (this.getWidth2() / this.cellWidth);
  if (this.getWidth2() % this.cellWidth != 0) {
      this.tilesX += 1;
  }
  this.tilesY = (this.getHeight2() / this.cellHeight);
  if (this.getHeight2() % this.cellHeight != 0) {
   this.tilesY += 1;
  }

     }
 else
 {
  int x = 0;
  int y = 0;
  Anchor imgAlign = this.align;
  if (imgAlign.isHCenter()) {
              // Centers by splitting the spare space: an area 100 wide with a 40-wide region gives
              // x = 30.
              x += (this.getWidth2() - this.width2) / 2;
          } else if (imgAlign.isRight()) {
              x += this.getWidth2() - this.width2;
        }
  if (imgAlign.isVCenter()) {
              y += (this.getHeight2() - this.height2) / 2;
          }
       else if (imgAlign.isBottom()) {
   y += this.getHeight2() - this.height2;
  }
  this.offsetX = x;
  this.offsetY = y;
 }
  clearLayoutDirty();
}

    protected final void paintChildren( Graphics dc) {
  if( this.image == null )
  {
   loadImage();
   if( this.image == null )
   {
    return;
   }
  }
  if( this.align.isBaseline() )
     {
   // Tiles are drawn row by row from 0,0, each one cell apart.
   for (int y = 0; y < this.tilesY; ++y)
   {
    for (int x = 0; x < this.tilesX; ++x) {
                      GraphicsUtil.drawImageRegion(dc, this.image.getImage(), this.sourceX, this.sourceY, this.width2, this.height2, this.transform, x * this.cellWidth, y * this.cellHeight, 0);
                  }
   }
     }
  else
     {
   GraphicsUtil.drawImageRegion( dc, this.image.getImage(), this.sourceX, this.sourceY, this.width2, this.height2, this.transform, this.offsetX, this.offsetY, 0 );
     }
}

  public final Vector saveState(Vector state) {
      Vector tmp = super.saveState(state);
      // The image goes after the entries that the superclass adds.
      tmp.addElement(this.image);
      return tmp;
  }

    public final void restoreState(Vector state) {
        super.restoreState(state);
        // Relies on super.restoreState leaving this widget's image at index 0.
        ImageAsset img = (ImageAsset) state.elementAt(0);
        state.removeElementAt(0);
        setImage(img);
    }

 public final void applyIntToTree(int alpha) {
     if( this.image != null )
     {
         this.image.setAlpha(alpha);
     }
 }

    public final void resize(int width, int height) {
        ImageAsset tileImage = loadImage();
        if (tileImage == null) {
            return;
        }
        // The cached asset is copied before resizing, so other users of it keep the original size.
        ImageAsset dstImg = (ImageAsset) tileImage.copyTo(null, true);
        // Multiplying before dividing keeps integer precision: a 32-wide image, getWidth2() of 64
        // and a new width of 128 give 32*128/64 = 64.
        dstImg.resize(dstImg.getWidth() * width / this.getWidth2(), dstImg.getHeight() * height / this.getHeight2());
        this.setImage(dstImg);
        this.sourceX = this.sourceX * width / this.getWidth2();
        this.sourceY = this.sourceY * height / this.getHeight2();
        this.width2 = dstImg.getWidth();
        this.height2 = dstImg.getHeight();
        this.left = this.left * width / this.getWidth2();
        this.top = this.top * height / this.getHeight2();
        this.width = width;
        this.height = height;
    }

 public final Widget copyInto(Widget dest)
 {
  TiledImageWidget tag = (TiledImageWidget)dest;
  if (tag == null)
  {
   tag = new TiledImageWidget(this.typeId);
  }
  super.copyInto(tag);
  // The image reference is shared, not copied; tile counts, cell sizes and offsets are not copied
  // and are rebuilt by layoutChildren.
  tag.image = this.image;
  tag.resourceName = this.resourceName;
  tag.sourceX = this.sourceX;
  tag.sourceY = this.sourceY;
  tag.width2 = this.width2;
  tag.height2 = this.height2;
  tag.transform = this.transform;
  tag.align = this.align;
  return tag;
 }

}
