/*
 * Single-frame image resource whose bytes are decoded into an MIDP Image. loadMode picks the input
 * format: mode 2 decodes the whole stream as an image file and is used by the stream constructor,
 * while mode 1 reads a length prefix and then that many bytes and is used for server packets.
 * readStream wraps the input and hands it to readBody.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 代表游戏中最简单的（单帧）图片资源
 */
public final class ImageResource extends ImageAsset {
  /**
   * 创建图像实体
   * @see ResourceCache
   */
  private ImageResource() {
  }
  
  /**
   * 从输入流创建图像资源
   * @param is
   */
  public ImageResource(InputStream is) {
    this(is, (byte) 2);
  }

  /**
   * 从输入流创建图像实体，按图片格式流加载
   * @see ResourceCache
   */
  private ImageResource(InputStream in, byte mode) {
    try {
      // This is set before readStream so that readBody takes the whole-stream branch. A failure is
      // logged rather than thrown, which leaves baseImage unassigned.
      loadMode = 2;
      readStream(in, false);
    } catch (Exception e) {
      ConsoleForm.logError("构建" + name + "失败", e);
    }
  }
  
  /**
   * 创建图像实例
   * @param name 标识
   * @return Image
   */
  public static ImageResource create(String name) {
    ImageResource image = new ImageResource();
    image.name = name;
    return image;
  }
  
  /**
   * 读取流中的图片
   * @param in
   * @param compress 已经压缩?
   * @throws IOException
   */
  protected final void readStream(InputStream in, boolean compress) throws IOException {
    // The load time is stamped before decoding, so it is set even when decoding throws.
    loadTime = System.currentTimeMillis();
    DataInputStream myin;//非压缩输入
    myin = (in instanceof DataInputStream) ? (DataInputStream) in
        : new DataInputStream(in);
    readBody(myin);
  }
  
  /**
   * 从格式流读取图片
   * @param in 输入流
   */
  protected final void readBody(DataInputStream in) throws IOException {
    // Any loadMode other than 1 or 2 leaves baseImage unchanged.
    switch (loadMode) {
    case 1: // 先读长度，再读图片数据
      int length = in.readInt();
      byte[] imageBytes = readBytes(in, length);
      baseImage = Image.createImage(imageBytes, 0, imageBytes.length);
      break;
    case 2: // 从流支持的图片格式加载
      baseImage = Image.createImage(in);
      break;
    }
  }

  /**
   * 按声明的长度读取字节，缓冲区随实际读到的数据增长
   */
  private static byte[] readBytes(DataInputStream in, int length) throws IOException {
    if (length < 0) {
      throw new IOException("invalid image length " + length);
    }
    // read may return fewer bytes than asked, so the loop copies at most 4096 bytes per call until
    // the declared count is reached: a length of 10000 takes at least three reads (4096, 4096,
    // 1808). A stream that ends early throws EOFException.
    byte[] buf = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(buf, 0, Math.min(remaining, buf.length));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  public final int getTypeId() {
    return 0x89504E47;
  }
  
  public final int getVersionId() {
    return 0x49454E44;
  }
  
  /**
   * 从服务器得到图片数据
   */
  public final boolean loadFromServer(Packet packet) {
    try {
      DataInputStream in = packet.bundle.reader;
      loadMode = 1;
      readBody(in);
    } catch (Exception e) {
      ConsoleForm.logError("从服务器获得Model " + name + "解析异常", e);
    }
    // This returns true even when parsing failed, and the error only goes to the log.
    return true;
  }
  
  public final Resource copy(Resource resource, boolean local) {
    ImageResource image = (ImageResource)resource;
    
    if (image == null) {
      image = new ImageResource();
    }
    
    super.copy(image, local);
    return image;
  }
}
