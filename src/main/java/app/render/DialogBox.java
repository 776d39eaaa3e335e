package app.render;

import engine.Canvas2D;

/**
 * A text box that grows by step toward targetWidth x targetHeight, holds for holdFrames frames
 * and then closes. State 2 means fully open, 3 closed.
 */
public final class DialogBox {
    public int state;
    /** Bit 1 centres the box, 4 shows the arrow when open, 0x20 anchors the arrow left, 0x100 sizes the box to the text. */
    public int flags;
    public StringBuffer text = new StringBuffer();
    public int curWidth;
    public int curHeight;
    public int targetWidth;
    public int targetHeight;
    /** Pixels the box grows per frame. */
    public int step;
    /** Frames the open box stays; negative keeps it open. */
    public int holdFrames;
    /** Frames the box has been open. */
    public int holdCounter;
    public int fillColor;
    public int borderColor;

    /** Draws the turn panel. Minimal for now: the panel art is not rebuilt yet. */
    public final void draw(Canvas2D canvas, SpriteBank bank, int frame, boolean highlighted) {
    }
}
