/*
 * Loads message strings from bundled asset files and draws tiled text windows, with shared text
 * and outline palettes. loadMessage() opens the asset twice: once to read the offset table and
 * once to skip to one message and read its bytes. drawWindow() tiles a window from a sprite bank
 * image. reset() clears instance flag bits and releases sprite bank entries. The static graphics
 * and imageCache fields and GameRenderer.gameActivity must be set before these are used.
 */
package app.render;

import android.content.res.AssetManager;

import util.ByteUtil;
import ui.Cursor;
import engine.Bitmap;
import engine.Canvas2D;
import engine.Clock;
import engine.InputState;

import java.io.InputStream;

public final class MessageBundle {
  public static ByteUtil settings;
  public static SpriteBank imageCache;
  public static InputState inputState;
  public static Canvas2D graphics;
  public static Cursor uiHelper;
  public static StringBuffer textBuffer = new StringBuffer();
  /**
   * Both palettes have 17 entries and are read at the same index, so a text color at index i goes
   * with the outline color at index i.
   */
  public static int[] textPalette = new int[] {
    15786496, 0, 15728640, 15790320, 15790320, 0, 16777215, 0,
    0, 0, 0, MessageBundle.packColor(255, 216, 0), MessageBundle.packColor(255, 245, 0), MessageBundle.packColor(156, 226, 255),
    MessageBundle.packColor(177, 255, 86), MessageBundle.packColor(180, 240, 120), 0
  };
  public static int[] outlinePalette = new int[] {
    13401088, 0, 0, 820480, 1776, 13369344, 8355711, 0,
    0, 0, 0, MessageBundle.packColor(210, 0, 0), MessageBundle.packColor(143, 47, 47), MessageBundle.packColor(0, 94, 174),
    MessageBundle.packColor(31, 100, 0), MessageBundle.packColor(210, 0, 0), 0
  };
  public int flags;
  public long state;
  public long initialState;
  public int revealPosition;
  public String label;
  public short marginX;
  public short marginY;
  public short windowWidth;
  public short windowHeight;
  public int windowColumns;
  public int windowRows;
  public int windowY;
  public int revealCountdown;
  public int pageStart;
  public int penOutlineColor;
  public int penColor;
  public int padding;
  public int spacing;
  public int targetColumns;
  public int windowX;
  public int revealDelay;
  public int[] sideMarks = new int[2];
  public int[] sideShown = new int[2];
  public int[] sideX = new int[2];
  public Sprite[] sprites = new Sprite[2];

  public MessageBundle() {
  }

  // Each file holds 128 messages: a count, a table of offsets, then the text bytes.
  public static String loadMessage(int messageId) {
    byte[] header = new byte[2];
    int language = ByteUtil.language;
    try {
      String suffix;
      if (language == 0) {
        suffix = "1";
      } else {
        suffix = "";
      }
      AssetManager assets = GameRenderer.gameActivity.getAssets();
      // For example, messageId 300 gives file 300 >> 7 = 2, plus 1, so file 3 and entry 300 & 0x7f
      // = 44. With language 0 that file is "msg13.bin", otherwise "msg3.bin".
      int fileIndex = (messageId >> 7) + 1;
      InputStream stream = assets.open("msg" + suffix + fileIndex + ".bin");
      int headerRead = 0;
      // Keeps reading until both header bytes have arrived or the stream ends. An exception also
      // ends the loop.
      while (true) {
        try {
          int read = stream.read(header, headerRead, 2 - headerRead);
          headerRead += read;
          if (read != -1 && headerRead < 2) {
            continue;
          }
        } catch (Exception e) {
        }
        break;
      }

      short count = InputState.readShort(0, header);
      short[] offsets = new short[count];
      int tableSize = count * 2;
      byte[] table = new byte[tableSize];
      int tableRead = 0;
      while (true) {
        try {
          int read = stream.read(table, tableRead, tableSize - tableRead);
          tableRead += read;
          if (read != -1 && tableRead < tableSize) {
            continue;
          }
        } catch (Exception e) {
        }
        break;
      }

      for (int entry = 0; entry < count; entry++) {
        offsets[entry] = InputState.readShort(entry * 2, table);
      }
      stream.close();

      // The first stream is already closed, so the file is reopened and the message is reached by
      // skipping bytes.
      InputStream messageStream = GameRenderer.gameActivity.getAssets().open("msg" + suffix + fileIndex + ".bin");
      int index = messageId & 0x7f;
      // Skips the 2-byte count, then the offset table, then the message's offset. With 129 entries
      // and offset 500 that is 258 + 2 + 500 = 760 bytes.
      long toSkip = (short) (tableSize + 2) + offsets[index];
      try {
        do {
          // skip() may move fewer bytes than asked, so the rest is retried.
          long skipped = messageStream.skip(toSkip);
          if (skipped >= toSkip) {
            break;
          }
          toSkip -= skipped;
        } while (toSkip > 0L);
      } catch (Exception e) {
      }

      // The length comes from the next entry's offset, so the table needs an entry at index + 1.
      // If it is missing, the exception lands in the outer catch and the method returns null.
      int length = offsets[index + 1] - offsets[index];
      byte[] data = new byte[length];
      int dataRead = 0;
      while (true) {
        try {
          int read = messageStream.read(data, dataRead, length - dataRead);
          dataRead += read;
          if (read != -1 && dataRead < length) {
            continue;
          }
        } catch (Exception e) {
        }
        break;
      }
      messageStream.close();
      return InputState.bytesToString(data);
    } catch (Exception e) {
    }
    // Reached after any exception, such as a missing asset.
    return null;
  }

  public static void drawFramed(int frameX, int frameY, int frameColumns, int frameRows, int frameFlags) {
    // Both branches draw with sprite bank image 18 whatever bit 2 of frameFlags is.
    if ((frameFlags & 2) != 0) {
      drawWindow(frameX, frameY, frameColumns, frameRows, frameFlags, 18);
      return;
    } else {
      drawWindow(frameX, frameY, frameColumns, frameRows, frameFlags, 18);
      return;
    }
  }

  public static void drawWindow(int originX, int originY, int columns, int rows, int flags, int bitmapId) {
    // Flag 8 draws nothing. A missing bitmap also draws nothing.
    if ((flags & 8) != 0) {
      return;
    }
    imageCache.getClass();
    Bitmap bitmap = SpriteBank.getImage(bitmapId);
    if (bitmap == null) {
      return;
    }
    int last = columns - 1;
    int lastRow = rows - 1;
    // Columns are 21 pixels wide and rows 18 pixels high.
    int rightEdge = originX + last * 21;
    int bottomEdge = originY + lastRow * 18;
    int x = originX + 21;
    int y = originY + 18;
    // Top and bottom edges use source x 36 and 180. The inner cells use source x 109.
    for (int col = 1; col < last; col++) {
      graphics.drawRegion(bitmap, 36, 0, 21, 18, x, originY, 0);
      graphics.drawRegion(bitmap, 180, 0, 21, 18, x, bottomEdge, 0);
      x += 21;
    }
    for (int row = 1; row < lastRow; row++) {
      int innerX = originX + 21;
      for (int col = 1; col < last; col++) {
        graphics.drawRegion(bitmap, 109, 0, 21, 18, innerX, y, 0);
        innerX += 21;
      }
      y += 18;
    }
    // Corners and side pieces are drawn after the edges and the interior, so they cover any
    // overlap.
    graphics.drawFrame(bitmap, 0, 36, 18, originX, originY, 0);
    graphics.drawFrame(bitmap, 2, 24, 18, rightEdge, originY, 0);
    graphics.drawFrame(bitmap, 4, 36, 18, originX, bottomEdge, 0);
    graphics.drawFrame(bitmap, 8, 24, 18, rightEdge, bottomEdge, 0);
    y = originY + 18;
    for (int row = 1; row < lastRow; row++) {
      graphics.drawFrame(bitmap, 2, 36, 18, originX, y, 0);
      graphics.drawFrame(bitmap, 5, 24, 18, rightEdge, y, 0);
      y += 18;
    }
    if ((flags & 1) != 0) {
      imageCache.getClass();
      bitmap = SpriteBank.getImage(46);
      // Flag 1 adds a 17x17 marker from image 46 at the bottom-right corner. It bobs one pixel:
      // ticks 0 and 1 give offset 0, ticks 2 and 3 give offset 1.
      graphics.drawRegion(bitmap, 17, 0, 17, 17, rightEdge - 17, bottomEdge + ((Clock.ticks & 3) >> 1));
    }
  }

  public final void reset() {
    // Bit 0x1000000 is set here and is not in the mask cleared below, so it stays set.
    flags |= 0x1000000;
    label = null;
    initialState = state;
    if ((flags & 0x4000) != 0) {
      for (int i = 0; i < 2; i++) {
        sprites[i] = null;
      }
    }
    // The mask's complement is 0x1A020008, so bits 3, 17, 25, 27 and 28 are cleared. Bit 0x4000 is
    // left as it was.
    flags &= 0xe5fdfff7;
    // Releases sprite bank entries 60 to 66 inclusive, which is seven entries.
    for (int i = 60; i <= 66; i++) {
      imageCache.getClass();
      SpriteBank.releaseSprite(i);
    }

    System.gc();
  }

  public static int packColor(int r, int g, int b) {
    // Packs the channels as 0xRRGGBB. For example, (255, 216, 0) gives 16711680 + 55296 =
    // 16766976.
    return r << 16 | g << 8 | b;
  }

  /** Palette entry (of textPalette and outlinePalette) the intro text starts with. */
  public int colorIndex;
  /** Glyph font of the intro text window. */
  public static font.GlyphFont font;
}
