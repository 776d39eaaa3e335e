/*
 * Draws the pre-round rules screen in one pass onto the given Canvas2D. It starts with background
 * image 11, then a centred window with the stake and per-card cost read from the round's Font,
 * then a dark panel for each seat with its label and, when GameRenderer.seatScores is set, its
 * score. The seat centres here must stay the same as the ones the caller uses for its card backs.
 */
package table;

import app.render.GameRenderer;
import app.render.MessageBundle;
import app.render.SpriteBank;
import engine.Canvas2D;
import text.Font;

/** The rules table shown before a round (screen 11,1): the round's stake, the cost of a card left in hand, the four seats. */
public final class TableView {
    /** Frames drawn since start; the table's pointer bobs with bit 2 of it. */
    public static int frameCount;

    /**
     * Draws the table. The caller then draws a card back at each seat's place (seat centres x 82
     * or 234, y 103 or 188, the back 23 px above) and the start button, so each seat's panel
     * leaves room for the back on its left.
     */
    public static void draw(Canvas2D canvas, SpriteBank bank, Font roundRules) {
        canvas.drawBitmap(SpriteBank.getImage(11), 0, 0);
        int white = Canvas2D.rgb(250, 250, 250);
        int black = Canvas2D.rgb(0, 0, 0);
        // The window is centred by taking its 315-pixel width from the screen width; a width of
        // 480 puts it at x 82.
        MessageBundle.drawWindow((Canvas2D.width - 315) / 2, 8, 15, 3, 0, 18);
        String rules = "STAKE " + roundRules.stake + "   PER CARD LEFT " + roundRules.cardValue;
        canvas.drawString(rules, (Canvas2D.width - Canvas2D.textWidth(rules)) / 2, 22, white, black);
        int[] seatX = {82, 234, 82, 234};
        int[] seatY = {103, 103, 188, 188};
        int[] scores = GameRenderer.seatScores;
        for (int seat = 0; seat < 4; seat++) {
            // Each panel starts 10 px left of and 33 px above its seat centre, so seat 0's panel
            // spans x 72..212 and y 70..118. The name and score are drawn 40 px in, clear of the
            // card back.
            int left = seatX[seat] - 10;
            int top = seatY[seat] - 33;
            canvas.fillRect(left, top, 140, 48, Canvas2D.rgb(20, 30, 90));
            String name = seat == 0 ? "YOU" : "OPP " + seat;
            canvas.drawString(name, left + 40, top + 3, white, black);
            // A score is drawn only when the array exists and has an entry for the seat, so a null
            // or short array leaves just the name.
            if (scores != null && seat < scores.length) {
                canvas.drawString(Integer.toString(scores[seat]), left + 40, top + 24, Canvas2D.rgb(255, 230, 120), black);
            }
        }
    }
}
