package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 界面描述文件 (BXML 页面, BSTM, GCSS 样式) 的原始数据, 文件体: int 长度, 数据
 */
public final class DataModel extends Resource {
    public byte[] data;

    public DataModel() {
    }

    public DataModel(DataInputStream in, boolean framed) {
        super(in, framed);
    }

    protected final void readBody(DataInputStream in) throws IOException {
        data = new byte[in.readInt()];
        in.readFully(data);
    }
}
