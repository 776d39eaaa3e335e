/*
 * Card objects for the table, plus a shared record of the recent plays. Each instance holds one
 * card's identity (rank, suit, seat, slot) and its motion on screen. drawAll renders the whole
 * object array each frame, and move advances one flying card per tick in thousandths of a pixel
 * until it lands. The play record is static, so every seat reads the same last four plays.
 */
package app.render;

import engine.Canvas2D;

/**
 * A card object on the table: 104 of them for hands and moving cards, 13 for the discard pile.
 * The class also keeps the last four plays (cards, size and kind of each), shared by every seat.
 */
public final class Actor2 {
    /** Number of cards in the deck; takeCard searches this many slots. */
    public static int cardTotal = 52;
    /** Card objects moving this frame; the mover resets it before laying out a play. */
    public static int activeCount;
    /** Plays recorded so far, at most four (dropOldestPlay makes room for the next one). */
    public static int playCount;
    /** Cards in each recorded play. */
    public static int[] playSizes = new int[4];
    /** Kind of each recorded play. */
    public static int[] playTypes = new int[4];
    /** The cards of each recorded play; a play has at most five. */
    public static int[][] playCards = new int[4][5];

    /** Card state; 8 marks an object that is not in use. */
    public int state;
    public int order;
    public int depth;
    /** Bit 0x10 draws the card small (the AI hands and the played cards); see drawAll. */
    public int flags;
    public int ownerSeat;
    public int rank;
    public int suit;
    public int slot;
    public int x;
    public int y;
    /**
     * The landing point: move snaps x and y here and zeroes the velocity once both axes reach or
     * pass it.
     */
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;
    /** x and y times 1000, so moves keep their fraction. */
    public int fixedX;
    public int fixedY;

    /**
     * Draws the card objects in use at their x, y: the hands are objects 0..51 (hand p in
     * p * 13..), the played cards 52 up to GameRenderer.cardObjectCount. A hand card is drawn
     * large and face up, or with flag 0x10 small and face down in its seat's colour; a played
     * card small and face up. An object out of use (state 8) or on an empty slot (suit 7 from
     * the marker 99) is not drawn. Faces are cut from image 140 (44x60) or 141 (32x44), 13 ranks
     * across and 4 suits down; backs from image 134, 22x28 per seat.
     */
    public static void drawAll(Canvas2D canvas, SpriteBank bank, Actor2[] cards) {
        engine.Bitmap faces = SpriteBank.getImage(140);
        engine.Bitmap smallFaces = SpriteBank.getImage(141);
        engine.Bitmap backs = SpriteBank.getImage(134);
        for (int i = 0; i < cards.length; i++) {
            Actor2 card = cards[i];
            // Objects 52 and up are played cards; only those below cardObjectCount are in use this
            // frame, so higher ones are skipped whatever their fields hold.
            boolean played = i >= 52;
            if (card == null || card.state == 8 || card.suit < 0 || card.suit > 3 || card.rank < 0 || card.rank > 12
                    || played && i >= GameRenderer.cardObjectCount) {
                continue;
            }
            // Frame index into the sheets of 13 columns by 4 rows. For example, suit 2 and rank 5
            // give 2 * 13 + 5 = 31, the sixth column of the third row.
            int face = card.suit * 13 + card.rank;
            if ((card.flags & 0x10) == 0) {
                canvas.drawFrame(faces, face, 44, 60, card.x, card.y);
            } else if (played) {
                canvas.drawFrame(smallFaces, face, 32, 44, card.x, card.y);
            } else {
                // A back shows only the seat's colour, and ownerSeat & 3 keeps the frame index
                // among the four seats.
                canvas.drawFrame(backs, card.ownerSeat & 3, 22, 28, card.x, card.y);
            }
        }
    }

    /**
     * Moves a flying card one tick along its velocity (pixels times 1000, set by animateMove) and
     * stops it on its target.
     */
    public final void move() {
        // A card at rest (both velocities 0) is left alone, so move can be called on every object
        // each tick.
        if (velocityX == 0 && velocityY == 0) {
            return;
        }
        fixedX += velocityX;
        fixedY += velocityY;
        // Integer division drops the fraction for drawing, while fixedX keeps it. For example,
        // fixedX 12345 plus a velocity of 2500 becomes 14845, drawn at x 14.
        x = fixedX / 1000;
        y = fixedY / 1000;
        // Level with or past the target on both axes: it has landed.
        if ((targetX - x) * Integer.signum(velocityX) <= 0 && (targetY - y) * Integer.signum(velocityY) <= 0) {
            // An axis with zero velocity has signum 0, so it counts as arrived at once. Snapping
            // to the target removes any overshoot from the last step.
            x = targetX;
            y = targetY;
            velocityX = 0;
            velocityY = 0;
        }
    }
}
