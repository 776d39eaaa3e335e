/*
 * Every method is static and works only on its arguments and the public static fields, so there is
 * no call order to keep. The insertion sort is the core that sortHand and arrangeRun both build
 * on: it reorders the keys and repeats every move on a second array. readInt and writeInt are
 * exact inverses over four bytes.
 */
package util;

import app.render.GameData;
import app.render.GameRenderer;
import app.render.SpriteBank;
import engine.Bitmap;
import engine.Canvas2D;
import text.Font;

/**
 * Static helpers shared by the renderer: the sort with a carried array, the big-endian int
 * packing of the "save" record, number drawing, the round set-up, and a few global settings.
 * Instances carry no state; the renderer keeps some only as references.
 */
public final class ByteUtil {
    /** Region of the player; 1 is set at start. */
    public static int region;
    /** Global tick counter of the stage screens. */
    public static int timer;
    /** Music id of the current screen, saved by the pause menu. */
    public static int bgMusicId;
    /** Music volume shown on the volume page. */
    public static int volume;
    /** Message language: 0 reads the msg files with suffix "1". */
    public static int language;
    /** Suit (card / 13) and rank (card % 13) of each card code, built on first use. */
    public static int[] suitOf;
    public static int[] rankOf;

    /** Image of the digits 0..9, frames of DIGIT_WIDTH x DIGIT_HEIGHT. */
    public static final int DIGIT_IMAGE = 63;
    /**
     * A frame is 18 px wide but digits advance 15 px, so neighbouring digits overlap by 3 px.
     */
    public static final int DIGIT_WIDTH = 18;
    public static final int DIGIT_HEIGHT = 21;
    /** Distance between two digits, as the records table sets them (275, 290). */
    public static final int DIGIT_STEP = 15;
    /** Distance between two small digits: a minus sign takes one such slot. */
    public static final int SMALL_DIGIT_STEP = 12;

    public ByteUtil() {
    }

    /**
     * Sorts keys[from..to] (both inclusive) ascending and applies every move to carried as well.
     * Equal keys keep their order. Nothing happens when to <= from.
     */
    public static void sortWithIndex(int from, int to, int[] keys, int[] carried) {
        // Each key at i is lifted out with its carried value, larger keys shift one place right,
        // and the pair drops into the gap; the strict > is what keeps equal keys in order.
        // Example: keys {3,1,2} with carried {a,b,c} become {1,2,3} and {b,c,a}.
        for (int i = from + 1; i <= to; i++) {
            int key = keys[i];
            int value = carried[i];
            int j = i - 1;
            while (j >= from && keys[j] > key) {
                keys[j + 1] = keys[j];
                carried[j + 1] = carried[j];
                j--;
            }
            keys[j + 1] = key;
            carried[j + 1] = value;
        }
    }

    /** Sorts cards[0..last] ascending by card code, the order the AI's hands are kept in. */
    public static void sortHand(int last, int[] cards) {
        // The carried array is a scratch one of the same length and is thrown away, since only the
        // cards' own order matters.
        sortWithIndex(0, last, cards, new int[cards.length]);
    }

    /**
     * Puts the cards[0..last] of a run in run order: ascending rank, with the ace moved behind the
     * king for 10-J-Q-K-A. A-2-3-4-5 and 2-3-4-5-6 keep the ace or two in front.
     */
    public static void arrangeRun(int last, int[] cards) {
        if (last < 1) {
            return;
        }
        // The ranks are sorted with the cards carried along, so the cards end in rank order
        // whatever their suits.
        int[] ranks = new int[last + 1];
        for (int i = 0; i <= last; i++) {
            ranks[i] = cards[i] % 13;
        }
        sortWithIndex(0, last, ranks, cards);
        // After the sort, an ace comes first (rank 0) and a king last (rank 12) only in
        // 10-J-Q-K-A. That case is rotated left, so ranks 0,9,10,11,12 become 9,10,11,12,0.
        // A-2-3-4-5 ends at rank 4 and is left as it is.
        if (ranks[0] == 0 && ranks[last] == 12) {
            int ace = cards[0];
            System.arraycopy(cards, 1, cards, 0, last);
            cards[last] = ace;
        }
    }

    /**
     * Writes the direction from (x, y) to (targetX, targetY) into out[0], out[1] as a vector of
     * length 1000 (truncated), or (0, 0) when the points are the same. The caller multiplies it by
     * a speed in pixels and adds it to positions kept times 1000.
     */
    public static void computeDirection(int x, int y, int targetX, int targetY, int[] out) {
        int dx = targetX - x;
        int dy = targetY - y;
        // The squares are taken in double so large offsets cannot overflow int. Example: from
        // (0,0) to (3,4) the length is 5 and out is (600, 800).
        double length = Math.sqrt((double) dx * dx + (double) dy * dy);
        if (length == 0.0) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        // The cast truncates toward zero, so (1,1) gives 707, 707 and the vector's length is just
        // under 1000.
        out[0] = (int) (dx * 1000.0 / length);
        out[1] = (int) (dy * 1000.0 / length);
    }

    /** Big-endian 4-byte int at offset, the byte order of the "save" record and the data files. */
    public static int readInt(int offset, byte[] data) {
        // Each byte is masked to 0..255 before shifting so a negative byte does not sign-extend
        // over the higher ones; bytes 00 00 01 2C read as 300.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /** Writes value as a big-endian 4-byte int at offset. */
    public static void writeInt(int value, byte[] data, int offset) {
        // The unsigned shifts and byte casts keep the low 8 bits of each quarter, so writeInt
        // followed by readInt at the same offset returns the value, negatives included.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /** The short's 16 bits as an unsigned value. */
    public static int toUnsigned(short value) {
        // Example: (short) -1 gives 65535.
        return value & 0xffff;
    }

    /**
     * Draws the decimal digits of value's magnitude from x, y (top left) with the digit image.
     * The digit count and flags are not applied: callers place one- and two-digit numbers
     * themselves.
     */
    public static void drawNumber(int x, int y, int value, int digits, int flags, Canvas2D canvas, SpriteBank bank) {
        Bitmap image = SpriteBank.getImage(DIGIT_IMAGE);
        // Math.abs drops the sign, so -42 draws as 42. Each character minus '0' is the digit's
        // frame index in the image.
        String text = Integer.toString(Math.abs(value));
        for (int i = 0; i < text.length(); i++) {
            canvas.drawFrame(image, text.charAt(i) - '0', DIGIT_WIDTH, DIGIT_HEIGHT, x + i * DIGIT_STEP, y);
        }
    }

    /**
     * Draws value in digits places (zero-padded) from x, y; a negative value gets its minus sign
     * one place left of x, which is why callers shift it right by one place. Style 1 is the
     * negative colour.
     */
    public static void drawSmallNumber(int x, int y, int digits, int value, int style, Canvas2D canvas, SpriteBank bank) {
        StringBuilder text = new StringBuilder(Integer.toString(Math.abs(value)));
        // Padding counts only digits, so value 7 with digits 3 draws 007. The minus goes in the
        // slot left of x, so -7 at x 100 puts '-' at 88.
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        int color = style == 1 ? 0xf00000 : 0xf0f0f0;
        if (value < 0) {
            canvas.drawString("-", x - SMALL_DIGIT_STEP, y, color, 0);
        }
        for (int i = 0; i < text.length(); i++) {
            canvas.drawString(text.substring(i, i + 1), x + i * SMALL_DIGIT_STEP, y, color, 0);
        }
    }

    /**
     * Sets the rules of the round that starts: the stake is the base value of misc.dat, and a
     * card left in hand costs the stage's score rate (at least 1).
     */
    public static void prepareRound(SpriteBank bank, Font roundRules) {
        // The stake is taken straight from GameData.baseValue, so it is the same for every stage.
        roundRules.stake = GameData.baseValue;
        int stage = GameRenderer.stageIndex;
        int[] rates = GameData.scoreRates;
        // A rate is used only when the table is loaded and the stage index is in range; otherwise
        // it is 0, which the max below raises to 1. With rates {1,1,2,2,3,3,...}, stage 5 gives 3.
        int cardValue = rates != null && stage >= 0 && stage < rates.length ? rates[stage] : 0;
        roundRules.cardValue = Math.max(1, cardValue);
    }
}
