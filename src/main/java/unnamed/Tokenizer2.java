/*
 * Splits a string into tokens separated by any character of a delimiter set, with the delimiters
 * themselves never returned. hasMoreTokens caches the next token start in peekPosition for
 * nextToken to reuse. Changing the delimiters through nextToken(String) marks that cache stale, so
 * the start is scanned again with the new set.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Tokenizer2 {
    private int position = 0;
    private String delimiters;
    private boolean delimsChanged;
    /**
     * The highest delimiter character, which lets both scans classify any larger character without
     * calling indexOf.
     */
    private char maxDelimiter;
    private int maxPosition;
    private int peekPosition = -1;
    private String text;

    public Tokenizer2(String text) {
    this(text, " \t\n\r\f");
}

    public Tokenizer2(String text, String delims, byte flags) {
        this(text, delims);
    }

    private Tokenizer2(String text, String delims)
    {
        delimsChanged = false;
        this.text = text;
        maxPosition = this.text.length();
        this.delimiters = delims;
        findMaxDelimiter();
    }
    
    /**
     * Counts from position without moving it: "a  bc" gives 2.
     */
    public final int countTokens()
    {
        int i = 0;
        int j = position;
        while ((j < maxPosition) &&
          (j = skipDelimiters(j)) < maxPosition) {
          j = skipToken(j);
          i++;
        }
        return i;
    }

    public final boolean hasMoreTokens()
    {
        peekPosition = skipDelimiters(position);
        return peekPosition < maxPosition;
    }

    /**
     * Throws NoSuchElementException when only delimiters remain.
     */
    public final String nextToken()
    {
        int i;
        if ((peekPosition < 0) || (delimsChanged))
            position = skipDelimiters(position);
        else
            position = peekPosition;
        delimsChanged = false;
        peekPosition = -1;
        if (position >= maxPosition)
            throw new NoSuchElementException();
        i = position;
        position = skipToken(position);
        return text.substring(i, position);
    }

    public final String nextToken(String delims)
    {
        delimiters = delims;

        delimsChanged = true;
        findMaxDelimiter();
        return nextToken();
    }

    private int skipToken(int pos) {
        while (pos < maxPosition) {
            int i = text.charAt(pos);
            if ((i <= maxDelimiter) && (delimiters.indexOf(i) >= 0))
                break;
            pos++;
        }
        return pos;
    }

    private void findMaxDelimiter() {
        if (delimiters == null) {
            maxDelimiter = '\000';
            return;
        }
        char c = '\000';
        for (int i = 0; i < delimiters.length(); i++) {
            char c2 = delimiters.charAt(i);
            if (c < c2)
                c = c2;
        }
        maxDelimiter = c;
    }
    
    /**
     * Throws NullPointerException when delimiters are null, whereas findMaxDelimiter accepts null
     * by setting maxDelimiter to zero.
     */
    private int skipDelimiters(int pos) {
        if (delimiters == null)
            throw new NullPointerException();
        while (pos < maxPosition) {
            int i = text.charAt(pos);
            if ((i > maxDelimiter) || (delimiters.indexOf(i) < 0))
                break;
            pos++;
        }
        return pos;
    }
}
