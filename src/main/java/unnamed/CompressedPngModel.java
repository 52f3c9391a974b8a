/*
 * Image resource whose body is an int length followed by that many bytes of encoded image data,
 * which readBody decodes into baseImage. create builds an instance that has only a name and no
 * image yet.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 游戏图片 (.cpng), 文件体: int 长度, PNG 数据
 */
public final class CompressedPngModel extends ImageAsset {
    private CompressedPngModel() {
    }

    public CompressedPngModel(DataInputStream in, boolean framed) {
        super(in, framed);
    }

    public static CompressedPngModel create(String name) {
        CompressedPngModel model = new CompressedPngModel();
        model.name = name;
        return model;
    }

    public final int getTypeId() {
        return 0x43504E47;
    }

    public final int getVersionId() {
        return 0x43454E44;
    }

    protected final void readBody(DataInputStream in) throws IOException {
        // readFully blocks until the whole length has arrived and throws on an early end of
        // stream. A negative length makes the array allocation throw.
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        baseImage = Image.createImage(png, 0, png.length);
    }

    public final Resource copy(Resource resource, boolean deep) {
        return super.copy(resource == null ? new CompressedPngModel() : resource, deep);
    }
}
