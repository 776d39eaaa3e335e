/*
 * Robolectric tests that play the game end to end by taps on a GameHost, with GameRenderer's
 * Random seeded so each deal repeats. Each test walks the same path: title, free-mode picks, the
 * table and stage screens, then play until the result page, where the score changes are checked.
 * Progress is followed through host.state(), a string of the four state ints, which runUntil
 * matches by prefix with a frame limit.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.wagame.GirlsBig2Lite.R;

import host.GameHost;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Free mode's picks, a round played by touch, its result, the next round, defeat and the ending. */
@RunWith(RobolectricTestRunner.class)
public class RoundTest {
    private GameHost host;
    private GameRenderer game;

    @Before
    public void reachTitle() {
        host = new GameHost();
        game = host.renderer;
        // With a fixed seed the deals repeat, so the expected seats and outcomes hold on every
        // run.
        game.random = new Random(3);
        host.frames(60);
        // the title takes input once its menu is open (menuState 20)
        for (int i = 0; i < 100 && game.menuState != 20; i++) {
            host.frame();
        }
    }

    private void tap(int x, int y) {
        // Two frames after each tap let the game act on it before the next one.
        host.tap(x, y);
        host.frames(2);
    }

    /** Runs frames until the state string starts with the given text; fails after limit frames. */
    private void runUntil(String state, int limit) {
        // A space is added to both strings so "gameMode=1" cannot match "gameMode=12": the prefix
        // has to end at a field boundary.
        for (int i = 0; i < limit && !(host.state() + " ").startsWith(state + " "); i++) {
            host.frame();
        }
        assertTrue(host.state(), (host.state() + " ").startsWith(state + " "));
    }

    /** Free mode from the title: the pick screen (11,6). */
    private void openPicks() {
        // Box 2 of the title at x 91, y 100 is free mode; the first tap selects it and the second
        // takes it.
        tap(91, 100);
        tap(91, 100);
        runUntil("gameMode=11 subScreen=6", 20);
        // Twelve more frames let the pick screen settle before it is tapped.
        host.frames(12);
    }

    /** Picks characters 2, 0 and 5 (a first press moves the cursor, a second picks) and confirms. */
    private void pickThree() {
        openPicks();
        // These points are the boxes of characters 2, 0 and 5, which InputTest maps to keys 9, 10
        // and 15.
        for (int[] at : new int[][] {{217, 87}, {57, 87}, {167, 187}}) {
            tap(at[0], at[1]);
            tap(at[0], at[1]);
        }
        // 307, 285 is the confirm box, key 13.
        tap(307, 285);
    }

    /** From the table screen (11,1) through the stage screen's prompt into play. */
    private void tableToPlay() {
        runUntil("gameMode=11 subScreen=1 stepCounter=0", 200);
        // 405, 290 is the table's start button, and 75, 280 then answers the stage screen's
        // prompt.
        tap(405, 290);
        runUntil("gameMode=11 subScreen=10 stepCounter=5 subState=1", 300);
        tap(75, 280);
        runUntil("gameMode=12", 100);
    }

    /** The player leads its lowest card and passes when following, until the round's result page. */
    private void playRound() {
        // The loop is bounded at 6000 frames. Whenever the player may act (subScreen 7, subState
        // 1), it passes at 420, 200 if another seat leads. Otherwise it selects the first hand
        // slot at 15, 270 and plays at 240, 90.
        for (int i = 0; i < 6000 && GameRenderer.gameMode == 12; i++) {
            if (GameRenderer.subScreen == 7 && GameRenderer.subState == 1) {
                if (game.leadSeat != 0) {
                    tap(420, 200);
                } else {
                    tap(15, 270);
                    tap(240, 90);
                }
            }
            host.frame();
        }
        runUntil("gameMode=11 subScreen=0 stepCounter=0 subState=0", 100);
    }

    /**
     * Plays a round (playRound) and checks its result: one seat empties its hand, each other seat
     * loses a whole multiple of its cards left times the card value, and the winner gains it all.
     */
    private void scoredRound() {
        // The scores are copied before play so each seat's change can be measured.
        int[] before = GameRenderer.seatScores.clone();
        playRound();
        int winner = -1;
        int lost = 0;
        for (int p = 0; p < 4; p++) {
            int delta = GameRenderer.seatScores[p] - before[p];
            // Exactly one seat may end with an empty hand; a second one trips the assert on
            // winner.
            if (game.handSizes[p] == 0) {
                assertEquals(-1, winner);
                winner = p;
            } else {
                // Each loser's change must be a negative multiple of cardValue times its cards
                // left; with card value 1 and 5 cards left, -5 or -10 pass but -7 does not.
                assertTrue(delta < 0 && delta % (game.roundRules.cardValue * game.handSizes[p]) == 0);
                lost -= delta;
            }
        }
        // The winner's gain must equal the sum of the losses, so a round leaves the total of all
        // scores unchanged.
        assertEquals(lost, GameRenderer.seatScores[winner] - before[winner]);
    }

    @Test
    public void freeModePicksThreeThenTheTableAndStageScreensLeadIntoADeal() {
        openPicks();
        // two pick keys in one frame move the cursor once and pick nothing
        host.key(KeyEvent.KEYCODE_3);
        host.key(KeyEvent.KEYCODE_1);
        host.frame();
        assertEquals(3, game.pickState);
        host.frame();
        tap(217, 87);
        tap(217, 87);
        tap(137, 87);
        tap(137, 87);
        // another press on a pick unpicks it
        tap(137, 87);
        assertArrayEquals(new int[] {2, -1, -1}, GameRenderer.opponentCharacters);
        tap(57, 87);
        tap(57, 87);
        tap(167, 187);
        tap(167, 187);
        assertArrayEquals(new int[] {2, 0, 5}, GameRenderer.opponentCharacters);
        // clear (key 12), then three picks again and confirm (key 13)
        tap(426, 285);
        // Eight frames let the clear run before the picks are checked.
        host.frames(8);
        assertArrayEquals(new int[] {-1, -1, -1}, GameRenderer.opponentCharacters);
        for (int[] at : new int[][] {{217, 87}, {57, 87}, {167, 187}}) {
            tap(at[0], at[1]);
            tap(at[0], at[1]);
        }
        tap(307, 285);
        runUntil("gameMode=11 subScreen=1", 30);
        assertTrue(GameRenderer.freeMode);
        tableToPlay();
        runUntil("gameMode=12 subScreen=0 stepCounter=2", 60);
        // A full deal gives each of the four seats 13 cards.
        for (int p = 0; p < 4; p++) {
            assertEquals(13, game.handSizes[p]);
        }
        // the holder of the lowest card, card 2, moves first and holds the lead
        int holder = -1;
        for (int p = 0; p < 4; p++) {
            for (int k = 0; k < 13; k++) {
                if (game.seatHands[p][k] == 2) {
                    holder = p;
                }
            }
        }
        assertEquals(holder, game.turnSeat);
        assertEquals(holder, game.leadSeat);
        // sprites[1].kind is opponentCharacters[1] + 1, here 0 + 1, the same relation the story
        // test checks after a replacement.
        assertEquals(1, game.sprites[1].kind);
    }

    @Test
    public void roundsPlayedByTouchEndInTheirResultsAndTheNextRoundStarts() {
        pickThree();
        tableToPlay();
        runUntil("gameMode=12 subScreen=7 stepCounter=2 subState=1", 3000);
        // nothing selected, then two cards that make no combination: the two rule messages
        if (game.leadSeat == 0) {
            tap(240, 90);
            assertEquals(1000, GameRenderer.subState);
            assertEquals(1, game.ruleMessage);
            runUntil("gameMode=12 subScreen=7 stepCounter=2 subState=1", 40);
        }
        tap(15, 270);
        // Hand cards are 33 px apart from x 15, so 15 + 33 * 12 = 411 is the thirteenth card.
        tap(15 + 33 * 12, 270);
        assertTrue(game.selectedCards[0] && game.selectedCards[12]);
        // the round's sounds reach the SoundPool: a card picked up
        assertTrue(shadowOf(GameRenderer.soundPlayer.effects).wasResourcePlayed(R.raw.m17));
        tap(240, 90);
        assertEquals(1000, GameRenderer.subState);
        assertEquals(0, game.ruleMessage);
        runUntil("gameMode=12 subScreen=7 stepCounter=2 subState=1", 40);
        tap(15, 270);
        tap(15 + 33 * 12, 270);
        scoredRound();
        assertTrue(game.handSizes[0] < 13);
        // the four seats' result pages, each left by key 8 once it has come to rest
        for (int i = 0; i < 400 && GameRenderer.subScreen == 0; i++) {
            // Key 8 at 75, 280 is pressed only while the page is at rest (both state ints 0 and
            // panelOffsets[1] at 70), and 400 frames bound all four pages.
            if (GameRenderer.subState == 0 && GameRenderer.stepCounter == 0 && game.panelOffsets[1] == 70) {
                host.tap(75, 280);
            }
            host.frame();
        }
        runUntil("gameMode=11 subScreen=10 stepCounter=5 subState=1", 300);
        tap(75, 280);
        // a deal that seat 2, which lost the first round, wins
        game.random = new Random(6);
        runUntil("gameMode=12 subScreen=0 stepCounter=2", 200);
        assertEquals(13, game.handSizes[0]);
        // the second round's result starts from clear rows
        scoredRound();
        int sum = 0;
        for (int p = 0; p < 4; p++) {
            sum += GameRenderer.seatScores[p];
        }
        // Since points only move between seats, the sum stays at 4 times the starting score in
        // GameData.startingScores[0].
        assertEquals(4 * GameData.startingScores[0], sum);
    }

    @Test
    public void aFiveCardPlayShowsTheCutInOfItsKind() {
        pickThree();
        tableToPlay();
        runUntil("gameMode=12 subScreen=7 stepCounter=2 subState=1", 3000);
        // a prepared hand that starts with a straight, and the lead
        game.seatHands[0] = new int[] {2, 16, 4, 18, 6, 9, 10, 11, 12, 35, 36, 37, 38};
        game.handSizes[0] = 13;
        game.leadSeat = 0;
        for (int k = 0; k < 5; k++) {
            tap(15 + 33 * k, 270);
        }
        // Selected cards are raised, so each of the five sits 13 px above the unselected sixth.
        assertEquals(GameRenderer.cardObjects[5].y - 13, GameRenderer.cardObjects[0].y);
        host.tap(240, 90);
        host.frame();
        assertEquals("gameMode=12 subScreen=0 stepCounter=22 subState=1", host.state());
        assertEquals(4, game.cutInKind);
        assertEquals(1, game.cutInCharacter);
        // Five cards leave the hand: 13 - 5 = 8.
        assertEquals(8, game.handSizes[0]);
        host.frames(5);
        assertTrue(game.cutInFrame > 0);
        runUntil("gameMode=12 subScreen=0 stepCounter=11", 40);
    }

    @Test
    public void aPlayerAtZeroSeesTheDefeatWindowAndATapGoesToTheTitle() {
        pickThree();
        tableToPlay();
        // Seat 0 starts the round at -500, which is what leads to the defeat window (11,12) below.
        GameRenderer.seatScores[0] = -500;
        playRound();
        host.frames(2);
        // The tap at 33, 90 leaves the result page.
        tap(3 + 30, 90);
        runUntil("gameMode=11 subScreen=12 stepCounter=2", 100);
        host.frames(30);
        // Once the defeat window is up, a tap at the centre returns to the title, gameMode 5.
        tap(240, 160);
        assertEquals(5, GameRenderer.gameMode);
    }

    @Test
    public void inTheStoryAnOpponentAtZeroIsReplacedOnTheNextStage() {
        pickThree();
        tableToPlay();
        GameRenderer.freeMode = false;
        GameRenderer.seatScores[2] = -500;
        playRound();
        tap(3 + 30, 90);
        runUntil("gameMode=11 subScreen=1 stepCounter=0", 100);
        assertEquals(1, GameRenderer.stageIndex);
        tap(405, 290);
        runUntil("gameMode=11 subScreen=10 stepCounter=5 subState=1", 300);
        // the seat at zero (opponentCharacters[1], character 0) has a new character; every score starts over
        assertTrue(GameRenderer.opponentCharacters[1] != 0);
        // The sprite follows the new pick: kind is always opponentCharacters[1] + 1.
        assertEquals(GameRenderer.opponentCharacters[1] + 1, game.sprites[1].kind);
        for (int p = 0; p < 4; p++) {
            assertEquals(GameData.startingScores[1], GameRenderer.seatScores[p]);
        }
    }

    @Test
    public void freeModeEndsWhenAnOpponentIsOut() {
        pickThree();
        tableToPlay();
        GameRenderer.seatScores[2] = -500;
        playRound();
        tap(3 + 30, 90);
        // In free mode the result page goes to step 3, subState 4 and then to the title, with no
        // next round.
        runUntil("gameMode=11 subScreen=0 stepCounter=3 subState=4", 100);
        runUntil("gameMode=5", 100);
    }

    @Test
    public void theLastStoryStageEndsInTheRecordsAndTheEndingText() {
        pickThree();
        tableToPlay();
        // story mode at its last stage, with an opponent about to be out
        GameRenderer.freeMode = false;
        GameRenderer.stageIndex = 11;
        GameRenderer.seatScores[1] = -500;
        playRound();
        tap(3 + 30, 90);
        // Story mode at stage 11 leads to the records screen (11,14). Seventy frames let it settle
        // before the tap at 70, 290 moves on to the ending.
        runUntil("gameMode=11 subScreen=14 stepCounter=3", 100);
        host.frames(70);
        tap(70, 290);
        runUntil("gameMode=13", 10);
        // The ending text has up to 2000 frames to reach its end line at subScreen 2, and from
        // there the game returns to the title.
        runUntil("gameMode=13 subScreen=2", 2000);
        runUntil("gameMode=5", 20);
    }
}
