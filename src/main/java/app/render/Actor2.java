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
    /** Bit 0x10 draws the card face down. */
    public int flags;
    public int pile;
    public int rank;
    public int suit;
    public int slot;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;
    /** x and y times 1000, so moves keep their fraction. */
    public int fixedX;
    public int fixedY;

    /** Draws the given card objects. Minimal for now: the card drawing is not rebuilt yet. */
    public static void drawAll(Canvas2D canvas, SpriteBank bank, Actor2[] cards) {
    }
}
