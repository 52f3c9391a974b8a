package unnamed;

import java.util.NoSuchElementException;

/**
 * The string tokenizer class allows an application to break a string into tokens. The most commonly used method is
 * nextToken(), which returns the next token from this Tokenizer object's string.
 */
public final class Tokenizer {
    /**
     * Set by nextTokenWith() so a start cached by hasMoreTokens() under the old delimiters is not
     * used.
     */
    private boolean resetPending;

    private String source;

    private String delimiters;

    private boolean returnDelims;

    private int pos = 0;

    /**
     * -1 means no start is cached.
     */
    private int nextStart = -1;

    private int length;

    /**
     * Any char above the largest delimiter cannot be one, which skips the indexOf() search for
     * most text.
     */
    private char maxDelim;

    /**
     * @param str
     *            a string to be parsed
     * @param delim
     *            the delimiters, which are not returned as tokens
     */
    public Tokenizer(String str, String delim) {
        this(str, delim, false);
    }

    /**
     * Only the public constructor calls this, with false, so delimiters are never returned as
     * tokens.
     */
    private Tokenizer(String str, String delim, boolean returnDelims) {
        resetPending = false;
        source = str;
        length = str.length();
        delimiters = delim;
        this.returnDelims = returnDelims;
        computeMaxDelim();
    }

    /**
     * Calculates the number of times that this tokenizer's nextToken() method can be called before it generates an
     * exception. The current pos is not advanced.
     */
    public final int countTokens() {
        // Works on local positions, so pos does not move. Example: "a,,b," with "," gives 2.
        int count = 0;
        int currpos = pos;
        int index;
        while (currpos < length) {
            currpos = skipDelimiters(currpos);
            index = currpos;
            if (index < length) {
                ++count;
                currpos = scanTokenEnd(currpos);
            } else
                break;
        }
        return count;
    }

    /**
     * Returns true if there are more tokens available from this tokenizer's string.
     */
    public final boolean hasMoreTokens() {
        // The computed start is cached for the next nextToken() call.
        nextStart = skipDelimiters(pos);
        return (nextStart < length);
    }

    /**
     * Returns the next token from this tokenizer.
     * 
     * @exception NoSuchElementException
     *                (if there are no more tokens in this tokenizer's string)
     * @returns next token
     */
    public final String nextToken() {
        // Uses the cached start unless the delimiters changed after it was computed.
        pos = (nextStart >= 0 && !resetPending) ? nextStart : skipDelimiters(pos);
        resetPending = false;
        nextStart = -1;
        // Only delimiters remain, or the string is used up.
        if (pos >= length) {
            throw new NoSuchElementException();
        }
        int start = pos;
        pos = scanTokenEnd(pos);
        return source.substring(start, pos);
    }

    /**
     * Query overloading, this function can reset delimiters and return the next token.
     * 
     * @param delim
     *            new delimeter. Updates the delimeters of this Tokenizer and returns the next token.
     * @returns the next token with the new delims
     */
    public final String nextTokenWith(String delim) {
        delimiters = delim;
        resetPending = true;
        computeMaxDelim();
        return nextToken();
    }

    private int scanTokenEnd(int start) {
        int end;
        for (end = start; end < length; ++end) {
            char ch = source.charAt(end);
            if (ch > maxDelim || delimiters.indexOf(ch) < 0)
                continue;
            break;
        }
        /* if we started on a delimiter, return it */
        if (returnDelims && start == end) {
            char ch = source.charAt(end);
            if (ch <= maxDelim && delimiters.indexOf(ch) >= 0) {
                ++end;
            }
        }
        return end;
    }

    private void computeMaxDelim() {
        if (delimiters == null) {
            // A null delimiter string is accepted here, but skipDelimiters() then throws
            // NullPointerException.
            maxDelim = 0;
            return;
        }
        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (m < c)
                m = c;
        }
        maxDelim = m;
    }

    private int skipDelimiters(int start) {
        int position = start;
        if (delimiters == null)
            throw new NullPointerException();
        while (!returnDelims && position < length) {
            char c = source.charAt(position);
            if ((c > maxDelim) || delimiters.indexOf(c) < 0)
                break;
            position++;
        }
        return position;
    }
}
