/*
 * Base for text widgets: stores the text, maps the "text" attribute to it, and builds and caches a
 * font from style values. Face and size come from the "font-face" and "font-size" styles. The
 * style bits are ORed over this widget and every ancestor. setFontStyle sets a style value that
 * getInheritedAttribute returns for "font-style". invalidate drops the cached font so the next
 * getFont rebuilds it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class TextElement extends FocusableItem {
    /**
     * A null value means no font style has been set here; only a non-null value is returned for
     * "font-style".
     */
    private Integer fontStyle = null;
    protected String text;
    private Font font;

    public TextElement(String s) {
        super(s);
    }

    public boolean setAttribute(String name, String value) {
        if ("text".equals(name)) {
            setText(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final Object getAttribute(String name) {
        if ("text".equals(name)) {
            return text;
        }
        return super.getAttribute(name);
    }

    /**
     * Text elements are not focusable unless a subclass overrides this.
     */
    public boolean isFocusable() {
        return false;
    }

    public final void setFontStyle(int fontStyle) {
        this.fontStyle = new Integer(fontStyle);
    }

    public final String getText() {
        return text;
    }

    protected String getDisplayText() {
        return text;
    }

    /**
     * Requests a new layout so size and placement follow the new text.
     */
    public TextElement setText(String s) {
        text = s;
        requestLayout();
        return this;
    }

    protected final Font getFont() {
        if (font == null) {
            Object attrValue;
            // Face and size fall back to the system face and medium size when no style value is
            // found.
            int face = (attrValue = getStyle("font-face", true)) != null ? ((Integer) attrValue).intValue() : Font.FACE_SYSTEM;
            Widget2 parent = this;
            int fontStyle = 0;

            // Font styles of all ancestors are combined
            while (parent != null) {
                Object styleAttr;
                if ((styleAttr = parent.getStyle("font-style", false)) != null) {
                    fontStyle |= ((Integer) styleAttr).intValue();
                }
                parent = parent.parent;
            }
            int size = (attrValue = getStyle("font-size", true)) != null ? ((Integer) attrValue).intValue() : Font.SIZE_MEDIUM;
            font = Font.getFont(face, fontStyle, size);
        }
        return font;
    }

    /**
     * Answers "font-style" from setFontStyle before any inherited lookup, which is how TextArea
     * gives each word its markup style.
     */
    protected final Object getInheritedAttribute(String attrName) {
        if (fontStyle != null && "font-style".equals(attrName)) {
            return fontStyle;
        }
        return super.getInheritedAttribute(attrName);
    }
    /*
     * Drops the cached font before invalidating.
     */
    public void invalidate(boolean preserveFont) {
        // Clears the cached font before the parent's invalidation, so the next getFont call reads
        // the styles again.
        font = null;
        super.invalidate(preserveFont);
    }
}
