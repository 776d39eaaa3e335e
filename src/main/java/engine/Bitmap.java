/*
 * Pairs an Android bitmap with the GL texture name and padded texture size that Canvas2D fills on
 * upload; the pixels are fixed at construction while the texture fields change later. width() and
 * height() answer the same as getWidth() and getHeight().
 */
package engine;

/** An image loaded from the assets, with the GL texture that Canvas2D binds for it. */
public final class Bitmap {
    public final android.graphics.Bitmap bitmap;
    /** GL texture name, 0 until Canvas2D first uploads the image. */
    public int textureId;
    /** Size of the uploaded texture: the image padded to powers of two, which GL ES 1 needs. */
    public int textureWidth;
    public int textureHeight;

    public Bitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final int getWidth() {
        return bitmap.getWidth();
    }

    public final int getHeight() {
        return bitmap.getHeight();
    }

    public final int width() {
        return getWidth();
    }

    public final int height() {
        return getHeight();
    }
}
