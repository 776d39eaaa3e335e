package app.render;

/**
 * Splits a hand into the nine combination kinds (pair, triple, four plus one, flush, straight,
 * two pairs, full house, straight flush, single). Each kind's row in groups lists hand positions,
 * size cards per combination, and counts holds how many combinations each row has.
 */
public final class Solver {
    /** Return value meaning "no combination found": scoreSlot treats bits 0x600 as a pass. */
    public static final int NO_PLAY = 0x600;

    /** Last value returned to the round-end check. */
    public int result;

    /**
     * Analyses cards[0..count-1]. maxSize is the largest combination size looked for, capacity the
     * most ints a row may take. scratch receives the rank histogram of the analysed cards.
     * Minimal for now: the combination search is not written yet, so every row is left empty and
     * NO_PLAY is returned.
     */
    public final int analyze(int[] cards, int maxSize, int count, int[][] groups, int[] counts, int capacity, int[] scratch) {
        for (int kind = 0; kind < counts.length; kind++) {
            counts[kind] = 0;
        }
        for (int rank = 0; rank < scratch.length; rank++) {
            scratch[rank] = 0;
        }
        // Slots marked 99 (taken cards) are not part of the hand.
        for (int i = 0; i < count && i < cards.length; i++) {
            int card = cards[i];
            if (card >= 0 && card < 52 && card % 13 < scratch.length) {
                scratch[card % 13]++;
            }
        }
        return NO_PLAY;
    }

    /** The same analysis; the round-end check passes two more arguments, which it does not need. */
    public final int analyze(int[] cards, int maxSize, int count, int[][] groups, int[] counts, int capacity, int[] scratch, int x, int y) {
        return analyze(cards, maxSize, count, groups, counts, capacity, scratch);
    }
}
