/*
 * A shared cache of decoded images keyed by resource path. Only successful loads are stored, so a
 * failing path is retried and logged on every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private final Hashtable cache;
    public static final ImageCache instance = new ImageCache();

    public ImageCache() {
        cache = new Hashtable();
    }

    /**
     * Null or empty paths return null without a lookup. Loading first tries Image.createImage by
     * name. If that yields nothing, it reads the resource stream into a buffer sized by
     * available() and decodes the bytes; any Throwable there is swallowed and leaves the image
     * null.
     */
    public final Image loadImage(String path) {
        if ((path == null) || (path.length() == 0)) {
            return null;
        }

        Image image;
        if (cache.containsKey(path)) {
            image = (Image) cache.get(path);
            return image;
        }

        image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
        }
        // fall back to reading the resource bytes directly
        try {
            if (image == null) {
                InputStream in;
                if ((in = getClass().getResourceAsStream(path)) != null) {
                    byte[] bytes = new byte[in.available()];
                    in.read(bytes, 0, bytes.length);
                    image = Image.createImage(bytes, 0, bytes.length);
                    in.close();
                }
            }
        } catch (Throwable t) {
        }

        if (image != null) {
            cache.put(path, image);
        } else {
            System.err.println(new StringBuffer("Error loading : ").append(path).toString());
        }
        return image;
    }
}
