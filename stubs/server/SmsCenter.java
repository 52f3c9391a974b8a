/*
 * Stand-in for the operator's SMS center, in the game stand-in's process and port: the host's sms:// connection
 * (stubs/org/microemu/cldc/sms/Connection.java) posts each text message to /sms as "<number>\n<text>" (UTF-8).
 * It keeps what it got (messages: {number, text}) and prints it.
 */
package server;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public final class SmsCenter {
    /** the messages received, in order: {number, text} */
    public final List<String[]> messages = new Vector<String[]>();

    byte[] take(byte[] body) throws UnsupportedEncodingException {
        String s = new String(body, "UTF-8");
        int nl = s.indexOf('\n');
        String[] m = nl < 0 ? new String[] { s, "" } : new String[] { s.substring(0, nl), s.substring(nl + 1) };
        messages.add(m);
        System.out.println("sms to " + m[0] + ": " + m[1]);
        return new byte[0];
    }
}
