/*
 * Loads pictures lazily into static slot arrays and draws them on the shared canvas. getImage and
 * getFrameSet fill a slot on first request, caching a placeholder or a marker for files that
 * cannot be read so later frames do not search the assets again; releaseSprite and clearAll empty
 * slots so the next request reads the file again. drawPart walks a frame's parts, cutting clips
 * from the frame set's sheet or fetching whole images, and hands each to Canvas2D.drawRegion with
 * its place turned about the anchor. The loaders are synchronized, so slots are only filled or
 * emptied under the class lock, and every draw returns early while canvas is null.
 */
package app.render;

import android.graphics.BitmapFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import engine.Bitmap;
import engine.Canvas2D;
import engine.InputState;
import util.ByteUtil;

/**
 * The image and frame-set bank: every picture is loaded from the assets on first use and kept
 * until it is released.
 *
 * Asset files:
 * - Image id N is assets/img/N.png (any format BitmapFactory reads). A missing or unreadable file
 *   gives a 1x1 transparent placeholder, kept like a loaded image, so callers can always ask for
 *   its width and height; its id goes into missingImages.
 * - Frame set id N is assets/frames/N.txt, plain text, one record per line, numbers in decimal,
 *   anything after '#' ignored:
 *     image S                  the sheet image id that the clips are cut from
 *     clip C X Y W H           clip id C (1..127) is the rectangle X, Y, W, H of the sheet
 *     frame F P X Y [P X Y]... frame F (from 0) is drawn as parts P placed at X, Y from the
 *                              anchor; P below 128 is a clip id, P from 128 is image P - 128 + 384
 *   Frames not listed are empty. A missing frame set is not drawn, getFrameSet gives null and its
 *   id goes into missingFrameSets. A drawn frame is turned about its anchor by the ROTATE_ bits
 *   of Canvas2D.
 */
public final class SpriteBank {
    /** Set by startApp; the draw methods draw on this canvas. */
    public static Canvas2D canvas;
    public static InputState input;
    public static ByteUtil byteUtil;

    /** Image slots by id. startApp empties all 2048 before loading anything. */
    public static Bitmap[] images = new Bitmap[2048];
    /** Encoded bytes per image id. Nothing keeps them after decoding; startApp clears them. */
    public static byte[][] imageData = new byte[2048][];
    /** Emptied by startApp; no loader fills these. */
    public static Object[] sheets = new Object[6];
    public static byte[][] rawData = new byte[10][];
    /** Per-channel luminance weights (blue 11%, green 59%, red 30%) built by startApp. */
    public static int[][] lumaTable;

    /** Frame-set slots by id; callers release slots 0..127. */
    private static final FrameSet[] frameSets = new FrameSet[128];
    /** Kept in a slot whose file is missing, so the assets are not searched again every frame. */
    private static final FrameSet MISSING_FRAME_SET = new FrameSet();
    private static Bitmap placeholder;
    /** Ids of images and frame sets that were asked for but have no readable file. */
    public static final Set<Integer> missingImages = new TreeSet<>();
    public static final Set<Integer> missingFrameSets = new TreeSet<>();

    /** Reset by the dialog before each side sprite; the draw methods take their own arguments. */
    public int frame;
    public int paletteIndex;
    public int visibility;

    /** Returns image id N, loading it on first use. Never null: a missing file gives a placeholder. */
    public static synchronized Bitmap getImage(int id) {
        // Ids outside 0..2047 are recorded as missing but never cached, so each call records them
        // again and gets the shared placeholder.
        if (id < 0 || id >= images.length) {
            missingImages.add(id);
            return placeholder();
        }
        Bitmap image = images[id];
        // A null slot means not yet loaded; a failed load stores the placeholder in the slot, so
        // the file is read at most once until the slot is emptied.
        if (image == null) {
            android.graphics.Bitmap decoded = null;
            byte[] data = InputState.readResource("img/" + id + ".png");
            if (data != null) {
                decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // decodeByteArray gives null for bytes it cannot decode, which is handled exactly like
            // an absent file.
            if (decoded == null) {
                missingImages.add(id);
            }
            // Every missing id shares the one placeholder instance.
            image = decoded != null ? new Bitmap(decoded) : placeholder();
            images[id] = image;
        }
        return image;
    }

    /**
     * Same as getImage. Only palette 0 (the image as stored) exists in the asset format, so the
     * palette argument does not change the result.
     */
    public static Bitmap loadImage(int id, int palette) {
        return getImage(id);
    }

    /** Returns frame set id N, loading it on first use, or null when its file is missing. */
    public static synchronized FrameSet getFrameSet(int id, int palette) {
        // Out-of-range ids are reported and answered with null on every call, without touching any
        // slot.
        if (id < 0 || id >= frameSets.length) {
            missingFrameSets.add(id);
            return null;
        }
        FrameSet set = frameSets[id];
        if (set == null) {
            byte[] data = InputState.readResource("frames/" + id + ".txt");
            // The bytes are read as UTF-8; a parse failure counts the same as an absent file.
            set = data != null ? parseFrameSet(new String(data, StandardCharsets.UTF_8)) : null;
            if (set == null) {
                missingFrameSets.add(id);
                // The marker, not null, goes into the slot so later calls skip the asset lookup;
                // the caller still receives null below.
                set = MISSING_FRAME_SET;
            }
            frameSets[id] = set;
        }
        return set == MISSING_FRAME_SET ? null : set;
    }

    /** Drops frame set id N and the sheet it was cut from; both load again when next drawn. */
    public static synchronized void releaseSprite(int id) {
        if (id < 0 || id >= frameSets.length) {
            return;
        }
        FrameSet set = frameSets[id];
        // Emptying a slot that held the marker makes the next getFrameSet look for the file again.
        frameSets[id] = null;
        // Only the sheet is dropped; whole images used as parts (ids from 384) stay loaded.
        if (set != null && set != MISSING_FRAME_SET && set.imageId >= 0 && set.imageId < images.length) {
            images[set.imageId] = null;
            imageData[set.imageId] = null;
        }
    }

    /** Drops every image and frame set. */
    public static synchronized void clearAll() {
        // The placeholder and the two missing-id sets are kept; emptied slots are read from the
        // assets again on next use.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            imageData[i] = null;
        }
        for (int i = 0; i < frameSets.length; i++) {
            frameSets[i] = null;
        }
    }

    /**
     * Draws frame F of frame set N with its anchor at x, y. The seat figures pass their turn as
     * ROTATE_ bits in color (a positive value); its other bits are not applied.
     */
    public static void drawFrame(int frameSetId, int frame, int x, int y, int color) {
        // Example: a color of Canvas2D.ROTATE_90 (0x200000) is passed on as the transform, while 0
        // or a negative color draws the frame unturned.
        drawPart(frameSetId, frame, x, y, color > 0 ? color : 0, color);
    }

    /** Draws frame F of frame set N part by part, turned about the anchor by the ROTATE_ bits of transform; color is not applied. */
    public static void drawPart(int frameSetId, int frame, int x, int y, int transform, int color) {
        FrameSet set = getFrameSet(frameSetId, 0);
        // A missing set, an unset canvas or a frame number outside the listed range draws nothing.
        if (set == null || canvas == null || frame < 0 || frame >= set.partIds.length) {
            return;
        }
        short[] parts = set.partIds[frame];
        short[] partX = set.partX[frame];
        short[] partY = set.partY[frame];
        // The sheet is fetched at most once per call, and only when a clip part needs it.
        Bitmap sheet = null;
        for (int part = 0; part < parts.length; part++) {
            // Parts are stored as signed shorts, so the mask reads them back as 0..65535; part 0
            // marks an empty place and is skipped.
            int partId = parts[part] & 0xFFFF;
            if (partId == 0) {
                continue;
            }
            Bitmap image;
            int srcX = 0;
            int srcY = 0;
            int width;
            int height;
            // Example: part 130 draws image 130 - 128 + 384 = 386 whole.
            if (partId >= 128) {
                image = getImage(partId - 128 + 384);
                width = image.getWidth();
                height = image.getHeight();
            } else {
                int clipOffset = partId << 2;
                // A clip id beyond the highest one the file listed is skipped: with clips up to 5,
                // clipData holds 24 values, so clip 6 (offset 24, last index 27) fails this test.
                if (clipOffset + 3 >= set.clipData.length) {
                    continue;
                }
                if (sheet == null) {
                    sheet = getImage(set.imageId);
                }
                image = sheet;
                srcX = set.clipData[clipOffset];
                srcY = set.clipData[clipOffset + 1];
                width = set.clipData[clipOffset + 2];
                height = set.clipData[clipOffset + 3];
            }
            // A turned frame turns each part's place about the anchor as well as the part.
            int left = partX[part];
            int top = partY[part];
            // Only the first ROTATE_ bit found is used (90, then 180, then 270), the same order
            // Canvas2D.drawTexture tests them. Example: a 20x8 clip at (10, 5) turned a quarter
            // covers x -13..-5 and y 10..30, so left is -5 - 8 = -13, top is 10 and the drawn size
            // becomes 8x20.
            if ((transform & Canvas2D.ROTATE_90) != 0) {
                left = -partY[part] - height;
                top = partX[part];
            } else if ((transform & Canvas2D.ROTATE_180) != 0) {
                // A half turn maps (x, y) to (-x, -y): the same clip's top left goes to (-30,
                // -13).
                left = -partX[part] - width;
                top = -partY[part] - height;
            } else if ((transform & Canvas2D.ROTATE_270) != 0) {
                // A three-quarter turn maps (x, y) to (y, -x): the same clip lands at left 5, top
                // -10 - 20 = -30.
                left = partY[part];
                top = -partX[part] - width;
            }
            // The canvas turns the image itself by the same flags and shifts the place by
            // originX/originY.
            canvas.drawRegion(image, srcX, srcY, width, height, x + left, y + top, transform);
        }
    }

    /** Draws the source rectangle srcX, srcY, w, h of image N at x, y; color is not applied. */
    public static void drawRegion(int imageId, int srcX, int srcY, int width, int height, int x, int y, int color) {
        if (canvas == null) {
            return;
        }
        // Unlike drawPart this draws unturned, and a missing id draws from the 1x1 placeholder.
        canvas.drawRegion(getImage(imageId), srcX, srcY, width, height, x, y);
    }

    /** Draws frame F of image N cut into w x h frames (as Canvas2D.drawFrame counts them); color is not applied. */
    public static void drawTile(int imageId, int frame, int width, int height, int x, int y, int transform, int color) {
        if (canvas == null) {
            return;
        }
        // The bank only supplies the image; counting columns and turning happen in
        // Canvas2D.drawFrame.
        canvas.drawFrame(getImage(imageId), frame, width, height, x, y, transform);
    }

    /**
     * Made on first need and never cleared in this class, so every missing image returns the same
     * object.
     */
    private static synchronized Bitmap placeholder() {
        if (placeholder == null) {
            placeholder = new Bitmap(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        }
        return placeholder;
    }

    /** Parses the frame-set text described at the top of this class; null when it is malformed. */
    private static FrameSet parseFrameSet(String text) {
        FrameSet set = new FrameSet();
        // Room for every clip id 0..127 at four values each (x, y, w, h); trimmed after parsing.
        short[] clipData = new short[128 * 4];
        // Starting at 1 makes the trimmed table always keep at least clip 0's four values.
        int clipCount = 1;
        short[][] partIds = new short[0][];
        short[][] partX = new short[0][];
        short[][] partY = new short[0][];
        try {
            // Lines ending in \r are handled by the trim below.
            for (String line : text.split("\n")) {
                int comment = line.indexOf('#');
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }
                String[] words = line.trim().split("\\s+");
                // A blank or comment-only line splits into a single empty word and is skipped.
                if (words[0].isEmpty()) {
                    continue;
                }
                if (words[0].equals("image")) {
                    // A later image line replaces an earlier one.
                    set.imageId = Integer.parseInt(words[1]);
                } else if (words[0].equals("clip")) {
                    // Ids outside 0..127 index past clipData and throw, rejecting the whole file;
                    // a clip listed twice keeps its last values.
                    int clip = Integer.parseInt(words[1]);
                    for (int i = 0; i < 4; i++) {
                        clipData[clip * 4 + i] = Short.parseShort(words[2 + i]);
                    }
                    // Example: clips 1 and 5 give clipCount 6, so 24 values are kept.
                    clipCount = Math.max(clipCount, clip + 1);
                } else if (words[0].equals("frame")) {
                    int frame = Integer.parseInt(words[1]);
                    // The frame arrays grow to the highest frame number seen; numbers skipped stay
                    // null until the fill below. A negative number throws and rejects the file.
                    if (frame >= partIds.length) {
                        partIds = Arrays.copyOf(partIds, frame + 1);
                        partX = Arrays.copyOf(partX, frame + 1);
                        partY = Arrays.copyOf(partY, frame + 1);
                    }
                    // Each part takes three words after the frame number; a trailing group of
                    // fewer than three is ignored, so "frame 2 5 0 0 7" gives one part.
                    int count = (words.length - 2) / 3;
                    // A frame listed again replaces its earlier parts.
                    partIds[frame] = new short[count];
                    partX[frame] = new short[count];
                    partY[frame] = new short[count];
                    for (int i = 0; i < count; i++) {
                        partIds[frame][i] = Short.parseShort(words[2 + i * 3]);
                        partX[frame][i] = Short.parseShort(words[3 + i * 3]);
                        partY[frame][i] = Short.parseShort(words[4 + i * 3]);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A malformed line (bad number, missing field, clip id out of range) drops the whole set.
            return null;
        }
        // Frames never listed become empty arrays, so drawPart can index every frame below the
        // count without null checks.
        for (int frame = 0; frame < partIds.length; frame++) {
            if (partIds[frame] == null) {
                partIds[frame] = new short[0];
                partX[frame] = new short[0];
                partY[frame] = new short[0];
            }
        }
        set.clipData = Arrays.copyOf(clipData, clipCount * 4);
        set.partIds = partIds;
        set.partX = partX;
        set.partY = partY;
        // widths and heights are sized per frame and left at zero.
        set.widths = new short[partIds.length];
        set.heights = new short[partIds.length];
        return set;
    }
}
