/*
 * Lists every combination a hand can play, kind by kind, into rows the caller owns. analyze first
 * builds, for each rank, the hand positions in ascending suit. It then fills each kind's row
 * through add, which drops a combination that is larger than maxSize or would overrun the row. The
 * rows, counts and limits sit in fields only for the length of a call, so one Solver must not run
 * two analyses at once.
 */
package app.render;

import java.util.Arrays;

/**
 * Splits a hand into the nine combination kinds that GameRenderer.compareOrder walks: 0 pair,
 * 1 triple, 2 four of a kind plus one, 3 flush, 4 straight, 5 two pairs, 6 full house, 7 straight
 * flush, 8 single. Row groups[kind] lists hand positions (never cards), comboSizeByKind[kind] of
 * them per combination, and counts[kind] says how many combinations the row holds.
 */
public final class Solver {
    /** Cards per combination by kind, the same values as GameRenderer.comboSizeByKind. */
    private static final int[] SIZES = {2, 3, 5, 5, 5, 4, 5, 5, 1};
    /**
     * Ranks (card % 13) from the weakest to the strongest as compareHands ranks cards: 3 .. K, A,
     * 2. Combinations are listed in this order, so the AI's ties go to the weaker cards.
     */
    private static final int[] RANK_ORDER = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 1};
    /**
     * First rank of each straight window, from the weakest to the strongest as compareHands ranks
     * them: A-2-3-4-5, 3-4-5-6-7 .. 10-J-Q-K-A, then 2-3-4-5-6 (its two is the low card).
     */
    private static final int[] RUN_STARTS = {0, 2, 3, 4, 5, 6, 7, 8, 9, 1};

    /** Last value returned to the round-end check. */
    public int result;

    /** The call's rows, counts and limits, kept for add while analyze runs. */
    private int[][] rows;
    /**
     * Counts per kind; add raises the kind's entry after each stored combination.
     */
    private int[] rowCounts;
    /**
     * The most ints any row may take. A pair needs 2 ints, so capacity 10 holds at most 5 pairs.
     */
    private int rowLimit;
    /**
     * The largest combination size accepted; with maxSize 2, only pairs and singles get through
     * add.
     */
    private int largest;

    /**
     * Analyses cards[0..count-1]; a value outside 0..51 (a taken slot, 99) is skipped and cards
     * is never written. maxSize is the largest combination size looked for, capacity the most ints
     * a row may take (a combination that does not fit is dropped). countsByRank receives the rank
     * histogram of the analysed cards.
     * Inside a combination: pairs, triples and quads by ascending suit; two pairs with the pair of
     * the lower card % 13 first (animateMove's swap expects it); a full house as triple then pair;
     * four of a kind then its extra card; straights in run order (entry 0 the low card, entry 4
     * the high card, as compareHands reads them); flushes by ascending rank.
     * Singles are the cards whose rank occurs once.
     * Returns 1 plus the number of combinations of two or more cards: searchCombos stores a split
     * when 1 comes back (nothing left to combine). A hand with a card can always play a single, so
     * the bits 0x600 that send playComputerSeat to its pass branch are never set.
     */
    public final int analyze(int[] cards, int maxSize, int count, int[][] groups, int[] counts, int capacity, int[] countsByRank) {
        // The counts are cleared so a reused array starts empty; the row arrays are only
        // overwritten from the start, never cleared.
        for (int kind = 0; kind < 9; kind++) {
            counts[kind] = 0;
        }
        for (int rank = 0; rank < 13; rank++) {
            countsByRank[rank] = 0;
        }
        // Positions of each rank in ascending suit, and the position of each card.
        int[][] byRank = new int[13][4];
        // positionOf maps a card 0..51 to its hand index, or -1 when the card is absent. If a card
        // appears twice, the later index wins.
        int[] positionOf = new int[52];
        Arrays.fill(positionOf, -1);
        for (int i = 0; i < count; i++) {
            int card = cards[i];
            if (card >= 0 && card < 52) {
                positionOf[card] = i;
            }
        }
        // Walking the cards in ascending order puts each rank's positions in ascending suit, since
        // card = suit * 13 + rank. For example, card 27 is suit 2, rank 1.
        for (int card = 0; card < 52; card++) {
            if (positionOf[card] >= 0) {
                int rank = card % 13;
                // Each card number is counted once, so a rank gets at most 4 entries and byRank's
                // four columns never overflow.
                byRank[rank][countsByRank[rank]++] = positionOf[card];
            }
        }
        // Kept in fields so that add reaches them without passing them on every call.
        rows = groups;
        rowCounts = counts;
        rowLimit = capacity;
        largest = maxSize;

        // Pairs and triples for each rank, weakest rank first. Three positions of one rank give
        // the pairs (0,1), (0,2), (1,2) and the single triple (0,1,2).
        for (int rank : RANK_ORDER) {
            int[] at = byRank[rank];
            int n = countsByRank[rank];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    add(0, at[i], at[j]);
                    for (int k = j + 1; k < n; k++) {
                        add(1, at[i], at[j], at[k]);
                    }
                }
            }
        }
        // first and second are indexes into RANK_ORDER, so each unordered pair of ranks is visited
        // once, weaker pairs first. For 2s with 3s (ranks 1 and 2), the pair of 2s is stored
        // first, since low is taken by card % 13.
        for (int first = 0; first < 13; first++) {
            for (int second = first + 1; second < 13; second++) {
                int low = Math.min(RANK_ORDER[first], RANK_ORDER[second]);
                int high = Math.max(RANK_ORDER[first], RANK_ORDER[second]);
                int[] l = byRank[low];
                int[] h = byRank[high];
                for (int a = 0; a < countsByRank[low]; a++) {
                    for (int b = a + 1; b < countsByRank[low]; b++) {
                        for (int c = 0; c < countsByRank[high]; c++) {
                            for (int d = c + 1; d < countsByRank[high]; d++) {
                                add(5, l[a], l[b], h[c], h[d]);
                            }
                        }
                    }
                }
            }
        }
        // Each of the ten windows takes five consecutive ranks and wraps past K with % 13. Start 9
        // covers ranks 9..12 and 0 (10-J-Q-K-A); start 1 covers ranks 1..5.
        for (int start : RUN_STARTS) {
            int[] r0 = byRank[start];
            int[] r1 = byRank[(start + 1) % 13];
            int[] r2 = byRank[(start + 2) % 13];
            int[] r3 = byRank[(start + 3) % 13];
            int[] r4 = byRank[(start + 4) % 13];
            // Every choice of one card per rank; a rank that is missing leaves its loop empty.
            for (int a = 0; a < countsByRank[start]; a++) {
                for (int b = 0; b < countsByRank[(start + 1) % 13]; b++) {
                    for (int c = 0; c < countsByRank[(start + 2) % 13]; c++) {
                        for (int d = 0; d < countsByRank[(start + 3) % 13]; d++) {
                            for (int e = 0; e < countsByRank[(start + 4) % 13]; e++) {
                                // The choices multiply: two cards of each of the five ranks give
                                // 2^5 = 32 straights, and each must still fit the row.
                                add(4, r0[a], r1[b], r2[c], r3[d], r4[e]);
                            }
                        }
                    }
                }
            }
        }
        // same collects this suit's positions in ascending rank, so every choice of five below
        // lists a flush from low rank to high.
        for (int suit = 0; suit < 4; suit++) {
            int[] same = new int[13];
            int n = 0;
            for (int rank = 0; rank < 13; rank++) {
                if (positionOf[suit * 13 + rank] >= 0) {
                    same[n++] = positionOf[suit * 13 + rank];
                }
            }
            // n cards of one suit give n choose 5 flushes, so 7 spades give 21. A straight flush
            // is stored here and among the straights too, since neither loop excludes it.
            for (int a = 0; a < n; a++) {
                for (int b = a + 1; b < n; b++) {
                    for (int c = b + 1; c < n; c++) {
                        for (int d = c + 1; d < n; d++) {
                            for (int e = d + 1; e < n; e++) {
                                add(3, same[a], same[b], same[c], same[d], same[e]);
                            }
                        }
                    }
                }
            }
        }
        // Only a rank with three or more cards can give the triple of a full house.
        for (int three : RANK_ORDER) {
            if (countsByRank[three] < 3) {
                continue;
            }
            int[] t = byRank[three];
            for (int two : RANK_ORDER) {
                // The pair must be of another rank. When the triple's rank has all four cards,
                // each of its 4 triples is tried with every pair.
                if (two == three) {
                    continue;
                }
                int[] p = byRank[two];
                for (int a = 0; a < countsByRank[three]; a++) {
                    for (int b = a + 1; b < countsByRank[three]; b++) {
                        for (int c = b + 1; c < countsByRank[three]; c++) {
                            // A rank with fewer than 2 cards leaves the pair loops empty.
                            for (int d = 0; d < countsByRank[two]; d++) {
                                for (int e = d + 1; e < countsByRank[two]; e++) {
                                    add(6, t[a], t[b], t[c], p[d], p[e]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Four of a kind needs all four suits of the rank, and q holds them in ascending suit.
        for (int four : RANK_ORDER) {
            if (countsByRank[four] < 4) {
                continue;
            }
            int[] q = byRank[four];
            for (int other : RANK_ORDER) {
                // The test other != four sits in the loop condition, so the quad's own rank adds
                // nothing. Every other card of the hand becomes the fifth card in turn, weakest
                // rank first.
                for (int i = 0; other != four && i < countsByRank[other]; i++) {
                    add(2, q[0], q[1], q[2], q[3], byRank[other][i]);
                }
            }
        }
        for (int start : RUN_STARTS) {
            for (int suit = 0; suit < 4; suit++) {
                int[] run = new int[5];
                boolean complete = true;
                for (int d = 0; d < 5; d++) {
                    // Looks up the exact card suit * 13 + rank for each step, and a single missing
                    // card makes complete false. For example, start 0 in suit 1 needs cards 13 to
                    // 17.
                    run[d] = positionOf[suit * 13 + (start + d) % 13];
                    complete &= run[d] >= 0;
                }
                if (complete) {
                    add(7, run);
                }
            }
        }
        // Only a rank that occurs once gives a single, so a card from a pair or triple is never
        // offered alone.
        for (int rank : RANK_ORDER) {
            if (countsByRank[rank] == 1) {
                add(8, byRank[rank][0]);
            }
        }

        // For example, a hand holding one pair and one straight returns 1 + 1 + 1 = 3.
        int found = 1;
        for (int kind = 0; kind < 8; kind++) {
            found += counts[kind];
        }
        return found;
    }

    /** The same analysis; the round-end check passes two more arguments, which it does not need. */
    public final int analyze(int[] cards, int maxSize, int count, int[][] groups, int[] counts, int capacity, int[] countsByRank, int x, int y) {
        return analyze(cards, maxSize, count, groups, counts, capacity, countsByRank);
    }

    /** Appends one combination of the kind, unless it is larger than largest or its row is full. */
    private void add(int kind, int... positions) {
        // Each row is flat: combination n of a kind takes the ints n * size through n * size +
        // size - 1.
        int size = SIZES[kind];
        // end is where the new combination would stop. With 2 pairs already stored, a third pair
        // needs ints 4 and 5, so end is 6.
        int end = (rowCounts[kind] + 1) * size;
        // The row's own length also caps capacity, so a short row array is never overrun. A
        // combination that is turned down leaves the count unchanged.
        if (size > largest || end > Math.min(rowLimit, rows[kind].length)) {
            return;
        }
        // Copies exactly size ints from positions; every call passes that many.
        System.arraycopy(positions, 0, rows[kind], end - size, size);
        rowCounts[kind]++;
    }
}
