/*
 * Holds the size, timing and colours of a growing text box, but draw paints a fixed button in
 * touch box 3. Of these fields it reads only the text buffer.
 */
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

    /**
     * Draws the turn panel: the pass button on the play screen's touch box 3 (x 367..477, y
     * 180..220), with the text if one is set. While highlighted (pressed) it fades 80 alpha per
     * frame of the press, as the other buttons do.
     */
    public final void draw(Canvas2D canvas, SpriteBank bank, int frame, boolean highlighted) {
        if (highlighted) {
            // Alpha drops by 80 per frame of the press: frame 0 gives 255, frame 1 gives 175, and
            // frame 3 gives 15.
            canvas.setAlpha(255 - frame * 80);
        }
        canvas.fillRect(367, 180, 110, 40, Canvas2D.rgb(230, 230, 255));
        // The inner fill sits 2 pixels inside the outer one, which leaves a 2-pixel light border
        // on every side.
        canvas.fillRect(369, 182, 106, 36, Canvas2D.rgb(170, 60, 40));
        String label = text.length() > 0 ? text.toString() : "PASS";
        // Centres the label in the 110-pixel box: a label 40 pixels wide starts at 367 + 35 = 402.
        canvas.drawString(label, 367 + (110 - Canvas2D.textWidth(label)) / 2, 190, Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(0, 0, 0));
        // Alpha goes back to opaque, so later drawing is not faded by the press.
        canvas.setAlpha(255);
    }
}
