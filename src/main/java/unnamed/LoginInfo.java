/*
 * Represents a saved login (user name, password, auto-login flag, account type, timestamp and a
 * show-password flag) and stores it as a byte record. getBytes writes the name and the auto-login
 * flag, then the password run through PasswordCodec with its length in front, then timestamp, type
 * and the show-password flag. setBytes reads the same sequence. equals compares only name,
 * password and auto-login, and RecordBook.remove uses equals to find the entry to delete.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LoginInfo implements ResultCallback {
    public LoginInfo(String user, String pass, boolean autoLogin, int type, boolean needShowPwd) {
        this.name = user;
        this.pwd = pass;
        this.autoLogin = autoLogin;
        this.type = type;
        this.needShowPwd = needShowPwd;
    }

    /**
     * The cast is unchecked, so a null or non-LoginInfo argument throws, and so does a null name
     * or pwd on the argument. Type, timestamp and needShowPwd are ignored, so two logins that
     * differ only there are equal.
     */
    public final boolean equals(Object obj) {
        LoginInfo user = (LoginInfo) obj;
        if (user.name.equals(this.name)) {
            if (user.pwd.equals(this.pwd)) {
                if (user.autoLogin != this.autoLogin) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final String toString() {
        return "name=" + StrUtil.orEmpty(this.name) + ";pwd=" + StrUtil.orEmpty(this.pwd) + ";type=" + this.type + ";autoLogin=" + this.autoLogin + ";needShowPwd=" + this.needShowPwd;
    }

    /**
     * needShowPwd stays false and timestamp stays zero.
     */
    public LoginInfo(String user, String pass) {
        this.name = user;
        this.pwd = pass;
        this.autoLogin = false;
        this.type = 0;
    }

    public LoginInfo() {
    }

    public final byte[] getBytes() {
        byte[] ret = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
            dos.writeUTF(this.name);
            dos.writeBoolean(this.autoLogin);
            byte[] pwdBytes = PasswordCodec.encode(this.pwd);
            // The length prefix lets setBytes size its buffer, since the encoded password is raw
            // bytes rather than a UTF string.
            dos.writeInt(pwdBytes.length);
            dos.write(pwdBytes);
            dos.writeLong(this.timestamp);
            dos.writeInt(this.type);
            dos.writeBoolean(this.needShowPwd);
            ret = byteArrayOutputStream.toByteArray();
            dos.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            // On failure the method returns null, and the log line masks the password.
            e.printStackTrace();
            this.log.log(0, "state=encode failed`name=" + this.name + "`pwd=***" + "`autoLogin=" + this.autoLogin);
        }
        return ret;
    }

    public final void setBytes(byte[] recBytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recBytes);
            DataInputStream dis = new DataInputStream(bais);
            this.name = dis.readUTF();
            this.autoLogin = dis.readBoolean();
            byte[] pwdBytes = new byte[dis.readInt()];
            // A single read fills the buffer, because the source is an in-memory array that holds
            // the whole record.
            dis.read(pwdBytes);
            this.pwd = PasswordCodec.decode(pwdBytes);
            this.timestamp = dis.readLong();
            this.type = dis.readInt();
            this.needShowPwd = dis.readBoolean();
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.log.log(0, "state=decode failed");
        }
    }

    /**
     * Copies every serialized field into a new LoginInfo, so the caller keeps a separate object
     * after this instance decodes the next record.
     */
    public final ResultCallback getParent() {
        LoginInfo record = new LoginInfo();
        record.name = this.name;
        record.autoLogin = this.autoLogin;
        record.pwd = this.pwd;
        record.timestamp = this.timestamp;
        record.type = this.type;
        record.needShowPwd = this.needShowPwd;
        return record;
    }

    private Logger log = Logger.forTag("LoginHis");
    public String name;
    public String pwd;
    public boolean autoLogin;
    public long timestamp;
    public int type = 0;
    public boolean needShowPwd = false;
}
