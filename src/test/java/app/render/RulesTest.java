/*
 * Exercises the Big Two rules in GameRenderer. solver.analyze sorts a hand into rows by kind,
 * compareHands orders two plays of equal size, playKind checks a player's selection against the
 * play on the table, and playComputerSeat makes a computer seat's move. The AI tables in GameData
 * are static and the tests overwrite them. startGame therefore keeps the originals and
 * restoreTables puts them back after each test, so no other test sees the forced rolls. Hands are
 * written as text and turned into card numbers by cards().
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import host.GameHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Big Two rules: the hand analysis, compareHands' order, and the computer seats' plays. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private GameRenderer renderer;
    /**
     * Originals of the static GameData AI tables, held so restoreTables can put them back.
     */
    private int[][] playChance;
    private int[][] aiThresholds;
    private byte[] singleTwoChance;
    private byte[] keepTwoChance;
    private byte[] lowestChance;

    @Before
    public void startGame() {
        GameHost host = new GameHost();
        host.frames(60);
        renderer = host.renderer;
        playChance = GameData.playChance;
        aiThresholds = GameData.aiThresholds;
        singleTwoChance = GameData.singleTwoChance;
        keepTwoChance = GameData.keepTwoChance;
        lowestChance = GameData.lowestChance;
    }

    @After
    public void restoreTables() {
        GameData.playChance = playChance;
        GameData.aiThresholds = aiThresholds;
        GameData.singleTwoChance = singleTwoChance;
        GameData.keepTwoChance = keepTwoChance;
        GameData.lowestChance = lowestChance;
    }

    /** Cards written "rank.suit", rank one of A23456789TJQK (card % 13 = 0..12), suit card / 13. */
    private static int[] cards(String text) {
        String[] names = text.split(" ");
        int[] cards = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Suit digit times 13 plus the rank's index in the rank string, e.g. "K.2" gives 2 *
            // 13 + 12 = 38.
            cards[i] = (names[i].charAt(2) - '0') * 13 + "A23456789TJQK".indexOf(names[i].charAt(0));
        }
        return cards;
    }

    private static int compare(String first, String second) {
        int[] a = cards(first);
        // The first hand's length is passed for both hands, so only hands of equal size are
        // compared. The tests expect 1 when the first wins, 2 when the second wins and 0 when
        // neither is ranked over the other.
        return GameRenderer.compareHands(a, cards(second), a.length);
    }

    @Test
    public void analyzeListsEachKindAsHandPositions() {
        // 0=3.0 1=3.1 2=3.2 3=3.3 4=4.0 5=5.0 6=6.0 7=7.0 8=K.1 9=K.2 10=A.3
        int[] hand = cards("3.0 3.1 3.2 3.3 4.0 5.0 6.0 7.0 K.1 K.2 A.3");
        // Nine rows, one per kind, each taking up to 120 hand positions. counts gets each row's
        // length, and scratch gets one entry per rank.
        int[][] groups = new int[9][120];
        int[] counts = new int[9];
        int[] scratch = new int[13];
        int found = GameRenderer.solver.analyze(hand, 5, hand.length, groups, counts, 120, scratch);
        // pairs 6 of the threes + KK; triples 4; two pairs 33KK x6; straights 3-7 x4; flush 1;
        // full houses 333KK x4; four threes plus each other card 7; straight flush 3-7 of suit 0
        assertArrayEquals(new int[]{7, 4, 7, 1, 4, 6, 4, 1, 5}, counts);
        // The total is one more than the rows' sum, just as the empty hand below returns 1.
        assertEquals(1 + 7 + 4 + 7 + 1 + 4 + 6 + 4 + 1, found);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, Arrays.copyOf(groups[2], 5));
        assertArrayEquals(new int[]{0, 4, 5, 6, 7}, Arrays.copyOf(groups[7], 5));
        assertArrayEquals(new int[]{0, 1, 2, 8, 9}, Arrays.copyOf(groups[6], 5));
        assertArrayEquals(new int[]{0, 1, 8, 9}, Arrays.copyOf(groups[5], 4));
        // singles are the cards whose rank occurs once, weakest first: 4 5 6 7 A
        assertArrayEquals(new int[]{4, 5, 6, 7, 10}, Arrays.copyOf(groups[8], 5));
        // scratch holds how often each rank occurs: rank index 2, the threes, occurs four times.
        assertEquals(4, scratch[2]);
        // a row that is full drops the rest; an empty hand has nothing left to combine
        assertEquals(1 + 2 + 1 + 1, GameRenderer.solver.analyze(hand, 5, hand.length, groups, counts, 4, scratch));
        assertEquals(1, GameRenderer.solver.analyze(hand, 5, 0, groups, counts, 120, scratch));
    }

    @Test
    public void singlesRankTwoOverAceOverTheRestAndSuitBreaksTies() {
        assertEquals(1, compare("2.0", "A.3"));
        assertEquals(1, compare("A.0", "K.3"));
        // Rank decides before suit, so 3.3 loses to 4.0; suit decides only between equal ranks.
        assertEquals(2, compare("3.3", "4.0"));
        assertEquals(1, compare("9.3", "9.2"));
        assertEquals(2, compare("9.0", "9.1"));
    }

    @Test
    public void pairsAndTriplesCompareTheirTopCard() {
        // The top cards decide: 9.3 beats 9.2.
        assertEquals(1, compare("9.1 9.3", "9.0 9.2"));
        assertEquals(1, compare("2.0 2.1", "A.2 A.3"));
        assertEquals(2, compare("3.2 3.3", "K.0 K.1"));
        assertEquals(2, compare("3.0 3.1 3.2", "K.0 K.1 K.2"));
        assertEquals(1, compare("2.0 2.1 2.2", "A.1 A.2 A.3"));
    }

    @Test
    public void fiveCardHandsRankByKindThenByTheirDecidingCard() {
        String straightFlush = "3.1 4.1 5.1 6.1 7.1";
        String fourOfAKind = "2.0 2.1 2.2 2.3 3.0";
        String fullHouse = "2.0 2.1 2.2 3.0 3.1";
        String flush = "3.2 5.2 8.2 T.2 Q.2";
        String straight = "9.3 T.0 J.1 Q.0 K.3";
        assertEquals(1, compare(straightFlush, fourOfAKind));
        // Four of a kind plus one beats a full house even when its cards are threes.
        assertEquals(1, compare("3.0 3.1 3.2 3.3 K.0", fullHouse));
        assertEquals(1, compare(fullHouse, flush));
        assertEquals(1, compare(flush, straight));
        // A 4-to-8 straight loses to the 9-to-K one.
        assertEquals(2, compare("4.0 5.0 6.0 7.0 8.1", straight));
        // full houses by their triple, in any card order
        assertEquals(1, compare(fullHouse, "A.0 A.1 A.2 K.0 K.1"));
        // The triples decide, not the pairs or the card order: twos beat threes though aces beat
        // fours.
        assertEquals(2, compare("3.3 3.1 3.0 A.2 A.0", "2.0 2.1 2.2 4.0 4.3"));
        // straights: 2-3-4-5-6 on top, then 10-J-Q-K-A; A-2-3-4-5 lowest; then the high card's suit
        assertEquals(1, compare("2.0 3.1 4.0 5.0 6.0", "T.0 J.1 Q.2 K.0 A.3"));
        assertEquals(1, compare("T.0 J.1 Q.2 K.0 A.1", straight));
        // A-2-3-4-5 is the lowest straight, below even 3-to-7.
        assertEquals(2, compare("A.0 2.1 3.0 4.0 5.0", "3.1 4.1 5.1 6.2 7.0"));
        // Same ranks, so the top cards' suits decide: 7.3 beats 7.1.
        assertEquals(1, compare("3.0 4.1 5.0 6.3 7.3", "3.1 4.0 5.2 6.0 7.1"));
        // two flushes are never ranked against each other
        assertEquals(0, compare(flush, "4.1 6.1 9.1 J.1 K.1"));
    }

    /** AI tables that make every roll go one way: the seat acts, and takes the best candidate. */
    private void certainRolls(int strongestLeadFirst) {
        GameData.playChance = new int[][]{{100}, {100}, {100}};
        // Each table gets one row per character listed in opponentCharacters, each holding a
        // single entry.
        GameData.aiThresholds = new int[][]{{strongestLeadFirst}, {strongestLeadFirst}, {strongestLeadFirst}};
        GameData.singleTwoChance = new byte[]{0, 0, 0};
        GameData.keepTwoChance = new byte[]{100, 100, 100};
        GameData.lowestChance = new byte[]{100, 100, 100};
        GameRenderer.opponentCharacters = new int[]{0, 1, 2};
        GameRenderer.stageIndex = 0;
    }

    /** Seat 1's hand, its turn; leader is the seat that played last (1 leads afresh). */
    private void seatOneToMove(String hand, int leader) {
        int[] slots = new int[13];
        // Unused slots hold 99, the mark takeCard leaves in a taken slot.
        Arrays.fill(slots, 99);
        int[] held = cards(hand);
        System.arraycopy(held, 0, slots, 0, held.length);
        renderer.seatHands[1] = slots;
        renderer.handSizes[1] = held.length;
        renderer.turnSeat = 1;
        renderer.leadSeat = leader;
        renderer.passState = new int[4];
        // Clears the history, so the table is empty unless lastPlay adds a play.
        GameRenderer.resetPlays();
    }

    /** The play on the table, made by seat 3. */
    private static void lastPlay(int kind, String played) {
        int[] cards = cards(played);
        // Only row 0 and a count of 1 are written, so the seat sees exactly this one play to beat.
        System.arraycopy(cards, 0, Actor2.playCards[0], 0, cards.length);
        Actor2.playSizes[0] = cards.length;
        Actor2.playTypes[0] = kind;
        Actor2.playCount = 1;
    }

    private static int[] lastCards() {
        int last = Actor2.playCount - 1;
        // The newest row, trimmed to its size, which is the play a seat has just made.
        return Arrays.copyOf(Actor2.playCards[last], Actor2.playSizes[last]);
    }

    @Test
    public void leadingSeatPlaysItsWeakestSingleOrItsStrongestKind() {
        certainRolls(0);
        // The fours form a pair, so the singles are 6.2, 9.3 and K.0, and the weakest of them is
        // led.
        seatOneToMove("4.0 4.1 6.2 9.3 K.0", 1);
        assertEquals(1, renderer.playComputerSeat(1));
        assertEquals(8, Actor2.playTypes[0]);
        assertArrayEquals(cards("6.2"), lastCards());
        assertEquals(4, renderer.handSizes[1]);

        certainRolls(100);
        seatOneToMove("4.0 4.1 6.2 9.3 K.0", 1);
        // With the threshold at 100 the seat leads its strongest kind instead: the pair, recorded
        // as type 0.
        assertEquals(2, renderer.playComputerSeat(1));
        assertEquals(0, Actor2.playTypes[0]);
        assertArrayEquals(cards("4.0 4.1"), lastCards());
        assertEquals(3, renderer.handSizes[1]);
        assertEquals(1, renderer.leadSeat);
    }

    @Test
    public void followingSeatBeatsThePlayOfItsKindWithItsWeakestCandidate() {
        certainRolls(0);
        seatOneToMove("4.0 4.1 6.2 9.3 K.0", 3);
        lastPlay(8, "8.1");
        // 9.3 is the weakest single above 8.1, and 6.2 cannot beat it. The seat becomes the
        // leader, and the play is added after seat 3's.
        assertEquals(1, renderer.playComputerSeat(1));
        assertEquals(2, Actor2.playCount);
        assertArrayEquals(cards("9.3"), lastCards());
        assertEquals(1, renderer.leadSeat);

        // a suited straight beats a straight and is recorded as the straight flush it is
        seatOneToMove("3.2 4.2 5.2 6.2 7.2 K.0", 3);
        lastPlay(4, "9.3 T.0 J.1 Q.0 K.3");
        assertEquals(256, renderer.playComputerSeat(1));
        assertEquals(7, Actor2.playTypes[1]);
        // Only K.0 is left after the five suited cards are played.
        assertEquals(1, renderer.handSizes[1]);

        // with nothing of the kind that beats it, four of a kind plus one is played over it
        seatOneToMove("5.0 5.1 5.2 5.3 9.0", 3);
        lastPlay(0, "2.0 2.1");
        // No pair in the hand beats the twos, so the four fives go out with the 9, recorded as
        // type 2.
        assertEquals(128, renderer.playComputerSeat(1));
        assertEquals(2, Actor2.playTypes[1]);
        assertArrayEquals(cards("5.0 5.1 5.2 5.3 9.0"), lastCards());
    }

    @Test
    public void playersFourPlusOneWithALowExtraCardBeatsALowerFourPlusOne() {
        lastPlay(2, "4.0 4.1 4.2 4.3 8.1");
        renderer.leadSeat = 3;
        int[] selected = cards("A.0 T.0 T.1 T.2 T.3");
        // Tens plus one beat fours plus one even with an ace as the extra card, and the selection
        // is reordered in place.
        assertEquals(2, renderer.playKind(selected, 5));
        // kept four first, as the computer seats' plays are
        assertArrayEquals(cards("T.0 T.1 T.2 T.3 A.0"), selected);
        lastPlay(2, "J.0 J.1 J.2 J.3 3.1");
        // The jacks' four beats the tens' four, so the selection is refused with -1.
        assertEquals(-1, renderer.playKind(cards("A.0 T.0 T.1 T.2 T.3"), 5));
    }

    @Test
    public void seatThatCannotBeatOrDoesNotActPlaysNothing() {
        certainRolls(0);
        seatOneToMove("4.0 4.1 6.2 9.3 K.0", 3);
        lastPlay(0, "5.0 5.1");
        // Neither fours nor anything else in the hand beats the fives, so the seat passes.
        // History, hand and leader stay as they were.
        assertEquals(4096, renderer.playComputerSeat(1));
        assertEquals(1, Actor2.playCount);
        assertEquals(5, renderer.handSizes[1]);
        assertEquals(3, renderer.leadSeat);

        // With every play chance at 0 the seat never acts, even against the lowest single.
        GameData.playChance = new int[][]{{0}, {0}, {0}};
        lastPlay(8, "3.0");
        assertEquals(4096, renderer.playComputerSeat(1));
        assertEquals(1, Actor2.playCount);
    }
}
