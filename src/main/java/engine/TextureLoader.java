/*
 * Uploads an image's pixels as a GL texture on first bind and records the texture id and padded
 * size on the image, so later binds reuse it. It needs canvas.gl to be set; release deletes the
 * texture and clears the id so the next bind uploads again.
 */
package engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/** Uploads images as GL textures on first use, through the canvas's current GL. */
public final class TextureLoader {
    public final Canvas2D canvas;

    public TextureLoader(Canvas2D canvas) {
        this.canvas = canvas;
    }

    /** Binds the image's texture, uploading it first if needed; 0 when no texture could be made. */
    public final int bind(Bitmap image) {
        if (image.textureId != 0) {
            return image.textureId;
        }
        GL10 gl = canvas.gl;
        android.graphics.Bitmap pixels = image.bitmap;
        if (gl == null || pixels == null) {
            return 0;
        }
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        // A name of 0 means no real GL context answered; the image stays unloaded.
        if (names[0] == 0) {
            return 0;
        }
        // The filter is fixed at upload: changing filterEnabled later affects only textures
        // uploaded afterwards.
        int filter = Canvas2D.filterEnabled ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        // GL ES 1 takes only power-of-two sizes: the image goes in the top left of a padded texture.
        int textureWidth = Integer.highestOneBit(Math.max(1, width * 2 - 1));
        int textureHeight = Integer.highestOneBit(Math.max(1, height * 2 - 1));
        int[] argb = new int[textureWidth * textureHeight];
        // The stride is the texture width, so each image row starts a texture row; the padding
        // stays 0, fully transparent.
        pixels.getPixels(argb, 0, textureWidth, 0, 0, width, height);
        // GL wants RGBA bytes; Android gives ARGB ints.
        ByteBuffer rgba = ByteBuffer.allocateDirect(argb.length * 4).order(ByteOrder.nativeOrder());
        for (int color : argb) {
            // Written byte by byte, so native order does not matter: 0x80FF0000 becomes FF, 00,
            // 00, 80.
            rgba.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
        }
        rgba.position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba);
        image.textureWidth = textureWidth;
        image.textureHeight = textureHeight;
        // The id is stored only after a successful upload, so a bind that returned 0 is retried on
        // the next call.
        image.textureId = names[0];
        return names[0];
    }

    /** Deletes the image's texture; it is uploaded again when next drawn. */
    public final void release(Bitmap image) {
        GL10 gl = canvas.gl;
        if (image.textureId != 0 && gl != null) {
            gl.glDeleteTextures(1, new int[] {image.textureId}, 0);
        }
        // Cleared even without a GL, so the next bind uploads the image again.
        image.textureId = 0;
    }
}
