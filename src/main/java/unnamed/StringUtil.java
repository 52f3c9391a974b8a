package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A set of utilities for commonly used string operations.
 */
public final class StringUtil {

    /**
     * Format a string in a simple slot/value form. Slot is marked '{x}', where x is a number corresponding to the
     * arguments index. If the index doesn't actually have an argument, it prints as a question mark ('?'). If the label
     * '{x}' has no closing bracket, everything after the '{' is taken as the index.
     * 
     * EG: format("Hello {1} {0}, hope you {2}", { "guys", "are", "have fun" }); == "Hello are guys, hope you have fun"
     * 
     * @param message
     * @param args
     * @return
     */
    public static String format(String message, Object[] args) {
        if (message != null) {
            StringBuffer buf = new StringBuffer();
            char ch;
            int mark = 0;
            int len = message.length();
            int depth = 0; /* current depth of open brackets */
            int pos = -1; /* index of first brace */

            for (int i = 0; i < len; i++) {
                ch = message.charAt(i);
                if (ch == '{' && ++depth == 1) { // open bracket
                    pos = i; // open bracket pos
                    // only the outermost bracket is used, nested ones stay in the slot text
                    buf.append(message.substring(mark, i));
                    mark = i;
                }
                if (message.charAt(i) == '}') {
                    if (depth == 1) { // ONLY outermost
                        // pos and i are the brace positions of the slot
                        buf.append(formatArg(message.substring(pos + 1, i), args));
                        pos = -1;
                        mark = i + 1;
                    }
                    depth--;
                }
            }
            if (depth > 0) {
                buf.append(formatArg(message.substring(pos + 1), args));
            } else {
                buf.append(message.substring(mark));
            }
            return buf.toString();
        }
        return null;
    }

    /* turn a string arg (e.g. "0") into its actual string form */
    private static String formatArg(String slotstr, Object[] args) {
        try {
            int slot = Integer.parseInt(slotstr);
            if (args == null || slot < 0 || slot >= args.length || args[slot] == null) {
                return "?"; // bad slot
            }
            return args[slot].toString();
        } catch (NumberFormatException x) {
            return "?"; // bad slot
        }
    }

    /**
     * Split a string delim by a character. This function is similar to String.split(), but is more simple: entries
     * like ",,," result in 4 empty strings
     * 
     * @param str
     *            the string to split
     * @return an array of strings; the string itself if no delimiter was found
     */
    public static String[] split(String str, char delim) {
        char[] src = str.toCharArray();
        Vector v = null;
        int last = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] == delim) {
                if (v == null) {
                    v = new Vector();
                }
                v.addElement(new String(src, last, i - last));
                last = i + 1;
            }
        }
        if (v == null) {
            return new String[] { str }; // no delimiter found
        }
        v.addElement(new String(src, last, src.length - last));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * Split a string by the occurrence of given sub string
     * 
     * @param str
     *            the string to split
     * @return an array of the non-empty parts
     */
    public static final String[] splitByString(String str, String subStr) {
        Vector strs = new Vector();
        boolean found = false;
        int start = 0;
        int indexOfSubStr = 0;
        while (!found) {
            indexOfSubStr = str.indexOf(subStr, start);
            if (indexOfSubStr == -1) {
                indexOfSubStr = str.length();
                found = true;
            }
            // extract the sub string and place it in a string array
            String sub = str.substring(start, indexOfSubStr);
            if (sub.length() != 0)
                strs.addElement(sub);
            // start could now be set to the end of the sub string boundary
            // in the str, which was in index indexOfSubStr
            start = indexOfSubStr + subStr.length();
        }
        String[] out = new String[strs.size()];
        strs.copyInto(out);
        return out;
    }

    /**
     * Get the string between two given strings from a given string
     * 
     * @param str
     *            the whole string
     * @param borderX
     *            the leading border
     * @param borderY
     *            the trailing border
     * @return the string between borderX and borderY, the rest after borderX if borderY is not found, or empty string
     *         if borderX is not found
     */
    public static final String between(String str, String borderX, String borderY) {
        int indexX = str.indexOf(borderX);
        String captured = "";
        if (indexX == -1) {
            return captured;
        }
        int indexY = str.indexOf(borderY, indexX + borderX.length());
        if (indexY == -1) {
            captured = str.substring(indexX + borderX.length());
        } else {
            captured = str.substring(indexX + borderX.length(), indexY);
        }
        return captured;
    }

    /**
     * replace all matched substring with new string from a given string
     * 
     * @param str
     *            : the whole string
     * @param subStr
     *            : the string needs to be captured
     * @param repStr
     *            : the new string replacement
     * @return string after replacement
     */
    public static String replaceAll(String str, String subStr, String repStr) {
        StringBuffer buf = new StringBuffer();
        int indexSubStr = str.indexOf(subStr);
        int start = 0;
        int subLength = subStr.length();
        while (indexSubStr != -1) {
            buf.append(str.substring(start, indexSubStr)).append(repStr);
            start = indexSubStr + subLength;
            indexSubStr = str.indexOf(subStr, start);
        }
        buf.append(str.substring(start, str.length()));
        return buf.toString();
    }

    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

    private static final Date now = new Date();

    /**
     * Format date
     * 
     * @param format
     * @param timeInMillis
     * @return
     */
    public static String formatDate(String format, long timeInMillis) {
        now.setTime(timeInMillis);
        calendar.setTime(now);
        if (format.indexOf("yyyy") >= 0) {
            format = replaceAll(format, "yyyy", calendar.get(Calendar.YEAR) + "");
        }
        if (format.indexOf("yy") >= 0) {
            format = replaceAll(format, "yy", (calendar.get(Calendar.YEAR) % 100) + "");
        }

        if (format.indexOf("MM") >= 0) {
            format = replaceAll(format, "MM", pad("02d", calendar.get(Calendar.MONTH) + 1));
        }
        if (format.indexOf("M") >= 0) {
            format = replaceAll(format, "M", "" + (calendar.get(Calendar.MONTH) + 1));
        }

        if (format.indexOf("dd") >= 0) {
            format = replaceAll(format, "dd", pad("02d", calendar.get(Calendar.DATE)));
        }
        if (format.indexOf("d") >= 0) {
            format = replaceAll(format, "d", "" + calendar.get(Calendar.DATE));
        }

        if (format.indexOf("HH") >= 0) {
            format = replaceAll(format, "HH", pad("02d", calendar.get(Calendar.HOUR_OF_DAY)));
        }
        if (format.indexOf("H") >= 0) {
            format = replaceAll(format, "H", "" + calendar.get(Calendar.HOUR_OF_DAY));
        }

        if (format.indexOf("mm") >= 0) {
            format = replaceAll(format, "mm", pad("02d", calendar.get(Calendar.MINUTE)));
        }
        if (format.indexOf("ms") >= 0) {
            format = replaceAll(format, "ms", pad("03d", calendar.get(Calendar.MILLISECOND)));
        }
        if (format.indexOf("m") >= 0) {
            format = replaceAll(format, "m", "" + calendar.get(Calendar.MINUTE));
        }

        if (format.indexOf("ss") >= 0) {
            format = replaceAll(format, "ss", pad("02d", calendar.get(Calendar.SECOND)));
        }

        return format;
    }

    /**
     * A simpler but practical implementation of Java standard of String.format().
     * 
     * @param format
     *            String format specifier, loads as "(flags)(width)(specifier)", where '(' and ')' should be omitted.
     *            Valid flags are { ' ', '0', '-', '#' }. For example, a specifier can be "#2x" specifies 2 char length
     *            hexadecimal string, "02d" means 2 char length decimal string.
     * @param val
     *            Argument need to be formated.
     * @return Formated string.
     */
    private static String pad(String format, int val) {
        StringBuffer buf = new StringBuffer();
        char starts = format.charAt(0);
        // Get number after filling char.
        int num = Integer.parseInt((format.charAt(1) + "").toString());
        char specifiers = format.charAt(format.length() - 1);

        switch (specifiers) {
        case 'd':
            buf.append(Integer.toString(val, 10)); // Decimal
            break;
        case 'o':
            if ('#' == starts)
                buf.append("0"); // Octal
            buf.append(Integer.toString(val, 8));
            break;
        case 'x':
            if ('#' == starts)
                buf.append("0x"); // Hexadecimal
            buf.append(Integer.toString(val, 16));
            break;
        default:
            // No valid specifiers
        }

        // number of fill chars needed
        int dis = num - buf.length();

        // no need to format
        if (dis <= 0) {
            return buf.toString();
        }

        switch (starts) {
        case ' ':
        case '0':
        case '#':
            // insert dis fill chars, after the minus sign if there is one
            if (buf.charAt(0) == '-') {
                buf.insert(1, repeat(starts == '#' ? ' ' : starts, dis));
            } else {
                buf.insert(0, repeat(starts == '#' ? ' ' : starts, dis));
            }
            break;
        case '-':
            // append dis many space char
            buf.append(repeat(' ', dis));
            break;
        default:
        }

        return buf.toString();
    }

    /**
     * Repeat char "c" with "n" many times
     * 
     * @param c
     *            repeat char
     * @param n
     *            repeat times
     * @return a string "c" repeat "n" many times,eg, repeat('1',3)="111"
     */
    private static String repeat(char c, int n) {
        char[] cs = new char[n];
        for (int i = n - 1; i >= 0; i--) {
            cs[i] = c;
        }
        return String.valueOf(cs);
    }

    /**
     * Join an array with given separator, like PHP join() function
     * 
     * @param arr
     *            the join array, can be 1-dimension array
     * @param separator
     * @return joined array in string type
     */
    public static String join(Object arr, String separator) {
        StringBuffer buf = new StringBuffer("");
        if (arr == null) {
            return buf.toString();
        }
        int len = 0;
        if (arr instanceof byte[]) {
            byte[] bs = (byte[]) arr;
            len = bs.length;
            for (int i = 0; i < len; i++) {
                buf.append(bs[i]).append(i == len - 1 ? "" : separator);
            }
        } else if (arr instanceof int[]) {
            int[] is = (int[]) arr;
            len = is.length;
            for (int i = 0; i < len; i++) {
                buf.append(is[i]).append((i == len - 1) ? "" : separator);
            }
        } else if (arr instanceof short[]) {
            short[] ss = (short[]) arr;
            len = ss.length;
            for (int i = 0; i < len; i++) {
                buf.append(ss[i]).append((i == len - 1) ? "" : separator);
            }
        } else if (arr instanceof long[]) {
            long[] ls = (long[]) arr;
            len = ls.length;
            for (int i = 0; i < len; i++) {
                buf.append(ls[i]).append((i == len - 1) ? "" : separator);
            }
        } else if (arr instanceof String[]) {
            String[] ss = (String[]) arr;
            len = ss.length;
            for (int i = 0; i < len; i++) {
                buf.append(ss[i]).append((i == len - 1) ? "" : separator);
            }
        } else if (arr instanceof Object[]) {
            Object[] os = (Object[]) arr;
            len = os.length;
            for (int i = 0; i < len; i++) {
                buf.append(os[i]).append((i == len - 1) ? "" : separator);
            }
        }

        return buf.toString();
    }

    /**
     * Wrap a xml element.
     * 
     * @param content
     *            the element content
     * @param elementName
     *            label name of the content
     * @param attributes
     *            attribute names and values, alternating
     * @return a xml element
     */
    public static String formatTag(String content, String elementName, String[] attributes) {
        if (elementName == null) {
            return content;
        }
        StringBuffer xml = new StringBuffer("<").append(elementName);
        if (content == null) { // self-closing <Element/>
            if (attributes != null) {
                int len = attributes.length / 2;
                for (int i = 0; i < len; i++) {
                    xml.append(" ").append(attributes[(i << 1)]).append("=");
                    xml.append("\"").append(attributes[(i << 1) + 1]).append("\"");
                }
            }
            xml.append("/>");
        } else {
            if (attributes != null) {
                int len = attributes.length / 2;
                for (int i = 0; i < len; i++) {
                    xml.append(" ").append(attributes[(i << 1)]).append("=");
                    xml.append("\"").append(attributes[(i << 1) + 1]).append("\"");
                }
            }
            xml.append(">").append(content).append("</").append(elementName).append(">");
        }
        return xml.toString();
    }

}
