/*
 * Holds an amount-entry setting (a label, a list of integer defaults, a default value and a
 * currency) and converts it to and from a byte record. getBytes writes the four fields with
 * DataOutputStream in a fixed order and stores the defaults as JSON array text. setBytes reads
 * them back in that same order, so the two methods must change together. getParent copies the
 * current fields into a new instance, which lets one reused instance decode many records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class AmountInput implements ResultCallback {
    /**
     * A null list encodes as an empty string. Each element must be an Integer, because the cast
     * throws ClassCastException otherwise.
     */
    private String encodeValues() {
        if (this.defaults == null) {
            return "";
        }
        JsonArray defValArr = new JsonArray();
        for (int i = 0; i < this.defaults.size(); i++) {
            defValArr.put((Integer) this.defaults.elementAt(i));
        }
        return defValArr.toString();
    }

    public final byte[] getBytes() {
        byte[] ret = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
            dos.writeUTF(this.label);
            dos.writeUTF(encodeValues());
            dos.writeInt(this.defVal);
            dos.writeUTF(this.currency);
            ret = byteArrayOutputStream.toByteArray();
            dos.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            // writeUTF throws on a null label or currency. Any failure is logged, and the method
            // returns null instead of a partial record.
            this.log.log(0, "state=encode failed`label=" + this.label + "`defVal=" + this.defVal + "`currency=" + this.currency);
        }
        return ret;
    }

    public final void setBytes(byte[] recBytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recBytes);
            DataInputStream dis = new DataInputStream(bais);
            this.label = dis.readUTF();
            // A parse failure caught as JsonException gives an empty Vector, so defaults is not
            // null after this step even when the stored text was empty or bad.
            this.defaults = parseValues(dis.readUTF());
            this.defVal = dis.readInt();
            this.currency = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) {
            // On a failure, fields read before the error keep their new values and later fields
            // keep their old ones.
            this.log.log(0, "state=decode failed");
        }
    }

    private Vector parseValues(String v) {
        Vector vec = new Vector();
        try {
            JsonArray defValArr = new JsonArray(v);
            for (int i = 0; i < defValArr.list.size(); i++) {
                vec.addElement((Integer) defValArr.get(i));
            }
        } catch (JsonException e) {
            this.log.log(0, "method=decValLstJsonStr`state=failed`dataStr=" + v);
        }
        return vec;
    }

    /**
     * The copy shares the defaults Vector by reference. Later decodes don't disturb it, because
     * parseValues always builds a new Vector.
     */
    public final ResultCallback getParent() {
        AmountInput rec = new AmountInput();
        rec.label = this.label;
        rec.defaults = this.defaults;
        rec.defVal = this.defVal;
        rec.currency = this.currency;
        return rec;
    }

    private Logger log = Logger.forTag("AmountInput");
    public String label;
    public Vector defaults;
    public int defVal;
    public String currency;
}
