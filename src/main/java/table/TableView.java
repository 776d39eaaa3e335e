package table;

import app.render.SpriteBank;
import engine.Canvas2D;
import text.Font;

/** The rules table shown before a stage (screen 11,1). */
public final class TableView {
    /** Frames drawn since start; the table's pointer bobs with bit 2 of it. */
    public static int frameCount;

    /** Draws the table; the drawing itself comes with the screen's art (minimal for now). */
    public static void draw(Canvas2D canvas, SpriteBank bank, Font font) {
    }
}
