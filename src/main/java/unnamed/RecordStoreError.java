/*
 * Wraps RMS failures as a checked exception that carries a numeric code and puts that code into
 * the message text.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * rms 文件系统的错误, code: 1 存储不存在, 2 存储已满, 3 存储未打开, 4 其它存储错误, 9 文件不存在
 */
public final class RecordStoreError extends Exception {
    public int code;

    public RecordStoreError(int code) {
        super("rms error " + code);
        this.code = code;
    }

    public RecordStoreError(RecordStoreException e) {
        // The instanceof checks run in order, so a not-found exception yields 1, while a plain
        // RecordStoreException or any unlisted subclass falls through to 4.
        this(e instanceof RecordStoreNotFoundException ? 1
                : e instanceof RecordStoreFullException ? 2
                : e instanceof RecordStoreNotOpenException ? 3 : 4);
    }
}
