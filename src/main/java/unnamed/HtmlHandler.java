/*
 * Turns parsed HTML-like markup into child widgets of a TextArea. Start tags arrive in onEvent,
 * text in showText, and end tags in showMessage. Text is held back until the next tag arrives,
 * then added as words whose font style comes from the bold, italic and underline nesting counters.
 * Links become buttons whose action is a goUrl call, images become Picture children, and br, p and
 * div insert break widgets.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

final class HtmlHandler implements XmlHandler {
    /**
     * The depth counters let formatting nest: in <b><b>x</b>y</b>, both x and y are bold, because
     * the depth only drops to zero at the outer close.
     */
    private short boldDepth;
    private short italicDepth;
    private short underlineDepth;
    private String pendingText;
    private String linkUrl;
    private TextArea owner;

    HtmlHandler(TextArea owner) {
        this.owner = owner;
        boldDepth = 0;
        italicDepth = 0;
        underlineDepth = 0;
        pendingText = null;
        linkUrl = null;
    }

    public final void onEvent(String tagName, Hashtable attrs) {
        // Flushes before changing any counter, so pending text keeps the style that was in force
        // before this tag.
        flushText();
        if ("b".equals(tagName) || "strong".equals(tagName)) {
            boldDepth++;
        } else if ("i".equals(tagName)) {
            italicDepth++;
        } else if ("u".equals(tagName)) {
            underlineDepth++;
        } else {
            String src;
            if ("a".equals(tagName)) {
                // The href is held until the closing "a" turns the link text into a button.
                if ((src = (String)attrs.get("href")) != null) {
                    linkUrl = src;
                }
            } else if ("img".equals(tagName) && (src = (String)attrs.get("src")) != null) {
                final Widget2 imageWidget;
                Widget2 w = imageWidget = new Picture().setSource(src);
                owner.addChild(w);
            }
        }
    }

    public final void showText(String s, boolean complete) {
        // Each call replaces the pending text instead of appending to it.
        pendingText = s;
    }

    public final void showMessage(String tagName) {
        // Link text is not flushed as words; it becomes the label of a "hyperlink" button, and any
        // stored href is cleared after use.
        if ("a".equals(tagName)) {
            ActionElement button = new ButtonElement("hyperlink");
            button.addChild(new ScrollingText().setText(pendingText));
            if (linkUrl != null) {
                ActionElement action;
                (action = button).setOnAction(new StringBuffer("goUrl(").append(linkUrl).append(")").toString());
                linkUrl = null;
            }
            owner.addChild(button);
            pendingText = null;
        } else {
            flushText();
            // br adds one break. p and div add a break, a one-space text and a second break, which
            // leaves an empty line between blocks.
            if ("br".equals(tagName) || "p".equals(tagName) || "div".equals(tagName)) {
                owner.addChild(new Widget2("break"));
                if ("p".equals(tagName) || "div".equals(tagName)) {
                    owner.addChild(new ScrollingText().setText(" "));
                    owner.addChild(new Widget2("break"));
                }
            } else if ("b".equals(tagName) || "strong".equals(tagName)) {
                boldDepth--;
            } else if ("i".equals(tagName)) {
                italicDepth--;
            } else if ("u".equals(tagName)) {
                underlineDepth--;
            }
        }
    }
    public final void dispose() {
        // Nothing to dispose
    }
    private void flushText() {
        if (pendingText != null) {
            // Each counter that is above zero ORs its Font style bit into the mask, and the text
            // is split into words with that style.
            int fontStyle = 0;
            if (boldDepth != 0) {
                fontStyle |= Font.STYLE_BOLD;
            }
            if (italicDepth != 0) {
                fontStyle |= Font.STYLE_ITALIC;
            }
            if (underlineDepth != 0) {
                fontStyle |= Font.STYLE_UNDERLINED;
            }
            TextArea.addWords(owner, pendingText, fontStyle);
            pendingText = null;
        }
    }
}
