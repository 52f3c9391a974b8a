/*
 * Holds an input rule (a label, a numeric flag, pattern text and a list of widths) and encodes it
 * to and decodes it from a byte record. The fields are written as UTF, boolean and UTF, then the
 * widths as JSON array text, and setBytes must read them in exactly that order. getParent returns
 * a new instance with the same field values, so a single instance can decode many records in turn.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class InputConstraint implements ResultCallback {
    /**
     * Null widths encode as an empty string. parseWidths later treats that as "no list" and does
     * not assign widths.
     */
    private String encodeWidths() {
        if (this.widths == null) {
            return "";
        }
        JsonArray widthArr = new JsonArray();
        for (int i = 0; i < this.widths.size(); i++) {
            widthArr.put((Integer) this.widths.elementAt(i));
        }
        return widthArr.toString();
    }

    public final byte[] getBytes() {
        byte[] ret = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
            dos.writeUTF(this.label);
            dos.writeBoolean(this.numeric);
            dos.writeUTF(this.regex);
            dos.writeUTF(encodeWidths());
            ret = byteArrayOutputStream.toByteArray();
            dos.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            this.log.log(0, "method=encode`state=failed`label=" + this.label + "`isNum=" + this.numeric + "`regxStr=" + this.regex);
        }
        return ret;
    }

    public final void setBytes(byte[] recBytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recBytes);
            DataInputStream dis = new DataInputStream(bais);
            this.label = dis.readUTF();
            this.numeric = dis.readBoolean();
            this.regex = dis.readUTF();
            // Unlike the other fields, widths is assigned inside parseWidths, and only when the
            // text is non-empty and parses. Otherwise the previous list stays, which matters when
            // one instance decodes several records.
            parseWidths(dis.readUTF());
            dis.close();
            bais.close();
        } catch (Exception e) {
            this.log.log(0, "state=decode failed`err=" + e.toString());
        }
    }

    private void parseWidths(String w) {
        if (w != null && w.length() > 0) {
            try {
                JsonArray widthArr = new JsonArray(w);
                this.widths = new Vector();
                for (int i = 0; i < widthArr.list.size(); i++) {
                    // Elements are added as get returns them, with no cast, unlike the Integer
                    // cast in encodeWidths.
                    this.widths.addElement(widthArr.get(i));
                }
            } catch (JsonException e) {
                this.log.log(0, "method=decWidthLstJsonStr`state=failed`err=" + e.toString());
            }
        }
    }

    public final ResultCallback getParent() {
        InputConstraint rec = new InputConstraint();
        rec.label = this.label;
        rec.numeric = this.numeric;
        rec.regex = this.regex;
        // widths is shared by reference. Later reads into this instance do not alter the copy's
        // list, because parseWidths builds a new Vector rather than clearing the old one.
        rec.widths = this.widths;
        return rec;
    }

    private Logger log = Logger.forTag("InputConstraint");
    public String label;
    public boolean numeric;
    public String regex;
    public Vector widths;
}
