/*
 * Stand-in for the phone's sms:// connection (JSR-120), which MicroEmulator does not have: MicroEmulator's
 * Connector opens "sms://<number>" with this class (org.microemu.cldc.<protocol>.Connection). A text message sent on
 * it goes to the SMS center stand-in on this machine: an HTTP POST to http://<Sms-Host>/sms (the system property
 * Sms-Host, host:port, default localhost:7070, the game stand-in's port) with the body "<number>\n<text>" in UTF-8.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.number = name.substring(name.indexOf("//") + 2);
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        String text = ((Text) msg).text;
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("Sms-Host", "localhost:7070")
                + "/sms").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write((number + "\n" + (text == null ? "" : text)).getBytes("UTF-8"));
        out.close();
        if (http.getResponseCode() != 200) {
            throw new IOException("SMS center: HTTP " + http.getResponseCode());
        }
        http.disconnect();
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
