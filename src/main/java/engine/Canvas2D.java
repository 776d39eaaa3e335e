/*
 * Draws the game's 2-D frames through OpenGL ES 1 and maps between logical and real surface
 * coordinates. setupViewport, also run by setTopMargin when the banner margin changes, fixes the
 * static scale factors, the GL projection and the touch boxes together, so the input and the
 * drawing keep one mapping. Every image draw ends in drawTexture, which turns, scales and shifts
 * one quad and binds the image's texture through resources; fills and lines go through
 * drawUntextured, which switches texturing off and on again around them. Until gl, resources and
 * the float buffers are set, every draw returns without effect. Text is rendered once per colour
 * pair and string into cached images.
 */
package engine;

import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The 2-D drawing surface: a 480x320 logical screen drawn with GL10 onto the real surface.
 * <p>
 * The sizes are static because the renderer, the windows and the transitions all read them
 * without a canvas at hand. Coordinates in the draw calls are logical and shifted by
 * originX/originY; touch boxes are kept in real surface pixels for the input.
 * <p>
 * Colours are 0xRRGGBB ints (see rgb); the current alpha from setAlpha applies to every draw.
 * Text is drawn with textPaint into a bitmap, which is drawn like any image.
 * <p>
 * The flags of drawRegion and drawFrame turn the image clockwise about its top left corner's
 * place: ROTATE_90 (0x200000), ROTATE_180 (0x400000) or ROTATE_270 (0x800000); a 90 or 270 turn
 * swaps the drawn width and height.
 */
public final class Canvas2D {
    public static final int ROTATE_90 = 0x200000;
    public static final int ROTATE_180 = 0x400000;
    public static final int ROTATE_270 = 0x800000;
    /** Text images kept at most; then all are dropped and made again as they are drawn. */
    private static final int TEXT_CACHE_SIZE = 96;

    /** Logical width and height of the game screen (480x320). */
    public static int width = 480;
    public static int height = 320;
    /** Logical width and height of the whole surface, side areas included (the virtual pad is laid out on it). */
    public static int layoutWidth = 480;
    public static int layoutHeight = 320;
    /** Where the game screen sits in the whole surface; every draw is shifted by it. */
    public static int originX;
    public static int originY;
    /** Box 0 of every touch layout is parked at (-hideX, hideY), outside the surface. */
    public static int hideX = 480;
    public static int hideY = 320;
    /** Size of the real surface in pixels. */
    public static int realWidth = 480;
    public static int realHeight = 320;
    /** Device size in pixels, as last given to setupViewport. */
    public static int deviceWidth = 480;
    public static int deviceHeight = 320;
    /** Design size the art was made for. */
    public static int baseWidth = 480;
    public static int baseHeight = 320;
    /** Logical units per real pixel. */
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    /** Logical units (of the logical screen's height) at the top kept free for the ad banner. */
    private static int topMargin;
    public static int layerOffset;
    public static boolean clipEnabled;
    public static boolean filterEnabled = true;
    public static boolean blendEnabled = true;
    /** ARGB colour the surface is cleared with. */
    public static int clearColor = 0xFF000000;
    /** Set while a frame is being drawn. */
    public static boolean drawing;
    /** While set the renderer skips input, update and drawing. */
    public static boolean suspended;

    /** Touch boxes on the real surface in pixels (centre, half width, half height), filled by setTouchBoxes. */
    public static int[] boxX = new int[10];
    public static int[] boxY = new int[10];
    public static int[] boxW = new int[10];
    public static int[] boxH = new int[10];
    /** Centres of the same boxes in logical whole-surface coordinates (the pad is drawn there). */
    public static int[] touchX = new int[10];
    public static int[] touchY = new int[10];
    /** Logical half widths and heights of the same boxes, kept to map them again when the viewport changes. */
    public static int[] touchHalfWidth = new int[10];
    public static int[] touchHalfHeight = new int[10];

    /** Current alpha shifted into the top byte, ready to OR into a colour. */
    public static int alpha = 0xFF000000;
    /**
     * Shared by the measuring calls and text rendering; textImage sets its colour and puts it back
     * afterwards.
     */
    public static Paint textPaint = newTextPaint();
    public static Paint bitmapPaint = new Paint();

    public GL10 gl;
    public TextureLoader resources;
    public Rect textBounds = new Rect();
    /** Bit 1: the scale from setScale applies to the next draws; callers clear it. */
    public int transformFlags;
    /** One quad (four x, y pairs) and its texture coordinates; the buffers are made from them in onSurfaceCreated. */
    public float[] vertices = new float[8];
    public float[] texCoords = new float[8];
    public ByteBuffer byteBuffer;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer activeVertexBuffer;
    public FloatBuffer activeTexCoordBuffer;

    private float transformScaleX = 1.0F;
    private float transformScaleY = 1.0F;
    private int pivotX;
    private int pivotY;
    /** Text images by colour, outline colour and text. */
    private final HashMap<String, Bitmap> textImages = new HashMap<>();

    private static Paint newTextPaint() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        return paint;
    }

    /** Packs a colour as 0xRRGGBB. */
    public static int rgb(int red, int green, int blue) {
        // Each channel is masked to its low byte, so rgb(0x12, 0x34, 0x56) is 0x123456 and a
        // channel of 256 counts as 0; no alpha is packed.
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** Width of the text in logical pixels. */
    public static int textWidth(String text) {
        // Measured at textPaint's size of 20 and truncated to whole pixels.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return (int) textPaint.measureText(text);
    }

    /** Number of lines the text takes when wrapped at the given width; '\n' and "%N" always break. */
    public static int measureLines(int width, String text) {
        // A null or empty text takes 0 lines; a text ending in a break counts an empty last line,
        // so "abc\n" takes 2.
        return wrapLines(text, width).size();
    }

    /**
     * The text cut into lines no wider than width (a line holds at least one character); '\n'
     * always breaks, and so does "%N", the message texts' line break.
     */
    private static List<String> wrapLines(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        // Replacing %N first leaves the loop below one break character to handle.
        text = text.replace("%N", "\n");
        int lineStart = 0;
        float lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lines.add(text.substring(lineStart, i));
                lineStart = i + 1;
                lineWidth = 0;
                continue;
            }
            // Each character is measured alone, so breaks fall between any two characters,
            // mid-word included, and spacing between pairs is not counted.
            float charWidth = textPaint.measureText(text, i, i + 1);
            // The lineWidth > 0 test puts a character wider than the whole width on a line of its
            // own instead of emitting an empty line before it.
            if (lineWidth > 0 && lineWidth + charWidth > width) {
                lines.add(text.substring(lineStart, i));
                lineStart = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        // The remainder is always added, even when empty, which is how a trailing break yields an
        // empty last line.
        lines.add(text.substring(lineStart));
        return lines;
    }

    /**
     * Maps the logical screen onto the real surface: the whole surface shows logicalWidth x
     * logicalHeight units, below the banner's top margin.
     */
    public static void setupViewport(GL10 gl, int surfaceWidth, int surfaceHeight, int logicalWidth, int logicalHeight) {
        // Sizes of 0 or less are raised to 1, so the divisions below never divide by zero.
        realWidth = Math.max(1, surfaceWidth);
        realHeight = Math.max(1, surfaceHeight);
        deviceWidth = realWidth;
        deviceHeight = realHeight;
        // height must be set before marginPixels below reads it.
        width = logicalWidth;
        height = logicalHeight;
        layoutWidth = logicalWidth;
        layoutHeight = logicalHeight;
        originX = 0;
        originY = 0;
        hideX = logicalWidth;
        hideY = logicalHeight;
        // Example: a 960x640 surface with topMargin 20 loses marginPixels(20) = 20 * 640 / 320 =
        // 40 rows, leaving 600, so scaleX is 0.5 and scaleY 320 / 600, about 0.533.
        int viewHeight = Math.max(1, realHeight - marginPixels(topMargin));
        scaleX = (float) logicalWidth / realWidth;
        scaleY = (float) logicalHeight / viewHeight;
        // The banner's margin comes and goes while a layout stands: its boxes are mapped again, in
        // place, so the arrays the input holds stay current.
        setTouchBoxes(touchX, touchY, touchHalfWidth, touchHalfHeight);
        // Without GL, as when setTopMargin runs before a surface exists, only the statics and the
        // touch boxes are updated.
        if (gl == null) {
            return;
        }
        // GL's viewport starts at the bottom, so the banner's margin comes off the top.
        gl.glViewport(0, 0, realWidth, viewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top and bottom are given swapped so y grows downward like the logical screen.
        gl.glOrthof(0, logicalWidth, logicalHeight, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /** Keeps margin logical units at the top of the surface free for the ad banner (0 gives them back). */
    public final void setTopMargin(int margin) {
        // A repeated value costs nothing; a changed one rebuilds the whole mapping.
        if (margin == topMargin) {
            return;
        }
        topMargin = Math.max(0, margin);
        // The logical size stays; only the part of the surface it is drawn on changes.
        int logicalWidth = width;
        int logicalHeight = height;
        // The stored real size is reused because the surface itself has not changed.
        setupViewport(gl, realWidth, realHeight, logicalWidth, logicalHeight);
    }

    /**
     * Turns touch boxes given as logical centres plus half widths and half heights into the same
     * boxes on the real surface in pixels (boxX/boxY/boxW/boxH), where the touches arrive, and
     * keeps the logical centres in touchX/touchY.
     */
    public static void setTouchBoxes(int[] centreX, int[] centreY, int[] halfWidth, int[] halfHeight) {
        int count = centreX.length;
        // The arrays are replaced only when the count changes; with the same count they are
        // overwritten in place, and passing touchX and its siblings in, as setupViewport does,
        // copies each value onto itself before mapping it.
        if (boxX.length != count) {
            boxX = new int[count];
            boxY = new int[count];
            boxW = new int[count];
            boxH = new int[count];
            touchX = new int[count];
            touchY = new int[count];
            touchHalfWidth = new int[count];
            touchHalfHeight = new int[count];
        }
        for (int i = 0; i < count; i++) {
            touchX[i] = centreX[i];
            touchY[i] = centreY[i];
            touchHalfWidth[i] = halfWidth[i];
            touchHalfHeight[i] = halfHeight[i];
            // Example with scale 0.5 and no margin: a box centred at (240, 160) with half sizes
            // 30x20 becomes centre (480, 320) and half sizes 60x40 in real pixels. The banner's
            // margin is added to y only, since it sits above the view.
            boxX[i] = (int) (centreX[i] / scaleX);
            boxY[i] = (int) (centreY[i] / scaleY) + marginPixels(topMargin);
            boxW[i] = (int) (halfWidth[i] / scaleX);
            boxH[i] = (int) (halfHeight[i] / scaleY);
        }
    }

    /** Logical whole-surface x of a real surface pixel (the inverse of the touch boxes' mapping). */
    public static int toLogicalX(int realX) {
        // Example: with scaleX 0.5, real x 480 gives logical 240.
        return (int) (realX * scaleX);
    }

    /** Logical whole-surface y of a real surface pixel, below the banner's margin. */
    public static int toLogicalY(int realY) {
        // Touches on the banner's rows give negative values; with a 40-pixel margin and scaleY
        // 0.5, real y 360 gives 160.
        return (int) ((realY - marginPixels(topMargin)) * scaleY);
    }

    /** Real pixels of the surface that margin logical units of height take; the banner view is sized by it too. */
    public static int marginPixels(int margin) {
        // Integer arithmetic truncates: 25 units on a 1080-pixel surface with height 320 give
        // 27000 / 320 = 84 pixels.
        return margin * realHeight / height;
    }

    /** Alpha 0..255 for the following draws. */
    public final void setAlpha(int value) {
        // Values outside 0..255 are clamped, so 300 gives 255; 128 gives alpha 0x80000000.
        int clamped = Math.max(0, Math.min(255, value));
        alpha = clamped << 24;
        if (gl != null) {
            // Textured draws are tinted by this GL colour, which is how the alpha reaches them;
            // drawUntextured reads alpha instead.
            gl.glColor4f(1.0F, 1.0F, 1.0F, clamped / 255.0F);
        }
    }

    /** Scales the following draws around the pivot until the caller clears transformFlags. */
    public final void setScale(float scaleX, float scaleY, int pivotX, int pivotY) {
        transformScaleX = scaleX;
        transformScaleY = scaleY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        // The flag stays set across draws; only a caller clearing bit 1 ends the scaling, and
        // fills and lines never apply it.
        transformFlags |= 1;
    }

    public final void drawBitmap(Bitmap image, int x, int y) {
        if (image == null) {
            return;
        }
        // The whole image at its own size, unturned.
        drawTexture(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 1.0F, 1.0F, 0);
    }

    /** Draws the image scaled around its centre, so it grows in place. */
    public final void drawScaled(Bitmap image, int x, int y, float scaleX, float scaleY) {
        if (image == null) {
            return;
        }
        // Scaled about the centre of the unscaled rectangle; a setScale transform, when on,
        // applies after this.
        drawTexture(image, 0, 0, image.getWidth(), image.getHeight(), x, y, scaleX, scaleY, 0);
    }

    /** Draws the source rectangle srcX, srcY, w, h of the image at x, y. */
    public final void drawRegion(Bitmap image, int srcX, int srcY, int width, int height, int x, int y) {
        drawTexture(image, srcX, srcY, width, height, x, y, 1.0F, 1.0F, 0);
    }

    /** Same as drawRegion, turned by the ROTATE_ bits of flags. */
    public final void drawRegion(Bitmap image, int srcX, int srcY, int width, int height, int x, int y, int flags) {
        drawTexture(image, srcX, srcY, width, height, x, y, 1.0F, 1.0F, flags);
    }

    /** Draws the rows srcY..srcY+h of the image's left w columns, scaled around their centre. */
    public final void drawRegionScaled(Bitmap image, int srcY, int width, int height, int x, int y, float scaleX, float scaleY) {
        // srcX is always 0 here.
        drawTexture(image, 0, srcY, width, height, x, y, scaleX, scaleY, 0);
    }

    /** Draws frame N of an image cut into w x h frames, row by row from the top left. */
    public final void drawFrame(Bitmap image, int frame, int width, int height, int x, int y) {
        drawFrame(image, frame, width, height, x, y, 0);
    }

    /** Same as drawFrame, turned by the ROTATE_ bits of flags. */
    public final void drawFrame(Bitmap image, int frame, int width, int height, int x, int y, int flags) {
        if (image == null || width <= 0 || height <= 0 || frame < 0) {
            return;
        }
        // Columns are counted from the image's width, at least 1: a 128-wide image of 32x32 frames
        // has 4 columns, so frame 5 is cut from (32, 32).
        int columns = Math.max(1, image.getWidth() / width);
        drawTexture(image, frame % columns * width, frame / columns * height, width, height, x, y, 1.0F, 1.0F, flags);
    }

    /** Fills the rectangle x, y, w, h. */
    public final void fillRect(int x, int y, int width, int height, int color) {
        // Width and height turn into the far corner, so a zero or negative size draws nothing.
        fillRegion(x, y, x + width, y + height, color);
    }

    /** Fills the rectangle between the corners x1, y1 and x2, y2. */
    public final void fillRegion(int x1, int y1, int x2, int y2, int color) {
        // An empty or inverted rectangle draws nothing.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        float left = x1 + originX;
        float top = y1 + originY;
        float right = x2 + originX;
        float bottom = y2 + originY;
        setQuad(left, top, right, bottom);
        drawUntextured(GL10.GL_TRIANGLE_STRIP, 4, color);
    }

    /** Puts a rectangle's corners into vertices in triangle-strip order. */
    private void setQuad(float left, float top, float right, float bottom) {
        // The order is top left, bottom left, top right, bottom right: as a triangle strip the two
        // triangles cover the rectangle, and drawTexture's corner tables follow the same order.
        float[] quad = vertices;
        quad[0] = left;
        quad[1] = top;
        quad[2] = left;
        quad[3] = bottom;
        quad[4] = right;
        quad[5] = top;
        quad[6] = right;
        quad[7] = bottom;
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        // Only the first two points are rewritten; GL_LINES with two vertices reads no more.
        float[] line = vertices;
        line[0] = x1 + originX;
        line[1] = y1 + originY;
        line[2] = x2 + originX;
        line[3] = y2 + originY;
        drawUntextured(GL10.GL_LINES, 2, color);
    }

    /** Draws the text at x, y (top left) in the colour with a one-pixel outline (none when both colours are equal). */
    public final void drawString(String text, int x, int y, int color, int outlineColor) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // The text image has a one-pixel border for the outline, so it is drawn one pixel up and
        // left to put the text itself at x, y.
        drawBitmap(textImage(text, color, outlineColor), x - 1, y - 1);
    }

    /** Draws one character at x, y (top left); padding is the caller's spacing and is not drawn. */
    public final void drawChar(char ch, int x, int y, int color, int outlineColor, int padding) {
        // Goes through the same text cache, one image per character and colour pair.
        drawString(String.valueOf(ch), x, y, color, outlineColor);
    }

    /**
     * Draws lines firstLine.. of the text wrapped at wrapWidth, lineHeight apart, from x, y, with
     * a black outline; a lineCount of 0 draws to the end. Lines outside the screen are skipped.
     */
    public final void drawTextBlock(String text, int lineHeight, int wrapWidth, int firstLine, int lineCount, int x, int y, int color) {
        List<String> lines = wrapLines(text, wrapWidth);
        int last = lineCount > 0 ? Math.min(lines.size(), firstLine + lineCount) : lines.size();
        for (int line = Math.max(0, firstLine); line < last; line++) {
            int lineY = y + (line - firstLine) * lineHeight;
            // Visibility is judged against the logical height without originY, and a line partly
            // on screen is still drawn.
            if (lineY + lineHeight > 0 && lineY < height) {
                // Outline colour 0 is black; a text colour of 0 equals it, so black text is drawn
                // without an outline.
                drawString(lines.get(line), x, lineY, color, 0);
            }
        }
    }

    /** The text drawn into an image one pixel larger on each side for the outline, kept for later frames. */
    private Bitmap textImage(String text, int color, int outlineColor) {
        // The key holds both colours and the text, so the same string in another colour is a
        // separate image.
        String key = color + "/" + outlineColor + "/" + text;
        Bitmap image = textImages.get(key);
        if (image != null) {
            return image;
        }
        // When full, every cached image is dropped at once, their textures released through
        // resources when it is set; strings still in use are rendered again on their next draw.
        if (textImages.size() >= TEXT_CACHE_SIZE) {
            for (Bitmap old : textImages.values()) {
                if (resources != null) {
                    resources.release(old);
                }
            }
            textImages.clear();
        }
        Paint paint = textPaint;
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Two extra pixels in each direction give the one-pixel border round the outline.
        int imageWidth = Math.max(1, textWidth(text) + 2);
        int imageHeight = Math.max(1, metrics.descent - metrics.ascent + 2);
        android.graphics.Bitmap pixels = android.graphics.Bitmap.createBitmap(imageWidth, imageHeight,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas textCanvas = new android.graphics.Canvas(pixels);
        // ascent is negative, so an ascent of -19 puts the baseline at 20, below the one-pixel top
        // border.
        int baseline = 1 - metrics.ascent;
        int savedColor = paint.getColor();
        if (outlineColor != color) {
            // Colours are forced opaque here; the draw's alpha comes later from GL.
            paint.setColor(0xFF000000 | outlineColor);
            // Nine passes at offsets -1..1, the centre included, make the one-pixel outline; the
            // text proper is drawn over them.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    textCanvas.drawText(text, 1 + dx, baseline + dy, paint);
                }
            }
        }
        paint.setColor(0xFF000000 | color);
        textCanvas.drawText(text, 1, baseline, paint);
        // textPaint is shared with the measuring calls, so its colour is put back.
        paint.setColor(savedColor);
        image = new Bitmap(pixels);
        textImages.put(key, image);
        return image;
    }

    private void drawTexture(Bitmap image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, float scaleX, float scaleY, int flags) {
        GL10 gl = this.gl;
        // Nothing is drawn until gl, the buffers and resources are all set, as before the surface
        // exists.
        if (gl == null || image == null || vertexBuffer == null || texCoordBuffer == null || resources == null) {
            return;
        }
        int texture = resources.bind(image);
        // Without a texture (no real GL behind gl) there is nothing to draw.
        if (texture == 0 || srcWidth <= 0 || srcHeight <= 0) {
            return;
        }
        // Texture corners in quad order (top left, bottom left, top right, bottom right); a turn
        // gives each screen corner another image corner.
        int[] corners = {0, 1, 2, 3};
        boolean sideways = false;
        // A quarter turn clockwise shows the image's bottom left (corner 1) at the screen's top
        // left; only the first ROTATE_ bit found applies, 90 before 180 before 270.
        if ((flags & ROTATE_90) != 0) {
            corners = new int[] {1, 3, 0, 2};
            sideways = true;
        } else if ((flags & ROTATE_180) != 0) {
            corners = new int[] {3, 2, 1, 0};
        } else if ((flags & ROTATE_270) != 0) {
            corners = new int[] {2, 0, 3, 1};
            sideways = true;
        }
        float left = x + originX;
        float top = y + originY;
        // Sideways turns swap the drawn size: a 20x8 region turned by ROTATE_90 covers 8x20.
        float right = left + (sideways ? srcHeight : srcWidth);
        float bottom = top + (sideways ? srcWidth : srcHeight);
        // The per-call scale is about the rectangle's own centre: a scale of 2 on a quad spanning
        // x 100..120 spans 90..130.
        if (scaleX != 1.0F || scaleY != 1.0F) {
            float centreX = (left + right) / 2;
            float centreY = (top + bottom) / 2;
            left = centreX + (left - centreX) * scaleX;
            right = centreX + (right - centreX) * scaleX;
            top = centreY + (top - centreY) * scaleY;
            bottom = centreY + (bottom - centreY) * scaleY;
        }
        // The setScale transform comes second and is about its pivot, compared with positions
        // already shifted by originX and originY.
        if ((transformFlags & 1) != 0) {
            left = pivotX + (left - pivotX) * transformScaleX;
            right = pivotX + (right - pivotX) * transformScaleX;
            top = pivotY + (top - pivotY) * transformScaleY;
            bottom = pivotY + (bottom - pivotY) * transformScaleY;
        }
        setQuad(left, top, right, bottom);
        // The texture is the image padded to powers of two, so coordinates divide by its size.
        float textureWidth = image.textureWidth;
        float textureHeight = image.textureHeight;
        // Example: a 100x60 image padded to 128x64 drawn whole gives u1 = 100 / 128 = 0.78125 and
        // v1 = 60 / 64 = 0.9375.
        float u0 = srcX / textureWidth;
        float v0 = srcY / textureHeight;
        float u1 = (srcX + srcWidth) / textureWidth;
        float v1 = (srcY + srcHeight) / textureHeight;
        float[] cornerU = {u0, u0, u1, u1};
        float[] cornerV = {v0, v1, v0, v1};
        float[] uv = texCoords;
        // Each screen corner takes the texture coordinates of the image corner its table names.
        for (int corner = 0; corner < 4; corner++) {
            uv[corner * 2] = cornerU[corners[corner]];
            uv[corner * 2 + 1] = cornerV[corners[corner]];
        }
        // clear resets position and limit before the eight values are written; position(0) lets GL
        // read from the start.
        vertexBuffer.clear();
        vertexBuffer.put(vertices, 0, 8).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(uv, 0, 8).position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Draws the first vertexCount points of vertices in a plain colour at the current alpha. */
    private void drawUntextured(int mode, int vertexCount, int color) {
        GL10 gl = this.gl;
        if (gl == null || vertexBuffer == null) {
            return;
        }
        vertexBuffer.clear();
        vertexBuffer.put(vertices, 0, vertexCount * 2).position(0);
        // The current alpha from setAlpha, read from the top byte; the unsigned shift makes 0xFF
        // give 255 rather than -1.
        float alphaValue = (alpha >>> 24) / 255.0F;
        // Texturing and the texture-coordinate array are turned off for the plain colour and on
        // again afterwards; textured draws rely on both being on.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, alphaValue);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(mode, 0, vertexCount);
        // The tint goes back to white at the same alpha, so the next textured draw is not coloured
        // by this fill.
        gl.glColor4f(1.0F, 1.0F, 1.0F, alphaValue);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
