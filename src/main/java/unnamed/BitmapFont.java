/*
 * Draws text with per-character bitmap glyphs loaded from a resource stream, and falls back to an
 * MIDP system font for characters that have no glyph. readBody fills the character-to-resource
 * table. measureWidth and measureHeight size a string from the glyph images or from the font
 * metrics, and drawAligned uses those sizes to shift the start point for the anchor before drawing
 * glyph by glyph. draw reuses the origin and alignment stored by setOrigin and setAlignment, and
 * copy shares the glyph table and font with the copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*  位图字体类，是游戏中一种基本资源类型。
*/
public final class BitmapFont extends Resource {
  /**
   * 文字显示所采用的字体
   */
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /** 原点横坐标 */
  private int anchorX;
  /** 原点纵坐标 */
  private int anchorY;
  /** 文字对齐样式 */
  private int alignment;
  /** 字库，字符到位图资源的映射 */
  private Hashtable glyphs;
  
  private BitmapFont() {
  }
  
  /**
   * 从流创建位图字体实体
   * @see ResourceCache
   */
  public BitmapFont(DataInputStream stream, boolean compress) {
    super(stream, compress);
  }
  
  /**
   * 创建位图字体实例
   * @param name 标识
   * @return BitmapFont
   */
  public static BitmapFont create(String name) {
    BitmapFont font = new BitmapFont();
    font.name = name;
    return font;
  }
  
  public final int getTypeId() {
    return 0x5041544E;
  }
  
  public final int getVersionId() {
    return 0x50454E44;
  }
  
  /**
   * 从流读取字体定义
   */
  protected final void readBody(DataInputStream in) throws IOException {
    short count = in.readShort();
    
    // Keys are Character objects and values are resources read inline right after each char, so
    // the stream holds count (char, resource) pairs back to back.
    glyphs = new Hashtable(count);
    
    for (int i = 0; i < count; i++) {
      Character c = new Character(in.readChar());
      // 读取字库
      Resource image = ResourceCache.instance.readModelStream(in);
      glyphs.put(c, image);
    }
  }
  
  /**
   * 设置文字显示所使用的字体
   * @param font
   */
  public final void setFont(Font font) {
    this.font = font;
  }
  
  /**
   * 设置 draw(Graphics, String) 所用的默认坐标
   * @param x 横坐标
   * @param y 纵坐标
   */
  public final void setOrigin(int x, int y) {
    anchorX = x;
    anchorY = y;
  }
  
  /**
   * 设置字体的锚点；参数被忽略，锚点固定为 HCENTER|VCENTER
   */
  public final void setAlignment(int alignment) {
    this.alignment = 3;
  }
  
  /**
   * 求字符串的宽度
   */
  public final int measureWidth(String text) {
    // glyphs must already be loaded, and drawAligned checks for null before calling this. Width is
    // a sum over the characters: with an 8-pixel glyph for 'a' and no glyph for 'b' in a font
    // where 'b' is 6 wide, "ab" measures 14. An empty string gives 0.
    int w = 0, len = text.length();
    
    for (int c = 0; c < len; c++) {
      char ch = text.charAt(c);
      
      // 如果字库中没有，就用默认字体
      Resource image = (Resource) glyphs.get(new Character(ch));
      
      if (image != null) {
        w += image.getImage().getWidth();
      } else {
        w += font.charWidth(ch);
      }
    }
    
    return w;
  }
  
  /**
   * 求字符串的高度
   */
  public final int measureHeight(String text) {
    // Height is the tallest of the glyph images and, for any character without a glyph, the font
    // height; an empty string gives 0.
    int h = 0;
    int len = text.length();
    
    for (int c = 0; c < len; c++) {
      Resource image = (Resource) glyphs.get(new Character(text.charAt(c)));
      
      if (image != null) {
        h = h < image.getImage().getHeight() ? image
            .getImage().getHeight() : h;
      } else {
        h = h < font.getHeight() ? font.getHeight() : h;
      }
    }
    
    return h;
  }
  
  /**
   * 在默认位置绘制字符串
   * @param g Graphic上下文
   */
  public final void draw(Graphics g, String text) {
    drawAligned(g, text, anchorX, anchorY, alignment);
  }
  
  /**
   * 在指定位置绘制字符串
   * @param graphics Graphic上下文
   * @param text 要绘制的字符串
   * @param x 绘制的横坐标，依靠LEFT|HCENTER|RIGHT常量调整偏移量
   * @param y 绘制的纵坐标，依靠TOP|VCENTER|BOTTOM常量调整偏移量
   * @param anchor Graphics常量
   */
  public final void drawAligned(Graphics graphics, String text, int x, int y, int anchor) {
    if (text == null) {
      return;
    }
    
    graphics.setFont(font);
    
    // Without a glyph table the text is drawn entirely with the font, and the anchor goes straight
    // to drawString.
    if (glyphs == null) {
      graphics.drawString(text, x, y, anchor);
      return;
    }
    
    // HCENTER is tested before RIGHT and VCENTER before BOTTOM, so with neither bit set the start
    // point stays at the left and top as given. For example, a width of 40 centered on x = 100
    // starts at x = 80.
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x -= measureWidth(text)>>1;
    } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x -= measureWidth(text);
    }
    
    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
      y -= measureHeight(text)>>1;
    } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y -= measureHeight(text);
    }
    
    int len = text.length();
    
    for (int c = 0; c < len; c++) {
      char ch = text.charAt(c);
      
      Resource image = (Resource) glyphs.get(new Character(ch));
      
      if (image != null) {
        Image bitmap = image.getImage();
        // Anchor 0 places each glyph's top-left corner at (x, y), so all glyphs share one top
        // edge, and the pen advances by the drawn width just as measureWidth adds it.
        graphics.drawImage(bitmap, x, y, 0);
        x += bitmap.getWidth();
      } else {
        graphics.drawChar(ch, x, y, 0);
        x += font.charWidth(ch);
      }
    }
  }
  
  public final Resource copy(Resource resource, boolean local) {
    BitmapFont font = (BitmapFont)resource;
    
    if (font == null) {
      font = new BitmapFont();
    }
    
    super.copy(font, local);
    // The table and the font are assigned by reference, so the copy and this font share one glyph
    // map.
    font.glyphs = glyphs;
    font.font = this.font;
    return font;
  }
}
