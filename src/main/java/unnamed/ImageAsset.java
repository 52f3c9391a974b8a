/*
 * Wraps a MIDP image as a base image plus an optional override image, and builds grayscale,
 * alpha-faded and scaled versions by reading ARGB pixel arrays and creating new RGB images from
 * them. The getters prefer the override whenever one is set. Two arrays survive across calls:
 * alphaMask keeps each pixel's first-seen alpha for later fades, and pixelCache keeps the pixels
 * first read for resizing. A grayscale request made while the resource is busy is stored and
 * carried out in finishLoad. copyTo hands all of this state to another instance.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class ImageAsset extends Resource {
    protected Image baseImage;
    /**
     * Override image; while non-null it takes the place of baseImage in getImage, getWidth and
     * getHeight.
     */
    private Image currentImage;
    private boolean baseActive = true;
    /**
     * Original alpha of each pixel minus 128, stored as a signed byte, so -128 marks a pixel that
     * started fully transparent.
     */
    private byte[] alphaMask;
    private int alpha = 255;
    /**
     * Pixels read on the first resize; later resizes scale from these, so scaling again does not
     * compound earlier losses.
     */
    private int[] pixelCache;
    private int cacheWidth;
    private int cacheHeight;
    private boolean grayPending;

    public ImageAsset() {
    }

    /**Constructor.*/
    public ImageAsset(String imageName) {
        super(imageName);
    }

    /**Constructor.*/
    public ImageAsset(InputStream in) {
        super(in);
    }

    /**Constructor.*/
    public ImageAsset(InputStream in, boolean gzipped) {
        super(in, gzipped);
    }

    public final Image getImage() {
        if (currentImage != null) {
            return currentImage;
        } else {
            return baseImage;
        }
    }

    /**Scales the image to the given size.*/
    public final void resize(int width, int height) {
        int originWidth = getWidth();
        int newWidth = getWidth();
        int originHeight = getHeight();

        int[] inputArray;
        // Reuses the cached source pixels and their size instead of reading the image again.
        if (pixelCache != null) {
            inputArray = pixelCache;
            originWidth = cacheWidth;
            newWidth = cacheWidth;
            originHeight = cacheHeight;
        } else {
            Image img = getImage();
            if (img != null) {
                int w = img.getWidth();
                int h = img.getHeight();
                pixelCache = new int[w * h];
                cacheWidth = w;
                cacheHeight = h;
                img.getRGB(pixelCache, 0, w, 0, 0, w, h);
                inputArray = pixelCache;
            } else {
                inputArray = null;
            }
        }
        inputArray = GraphicsUtil.scaleArray(width, height, originWidth, newWidth, originHeight, inputArray);
        // The result replaces the override if one exists, otherwise the base image.
        if (currentImage != null) {
            currentImage = Image.createRGBImage(inputArray, width, height, true);
        } else {
            baseImage = Image.createRGBImage(inputArray, width, height, true);
        }
    }

    /**Obtains the width of the image.*/
    public final int getWidth() {
        if (currentImage != null) {
            return currentImage.getWidth();
        } else {
            return baseImage.getWidth();
        }
    }

    /**Obtains the height of the image.*/
    public final int getHeight() {
        if (currentImage != null) {
            return currentImage.getHeight();
        } else {
            return baseImage.getHeight();
        }
    }

    public final void markWorkingCopy(boolean setTo) {
        baseActive = false;
    }

    /**
     * Drops the override, and restores alpha to 255 before the mask is cleared, because setAlpha
     * needs the mask to rescale pixels.
     */
    public final void reset() {
        currentImage = null;
        if (alphaMask != null) {
            setAlpha(255);
        }
        alphaMask = null;
    }

    /**Sets the transparency of the image.*/
    public final void setAlpha(int i) {
        if (!GraphicsUtil.enabled) {
            return;
        }
        if (i < 0 || i > 255) {
            throw new IllegalArgumentException("\u900f\u660e\u5ea6\u8d85\u51fa\u8303\u56f4" + i);
        }
        // Returns early when alpha is unchanged, so no new image is built.
        if (alpha == i) {
            return;
        }
        alpha = i;
        int w = getWidth();
        int h = getHeight();
        int[] sc = new int[w * h];
        byte[] iSc = alphaMask;
        boolean init = iSc == null;
        if (init) {
            // first call: remember the original alpha of each pixel
            iSc = alphaMask = new byte[sc.length];
        }
        baseImage.getRGB(sc, 0, w, 0, 0, w, h);

        for (int j = 0; j < sc.length; j++) {
            int k = sc[j] >>> 24;
            if (init) {
                iSc[j] = (byte) (k - 128);
            }
            // only touch pixels that weren't originally fully transparent
            if (iSc[j] != -128) {
                // New alpha is i times the original alpha, shifted right by 8; with i = 128 and an
                // original alpha of 255, 32640 >>> 8 gives 127.
                k = (i * ((int) iSc[j] + 128) >>> 8) << 24;
                // replace the alpha value with another value:
                sc[j] = sc[j] & ~0xFF000000 | k;
            }
        }
        baseImage = Image.createRGBImage(sc, w, h, true);
    }

    /**
     * Converts the image to grayscale. While the resource is busy, the conversion is deferred
     * until loading finishes.
     */
    public final void toGrayscale() {
        if (isBusy()) {
            grayPending = true;
            return;
        }
        int w = getWidth();
        int h = getHeight();
        int[] sc = new int[w * h];
        baseImage.getRGB(sc, 0, w, 0, 0, w, h);
        for (int i = 0; i < sc.length; i++) {
            int c = sc[i];
            // weighted grayscale
            int gray = ((((c >> 16) & 0xFF) * 76) + (((c >> 8) & 0xFF) * 150) + ((c & 0xFF) * 29)) >> 8;
            // Keeps the pixel's own alpha and puts the gray value in all three colour channels.
            sc[i] = (sc[i] & 0xFF000000) | (gray << 16) | (gray << 8) | (gray);
        }
        // Writes to the base image while baseActive is true, and to the override after
        // markWorkingCopy has cleared it.
        if (baseActive) {
            baseImage = Image.createRGBImage(sc, w, h, true);
        } else {
            currentImage = Image.createRGBImage(sc, w, h, true);
        }
    }

    public final void finishLoad() {
        super.finishLoad();
        // Runs the grayscale conversion deferred by toGrayscale while loading was in progress.
        if (grayPending) {
            toGrayscale();
            grayPending = false;
        }
    }

    public Resource copyTo(Resource ma, boolean deepCopy) {
        ImageAsset m = (ImageAsset) ma;
        super.copyTo(m, deepCopy);
        // Only the base image is duplicated in a deep copy; the override image, the alpha mask and
        // the pixel cache are shared by reference in either case.
        if (deepCopy) {
            m.baseImage = Image.createImage(baseImage);
        } else {
            m.baseImage = baseImage;
        }
        m.currentImage = currentImage;
        m.baseActive = baseActive;
        m.alphaMask = alphaMask;
        m.alpha = alpha;
        m.pixelCache = pixelCache;
        m.cacheWidth = cacheWidth;
        m.cacheHeight = cacheHeight;
        return m;
    }
}
