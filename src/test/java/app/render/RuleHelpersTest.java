/*
 * Checks three static helpers of GameRenderer against the shared static state they work on.
 * takeCard pulls a card matching a rank and/or suit filter out of a card array, and marks its
 * slot. dropOldestPlay trims the play history held in Actor2's static arrays. resetPlays clears
 * that history and the card objects kept past the 52-card deck. The static state is shared by
 * every test, so the history test calls resetPlays first, and no test depends on the order the
 * tests run in.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card and play-history helpers that the rounds rest on. */
@RunWith(RobolectricTestRunner.class)
public class RuleHelpersTest {

    /**
     * Builds the deck in descending order, so slot i holds 51 - i; every expected card below
     * follows from that, e.g. rank 3 first appears as card 42, in slot 9.
     */
    private static int[] deck() {
        int[] cards = new int[52];
        for (int i = 0; i < 52; i++) {
            cards[i] = 51 - i;
        }
        return cards;
    }

    @Test
    public void takeCardMatchesRankSuitOrBothAndMarksTheSlot() {
        int[] cards = deck();
        // rank only: card % 13; the deck runs 51 down, so 42 is the first with rank 3
        assertEquals(42, GameRenderer.takeCard(3, -1, cards));
        // The taken slot is marked 99, so the next search with the same filter moves on: 29, in
        // slot 22, is the next card with rank 3.
        assertEquals(99, cards[9]);
        assertEquals(29, GameRenderer.takeCard(3, -1, cards));
        // suit only: card / 13
        assertEquals(25, GameRenderer.takeCard(-1, 1, cards));
        // rank and suit: one exact card
        assertEquals(16, GameRenderer.takeCard(3, 1, cards));
        // Card 16 was taken above, so the exact filter finds nothing and returns -1.
        assertEquals(-1, GameRenderer.takeCard(3, 1, cards));
        // neither: the first slot not yet taken
        assertEquals(51, GameRenderer.takeCard(-1, -1, cards));
        assertEquals(50, GameRenderer.takeCard(-1, -1, cards));
    }

    @Test
    public void dropOldestPlayShiftsOnlyWhenFourPlaysAreKept() {
        // Clears any history left by other tests, so the counts below start from zero.
        GameRenderer.resetPlays();
        for (int play = 0; play < 3; play++) {
            Actor2.playSizes[play] = 1;
            Actor2.playTypes[play] = play;
            Actor2.playCards[play][0] = 10 + play;
        }
        Actor2.playCount = 3;
        // With three plays kept, nothing shifts and the count stays at 3.
        GameRenderer.dropOldestPlay();
        assertEquals(3, Actor2.playCount);
        assertEquals(10, Actor2.playCards[0][0]);

        Actor2.playSizes[3] = 2;
        Actor2.playTypes[3] = 3;
        Actor2.playCards[3][0] = 13;
        Actor2.playCards[3][1] = 14;
        Actor2.playCount = 4;
        // With four plays, every row moves down one and the count drops to 3. The freed last row
        // gets size 0 but keeps its old type, hence types end 3, 3.
        GameRenderer.dropOldestPlay();
        assertEquals(3, Actor2.playCount);
        assertArrayEquals(new int[]{1, 1, 2, 0}, Actor2.playSizes);
        assertArrayEquals(new int[]{1, 2, 3, 3}, Actor2.playTypes);
        assertEquals(11, Actor2.playCards[0][0]);
        assertEquals(13, Actor2.playCards[2][0]);
        assertEquals(14, Actor2.playCards[2][1]);
    }

    @Test
    public void resetPlaysClearsHistoryAndFreesTheObjectsPastTheDeck() {
        // Fills two objects past the deck's 52, so the test can see resetPlays release exactly
        // those.
        for (int i = 0; i < 54; i++) {
            GameRenderer.cardObjects[i] = new Actor2();
        }
        GameRenderer.cardObjectCount = 54;
        Actor2.playCount = 2;
        Actor2.playSizes[1] = 3;
        GameRenderer.resetPlays();
        assertEquals(0, Actor2.playCount);
        assertEquals(0, Actor2.playSizes[1]);
        assertEquals(52, GameRenderer.cardObjectCount);
        // Objects from index 52 on are left with state 8 and order 999, while deck objects such as
        // 51 keep state 0.
        assertEquals(8, GameRenderer.cardObjects[53].state);
        assertEquals(999, GameRenderer.cardObjects[52].order);
        assertEquals(0, GameRenderer.cardObjects[51].state);
    }
}
