package unnamed;

// 存在 rms 中的一条记录 (RecordBook): 记录与字节互换, getParent 复制出一条新记录
public interface ResultCallback {
    byte[] getBytes();

    void setBytes(byte[] bytes);

    ResultCallback getParent();
}
