/*
 * Describes a payment method (type, sort order, name, code and remark) plus one AmountInput and
 * two InputConstraint settings, and converts it to and from a byte record. Each nested object is
 * serialized by its own getBytes and embedded with a length prefix. setBytes rebuilds each nested
 * object from its own slice. The matchers compare these records by type, and getParent copies the
 * fields into a new instance for storage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PayWayDetail implements ResultCallback {
    public final byte[] getBytes() {
        byte[] ret = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
            dos.writeInt(this.type);
            dos.writeInt(this.sort);
            dos.writeUTF(this.name);
            dos.writeUTF(this.code);
            dos.writeUTF(this.remark);
            // amountInput and both constraints must be non-null here. A null one, or a nested
            // getBytes that failed and returned null, throws NullPointerException, which the catch
            // turns into a logged failure and a null result.
            byte[] amountBytes = this.amountInput.getBytes();
            // Each nested record is written as an int length followed by that many bytes, so the
            // reader can take exactly its slice without knowing the inner layout.
            dos.writeInt(amountBytes.length);
            dos.write(amountBytes);
            byte[] constraintBytes = this.firstConstraint.getBytes();
            dos.writeInt(constraintBytes.length);
            dos.write(constraintBytes);
            byte[] constraintBytes2 = this.secondConstraint.getBytes();
            dos.writeInt(constraintBytes2.length);
            dos.write(constraintBytes2);
            ret = byteArrayOutputStream.toByteArray();
            dos.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            this.log.log(0, "method=encode`state=failed`err=" + e.toString());
        }
        return ret;
    }

    public final void setBytes(byte[] recBytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recBytes);
            DataInputStream dis = new DataInputStream(bais);
            this.type = dis.readInt();
            this.sort = dis.readInt();
            this.name = dis.readUTF();
            this.code = dis.readUTF();
            this.remark = dis.readUTF();
            // New nested objects are created on every decode, so copies returned earlier by
            // getParent don't share them with later records.
            this.amountInput = new AmountInput();
            // Reads the length, allocates a buffer of exactly that size, then fills it. A corrupt
            // negative length throws NegativeArraySizeException, which is caught below.
            byte[] amountBytes = new byte[dis.readInt()];
            dis.read(amountBytes);
            this.amountInput.setBytes(amountBytes);
            this.firstConstraint = new InputConstraint();
            byte[] first = new byte[dis.readInt()];
            dis.read(first);
            this.firstConstraint.setBytes(first);
            this.secondConstraint = new InputConstraint();
            byte[] second = new byte[dis.readInt()];
            dis.read(second);
            this.secondConstraint.setBytes(second);
            dis.close();
            bais.close();
        } catch (Exception e) {
            this.log.log(0, "method=decode`state=failed`err=" + e.toString());
        }
    }

    /**
     * The copy is shallow: the nested AmountInput and constraints are shared. Later decodes leave
     * them alone, because setBytes creates new ones before reading.
     */
    public final ResultCallback getParent() {
        PayWayDetail rec = new PayWayDetail();
        rec.type = this.type;
        rec.sort = this.sort;
        rec.name = this.name;
        rec.code = this.code;
        rec.remark = this.remark;
        rec.amountInput = this.amountInput;
        rec.firstConstraint = this.firstConstraint;
        rec.secondConstraint = this.secondConstraint;
        rec.remark = this.remark;
        return rec;
    }

    private Logger log = null;
    public int type;
    public int sort;
    public String name;
    public String code;
    public String remark;
    public AmountInput amountInput;
    public InputConstraint firstConstraint;
    public InputConstraint secondConstraint;

    public PayWayDetail() {
        this.log = Logger.forTag("PayWayDetail");
    }
}
