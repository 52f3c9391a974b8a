/*
 * Draws a decoration whose form depends on the type id: type 13 draws a line or bar, and type 14
 * draws a box with an optional fill and an optional border. Both read methods read the
 * type-specific fields first and then hand the rest of the stream to Widget, so the data must list
 * them in that order. paintChildren draws from the origin using the stored width and height. The
 * widget takes no children, and copyInto copies every styling field onto a Decoration.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Decoration extends Widget {
    /**
     * For type 13 this picks one of eight placements, 0 to 7. Any other value draws nothing.
     */
    private byte style = 0;
    private short thickness = 1;
    /**
     * For type 13, -1 means no line is drawn at all.
     */
    private int color = -1;
    private int fillColor = -1;
    /**
     * At 255 the fill is drawn opaque with setColor. Any lower value goes through
     * GraphicsUtil.drawTiled.
     */
    private short alpha = 255;
    private boolean hasBorder = false;
    private boolean hasFill = false;
    /**
     * When arcWidth and arcHeight are both zero, plain rectangles are drawn instead of round ones.
     */
    private short arcWidth = 0;
    private short arcHeight = 0;

    public Decoration(int typeId) {
        super(typeId);
    }

    public final void readSelf(DataInputStream stream) throws IOException {
        // Type 13 reads a byte style, a short thickness and an int colour. Any type id other than
        // 13 or 14 reads nothing here.
        if (this.typeId == 13) {
            this.style = stream.readByte();
            this.thickness = stream.readShort();
            this.color = stream.readInt();
        } else if (this.typeId == 14) {
            // Each group is led by a flag. When a flag is false, its fields are absent from the
            // stream and the earlier values stay in place. The two arc shorts are always present.
            this.hasBorder = stream.readBoolean();
            if (this.hasBorder) {
                this.thickness = stream.readShort();
                this.color = stream.readInt();
            }

            this.hasFill = stream.readBoolean();
            if (this.hasFill) {
                this.alpha = (short) stream.readUnsignedByte();
                this.fillColor = stream.readInt();
            }

            this.arcWidth = stream.readShort();
            this.arcHeight = stream.readShort();
        }

        // The base fields come after the subclass fields, so the writer must use this same order.
        super.readSelf(stream);
    }

    /**
     * Reads the same byte layout as readSelf.
     */
    public final void readLayout(DataInputStream stream) throws IOException {
        if (this.typeId == 13) {
            this.style = stream.readByte();
            this.thickness = stream.readShort();
            this.color = stream.readInt();
        } else if (this.typeId == 14) {
            this.hasBorder = stream.readBoolean();
            if (this.hasBorder) {
                this.thickness = stream.readShort();
                this.color = stream.readInt();
            }

            this.hasFill = stream.readBoolean();
            if (this.hasFill) {
                this.alpha = (short) stream.readUnsignedByte();
                this.fillColor = stream.readInt();
            }

            this.arcWidth = stream.readShort();
            this.arcHeight = stream.readShort();
        }

        super.readLayout(stream);
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    public final Widget appendChild(Widget child) {
        // Returns null without attaching anything, so a decoration never holds children.
        return null;
    }

    public final void paintChildren(Graphics graphics) {
        switch (this.typeId) {
            case 13:
                if (this.thickness > 0 && this.color != -1) {
                    graphics.setColor(this.color);
                    switch (this.style) {
                        case 0:
                            // Draws thickness diagonals from top-left to bottom-right, each
                            // shifted one pixel right. For example, thickness 3, width 10 and
                            // height 5 give (0,0)-(7,5), (1,0)-(8,5) and (2,0)-(9,5).
                            for (int i = 0; i < this.thickness; ++i) {
                                graphics.drawLine(i, 0, this.width - (this.thickness - i), this.height);
                            }

                            return;
                        case 1:
                            // Draws the mirrored diagonals from bottom-left to top-right. With
                            // thickness 3 and width 10 the lines are (3,h)-(10,0), (2,h)-(9,0) and
                            // (1,h)-(8,0).
                            for (int i = 0; i < this.thickness; ++i) {
                                graphics.drawLine(this.thickness - i, this.height, this.width - i, 0);
                            }

                            return;
                        case 2:
                            // Styles 2 to 4 draw a full-height bar at the left, centre and right.
                            // Styles 5 to 7 draw a full-width bar at the top, middle and bottom.
                            graphics.fillRect(0, 0, this.thickness, this.height);
                            return;
                        case 3:
                            // Centres the bar. With width 20 and thickness 5, x is 10 - 2 = 8, so
                            // the bar covers columns 8 to 12.
                            graphics.fillRect((this.width >> 1) - this.thickness / 2, 0, this.thickness, this.height);
                            return;
                        case 4:
                            graphics.fillRect(this.width - this.thickness, 0, this.thickness, this.height);
                            return;
                        case 5:
                            graphics.fillRect(0, 0, this.width, this.thickness);
                            return;
                        case 6:
                            graphics.fillRect(0, (this.height >> 1) - this.thickness / 2, this.width, this.thickness);
                            return;
                        case 7:
                            graphics.fillRect(0, this.height - this.thickness, this.width, this.thickness);
                            return;
                        default:
                            return;
                    }
                }

                return;
            case 14:
                if (this.hasFill) {
                    // Only the opaque path uses the arcs. The translucent fill is always a full
                    // rectangle, with alpha placed in the top byte of the colour value.
                    if (this.alpha == 255) {
                        graphics.setColor(this.fillColor);
                        if (this.arcWidth == 0 && this.arcHeight == 0) {
                            graphics.fillRect(0, 0, this.width, this.height);
                        } else {
                            graphics.fillRoundRect(0, 0, this.width, this.height, this.arcWidth, this.arcHeight);
                        }
                    } else {
                        GraphicsUtil.drawTiled(graphics, this.fillColor | this.alpha << 24, 0, 0, this.width, this.height);
                    }
                }

                // The fill is painted first so that the border lies on top of it.
                if (this.hasBorder && this.thickness > 0) {
                    graphics.setColor(this.color);
                    if (this.arcWidth == 0 && this.arcHeight == 0) {
                        // Draws thickness one-pixel outlines, each inset by one pixel on every
                        // side. The -1 is there because drawRect covers width+1 by height+1
                        // pixels.
                        for (int i = 0; i < this.thickness; ++i) {
                            graphics.drawRect(i, i, this.width - i * 2 - 1, this.height - i * 2 - 1);
                        }
                    } else {
                        for (int i = 0; i < this.thickness; ++i) {
                            graphics.drawRoundRect(i, i, this.width - i * 2 - 1, this.height - i * 2 - 1, this.arcWidth, this.arcHeight);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    public final Widget copyInto(Widget destination) {
        Decoration copy;
        // A null destination makes a new Decoration of the same type. Any other destination must
        // be a Decoration, or the cast throws.
        if ((copy = (Decoration) destination) == null) {
            copy = new Decoration(this.typeId);
        }

        // Copies the base state first and then the styling fields.
        super.copyInto(copy);
        copy.style = this.style;
        copy.thickness = this.thickness;
        copy.color = this.color;
        copy.alpha = this.alpha;
        copy.fillColor = this.fillColor;
        copy.hasBorder = this.hasBorder;
        copy.hasFill = this.hasFill;
        copy.arcWidth = this.arcWidth;
        copy.arcHeight = this.arcHeight;
        return copy;
    }
}
