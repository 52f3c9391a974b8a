/*
 * Base class for loadable resources. loadFromStream reads the header fields, hands the body to the
 * overridable readBody and stamps loadTime, whose zero value means not loaded yet. A server reply
 * goes through tryHandle, which loads the packet and then calls finishLoad to notify the
 * ValueProvider given to attachTo. acquire and release track use for caching, and copyTo copies
 * the header into another instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 所有资源文件(包、表、属性集、图片、字体、动画、地图)的基类。
 * 文件格式: [int 类型标记] int 长度, UTF 名称, byte 种类, byte 格式, byte 加载方式, 文件体, [int 结束标记]
 */
public class Resource implements PacketHandler {
    /** 文件名 */
    public String name;
    public int length;
    public byte kind;
    /** 格式位, 如地图的第 0 位表示图片内嵌在文件中 */
    public byte format;
    public byte loadMode;
    /** 加载完成的时间, 0 表示还在等待服务器 */
    public long loadTime;
    /**
     * Set by acquire to the current time in milliseconds.
     */
    public long lastUsed;
    /** 缓存方式: 0 不缓存, 1 常驻, 2 用完即清, 其它 按时清除 */
    public byte cacheMode = 3;
    /**
     * Set by release and cleared by acquire.
     */
    public boolean released;
    /** 加载完成后要通知的对象 */
    private ValueProvider owner;

    public Resource() {
    }

    /** 从 rms 或 jar 立即读取文件 */
    public Resource(String name) {
        this.name = name;
        // The file is read at once, and the stream is treated as framed, so it must begin with the
        // type marker.
        loadFromStream(ResourceCache.openResourceStream(name), true);
    }

    public Resource(InputStream in) {
        this(in, true);
    }

    /**
     * @param in 输入流
     * @param framed 流是否带有类型标记和结束标记(由 ResourceCache 解析时标记已经读过)
     */
    public Resource(InputStream in, boolean framed) {
        loadFromStream(in, framed);
    }

    public static InputStream toInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    protected void readStream(InputStream in, boolean framed) throws IOException {
        loadFromStream(in, framed);
    }

    protected void loadFromStream(InputStream in, boolean framed) {
        try {
            // Reuses the caller's DataInputStream instead of wrapping it a second time.
            DataInputStream ds = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
            if (framed) {
                // The leading type marker is read and discarded; it is not checked against
                // getTypeId.
                ds.readInt();
            }
            length = ds.readInt();
            name = ds.readUTF();
            kind = ds.readByte();
            format = ds.readByte();
            loadMode = ds.readByte();
            // The base readBody reads nothing, so for a plain Resource the end marker comes
            // straight after the header bytes.
            readBody(ds);
            if (framed) {
                ds.readInt();
            }
            // loadTime is set only if every read succeeded, so a failed read leaves a fresh
            // instance reporting isLoading.
            loadTime = System.currentTimeMillis();
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets a partly filled object; name may
            // still be null in the message.
            ConsoleForm.logError("读取资源 " + name + " 异常", e);
        }
    }

    /** 读取文件体(子类重写) */
    protected void readBody(DataInputStream in) throws IOException {
        readBoard(in);
    }

    protected void readBoard(DataInputStream in) throws IOException {
    }

    /** 文件开头的类型标记 */
    public int getTypeId() {
        return getFormatId();
    }

    public int getFormatId() {
        return 0;
    }

    /** 文件末尾的结束标记 */
    public int getVersionId() {
        return getKind();
    }

    public int getKind() {
        return 0;
    }

    /** 服务器回复的是整个文件 */
    public boolean loadFromServer(Packet packet) {
        // The packet's reader must hold a complete framed file, type marker and end marker
        // included.
        loadFromStream(packet.bundle.reader, true);
        return true;
    }

    /** 请求的文件由服务器发来 (ResourceCache 把资源挂在请求包上) */
    public final boolean tryHandle(Packet packet) {
        // Claims the packet unconditionally and ignores the boolean from loadFromServer.
        loadFromServer(packet);
        finishLoad();
        return true;
    }

    public final boolean tryHandleDefault(Packet packet) {
        return false;
    }

    /** 加载完成: 通知等待它的对象 */
    public void finishLoad() {
        // loadTime is set again, so it records the moment of notification; owner.lookup receives 1
        // as its first argument.
        loadTime = System.currentTimeMillis();
        if (owner != null) {
            owner.lookup(1, this);
        }
    }

    /** 资源加载完成后调用 owner.lookup(1, this) */
    public final void attachTo(ValueProvider owner) {
        this.owner = owner;
    }

    public final boolean isLoading() {
        // Same test as isBusy: a zero loadTime means no load has finished.
        return loadTime == 0;
    }

    public final boolean isBusy() {
        return loadTime == 0;
    }

    public final void acquire() {
        released = false;
        lastUsed = System.currentTimeMillis();
    }

    public void release() {
        released = true;
    }

    public Image getImage() {
        return null;
    }

    public Resource copy(Resource target, boolean deep) {
        return copyTo(target, deep);
    }

    public final Resource createInstance(Resource target, boolean deep) {
        return copy(target, deep);
    }

    /** 复制文件头到 target */
    public Resource copyTo(Resource target, boolean deep) {
        // Copies header and timing fields but not lastUsed, released or owner; deep is not used at
        // this level.
        target.name = name;
        target.length = length;
        target.kind = kind;
        target.format = format;
        target.loadMode = loadMode;
        target.loadTime = loadTime;
        target.cacheMode = cacheMode;
        return target;
    }
}
