/*
 * Shows a one-line message in a box built from 18-pixel tiles. show() stores the text, colors and
 * style bits and sizes the box from the width of the first line. draw() paints the border tiles,
 * an optional icon, the fill and the text. With style bit 4 it also counts timeoutTicks down on
 * each call and calls clear() once the count is spent. graphics must be set before show(), and
 * resources must be set before draw().
 */
package app.render;

import engine.Bitmap;
import engine.Canvas2D;

public final class MessageBox {
  public SpriteBank resources;
  public String[] lines;
  public Canvas2D graphics;
  public byte backgroundImageId = 0;
  public int backgroundColor = 0;
  public int style = 0;
  public int offsetX = 0;
  public int offsetY = 0;
  public int originX = 0;
  public int originY = 0;
  public int letterColor = 0;
  public int letterOutlineColor = 0;
  public int columns = 0;
  public int rows = 0;
  public int contentWidth = 0;
  public int contentHeight = 0;
  public int lineCount = 0;
  public int timeoutTicks = 0;
  public String[] labels = new String[4];

  public final void show(String[] lines, int originX, int originY, int letterColor, int letterOutlineColor, int style, int offsetX, int offsetY, int timeoutTicks) {
    // An empty array throws here. A null first line leaves every field as it was, so an earlier
    // message stays visible.
    if (lines[0] == null) {
      return;
    }
    // Only lines[0] is ever drawn, because lineCount is fixed at 1 even when more lines are
    // passed.
    this.lineCount = 1;
    this.lines = lines;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.originX = originX;
    this.originY = originY;
    this.letterColor = letterColor;
    this.letterOutlineColor = letterOutlineColor;
    this.style = style;
    // Without bit 4 the old timeoutTicks value is kept, but draw() ignores it.
    if ((style & 4) != 0) {
      this.timeoutTicks = timeoutTicks;
    }
    // One tile per 18 pixels of text plus two border tiles. For example, text 100 pixels wide
    // gives 100/18 = 5, plus 2, so 7 columns and contentWidth 126.
    int width = graphics.textWidth(lines[0]) / 18 + 2;
    this.columns = width;
    this.rows = 2;
    width = width * 18;
    this.contentWidth = width;
    this.contentHeight = 36;
    if ((style & 1) != 0) {
      // Subtraction binds tighter than the shift, so this is (screen - box) / 2. A 480-wide screen
      // and a 126-wide box give 177.
      this.originX = Canvas2D.width - width >> 1;
      this.originY = Canvas2D.height - 36 >> 1;
    }
  }

  public final void clear() {
    if (this.lines == null) {
      return;
    }
    for (int i = 0; i < this.lines.length; i++) {
      this.lines[i] = null;
    }
    this.lines = null;
    this.lineCount = 0;
    this.labels[0] = null;
    this.labels[1] = null;
    this.labels[2] = null;
    this.labels[3] = null;
  }

  public final void draw() {
    if (this.lineCount <= 0 || this.lines == null) {
      return;
    }
    int originX = this.originX;
    int originY = this.originY;
    int columns = this.columns;
    int rows = this.rows;
    // Image 27 with bit 8, otherwise 18. Bit 0x80 overrides both with backgroundImageId. The
    // frames form a 3x3 grid: 0, 2, 6 and 8 are corners, 1 and 7 are the top and bottom edges, 3
    // and 5 are the sides.
    Bitmap bg = (style & 8) != 0 ? resources.getImage(27) : resources.getImage(18);
    if ((style & 0x80) != 0) {
      bg = resources.getImage(backgroundImageId);
    }
    Bitmap icon = resources.getImage(74);
    int lastColumn = columns - 1;
    int lastRow = rows - 1;
    int right = originX + lastColumn * 18;
    int bottom = originY + lastRow * 18;
    graphics.drawFrame(bg, 0, 18, 18, originX, originY);
    graphics.drawFrame(bg, 2, 18, 18, right, originY);
    graphics.drawFrame(bg, 6, 18, 18, originX, bottom);
    graphics.drawFrame(bg, 8, 18, 18, right, bottom);
    int px = originX + 18;
    int curX = px;
    // When this loop ends, curX equals right. With 7 columns it steps through columns 1 to 5 and
    // finishes at originX + 108.
    for (int column = 1; column < lastColumn; column++) {
      graphics.drawFrame(bg, 1, 18, 18, curX, originY);
      graphics.drawFrame(bg, 7, 18, 18, curX, bottom);
      curX += 18;
    }
    if ((style & 0x40) != 0) {
      graphics.drawBitmap(icon, px + offsetX, bottom + offsetY + 8);
    } else if ((style & 0x10) != 0) {
      int innerColumns = columns < 2 ? columns : columns - 2;
      graphics.drawBitmap(icon, originX + (innerColumns / 2) * 18 + offsetX, bottom + offsetY + 8);
    } else if ((style & 0x20) != 0) {
      // curX - 36 puts the icon two tiles left of the right corner.
      graphics.drawBitmap(icon, curX - 36 + offsetX, bottom + offsetY + 8);
    }
    int py = originY + 18;
    int curY = py;
    // show() always sets rows to 2, so this loop draws nothing for boxes it sized.
    for (int row = 1; row < lastRow; row++) {
      graphics.drawFrame(bg, 3, 18, 18, originX, curY);
      graphics.drawFrame(bg, 5, 18, 18, right, curY);
      curY += 18;
    }

    if ((style & 0x80) != 0) {
      graphics.fillRegion(px, py, right, bottom, backgroundColor);
    } else {
      graphics.fillRegion(px, py, right, bottom, Canvas2D.rgb(255, 255, 255));
    }

    // Bit 2 centers each line in contentWidth and drops it (36 - 20) >> 1 = 8 pixels. Otherwise
    // the text is indented 10 pixels from the top-left corner.
    if ((style & 2) != 0) {
      for (int line = 0; line < this.lineCount; line++) {
        graphics.drawString(lines[line], originX + (this.contentWidth - this.graphics.textWidth(lines[line]) >> 1), originY + (contentHeight - 20 >> 1), this.letterColor, this.letterOutlineColor);
        originY += 20;
      }
    } else {
      originX += 10;
      for (int line = 0; line < this.lineCount; line++) {
        graphics.drawString(lines[line], originX, originY, this.letterColor, this.letterOutlineColor);
        originY += 20;
      }
    }
    if ((style & 4) != 0) {
      // A timeout of n keeps the box up for n + 1 draws. clear() nulls lines, so later draws
      // return at once.
      if (this.timeoutTicks == 0) {
        clear();
      } else {
        this.timeoutTicks--;
      }
    }
  }
}
