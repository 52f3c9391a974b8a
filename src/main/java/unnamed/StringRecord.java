/*
 * Wraps one string as a ResultCallback record, encoded as a single writeUTF value, so a RecordBook
 * can store it. getParent returns a new StringRecord with the same text, which lets a reused
 * instance decode many records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StringRecord implements ResultCallback {
    public StringRecord(String field) {
        this.text = field;
    }

    public StringRecord() {
    }

    public final byte[] getBytes() {
        byte[] ret = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
            // writeUTF throws on null text, or on text whose modified UTF-8 form exceeds 65535
            // bytes. Either error is caught, and the method returns null.
            dos.writeUTF(this.text);
            ret = byteArrayOutputStream.toByteArray();
            dos.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final void setBytes(byte[] recBytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recBytes);
            DataInputStream dis = new DataInputStream(bais);
            // On a decode failure, text keeps its earlier value and the stack trace is printed.
            this.text = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final ResultCallback getParent() {
        StringRecord rec = new StringRecord();
        rec.text = this.text;
        return rec;
    }

    public String text;
}
