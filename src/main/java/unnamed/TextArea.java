/*
 * Multi-line text widget that breaks its text into one ScrollingText child per word so the item
 * layout can wrap them. When the text or the styled flag changes, the children are rebuilt lazily
 * on the next size query. Plain text is split directly. Styled text is parsed as markup by
 * HtmlHandler, which calls back into addWords and addChild. Painting draws only the children that
 * vertically overlap the clip.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextArea extends TextElement {
    /**
     * One layout instance is shared by every TextArea.
     */
    private static final Updatable defaultLayout
        = new ItemLayout(true, Alignment.BOTTOM);
    private boolean styled = false;
    /**
     * Set by setText and by the styled attribute; it tells getPreferredSize to rebuild the
     * children.
     */
    private boolean dirty;
    private Spacing spaceSize;

    public TextArea() {
        this("textarea");
    }

    private TextArea(String tagName) {
        super(tagName);
    }

    public final boolean setAttribute(String name, String value) {
        if ("styled".equals(name)) {
            styled = BoolParser.parseBoolean(value);
            dirty = true;
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final TextElement setText(String s) {
        super.setText(s);
        dirty = true;
        return this;
    }

    public final Updatable getLayout() {
        return defaultLayout;
    }

    public final Size getPreferredSize(int maxWidth) {
        if (dirty) {
            dirty = false;
            // Rebuilding starts from no children, so old words never remain next to new ones.
            removeAllChildren();
            if (text != null && text.length() != 0) {
                if (!styled) {
                    appendWords(text, 0);
                } else {
                    // Wraps the text in a single <t> root element, so text with several top-level
                    // tags or bare text still parses as one document.
                    String html = new StringBuffer("<t>").append(text).append("</t>").toString();
                    try {
                        BoolParser.parseXml(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8", new HtmlHandler(this));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.getPreferredSize(maxWidth);
    }

    /**
     * Caches the width of one space in the current font; invalidate clears it because the font may
     * change.
     */
    public final Spacing getSpaceSize() {
        if (spaceSize == null) {
            spaceSize = new Spacing(getFont().charWidth(' '), 0);
        }
        return spaceSize;
    }

    protected final void paintContent(Graphics g) {
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        // Walks the sibling chain starting at focusChild.
        for (Widget2 child = focusChild; child != null; child = child.nextSibling) {
            // Paint only the children that overlap the clip rect vertically
            if (child.y + child.height >= clipTop && child.y < clipBottom) {
                child.draw(g);
            }
        }
    }
    public final void invalidate(boolean preserveFont) {
        spaceSize = null;
        super.invalidate(preserveFont);
    }
    /**
     * Changes reported by children are ignored here; the children are rebuilt only through setText
     * or the styled attribute.
     */
    protected final void onItemChanged(Widget2 widget, boolean layoutChanged) {
        // Intentionally ignored
    }

    /**
     * Splits the string after each character that is not an ASCII letter or digit, and keeps that
     * character at the end of its word. Example: "Hi, you" gives "Hi,", " " and "you", each as a
     * ScrollingText with the given font style.
     */
    private void appendWords(String s, int fontStyle) {
        String buf = "";
        int length = s.length() - 1;
        for (int i = 0; i <= length; i++) {
            char c = s.charAt(i);
            buf = new StringBuffer(String.valueOf(buf)).append(c).toString();
            if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (buf.length() != 0 || i == length)) {
                final ScrollingText scrollingText = new ScrollingText();
                scrollingText.setText(buf);
                if (fontStyle != 0) {
                    scrollingText.setFontStyle(fontStyle);
                }
                addChild(scrollingText);
                buf = "";
            }
        }
        // Text after the last separator, such as "you" above, is added as a final word.
        if (!buf.equals("")) {
            final ScrollingText scrollingText = new ScrollingText();
            scrollingText.setText(buf);
            if (fontStyle != 0) {
                scrollingText.setFontStyle(fontStyle);
            }
            addChild(scrollingText);
        }
    }

    static void addWords(TextArea textarea, String s, int fontStyle) {
        textarea.appendWords(s, fontStyle);
    }
}
