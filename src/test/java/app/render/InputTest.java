/*
 * Robolectric tests that build a GameHost, run 60 frames to the title and then drive it by taps,
 * key events and direct calls on GameRenderer. One maps touch points to key ids through the title
 * and pick-screen boxes, with and without the banner's top margin. One writes the save and cfg
 * records, clears the statics they fill and rebuilds the Activity to read them back. One checks
 * what startApp loads into GameData.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import engine.InputState;
import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touch boxes and keys, the "save" and "cfg" records, and the data files startApp loads. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /** Taps (x, y) with the banner's margin as given and runs the frame that polls the keys; returns the one key held. */
    private static int tapKey(GameHost host, int margin, int x, int y) {
        // The margin is set on the shared canvas before the tap so the tap is mapped through it.
        GameRenderer.canvas.setTopMargin(margin);
        host.tap(x, y);
        host.frame();
        // -1 means no key is held, and the loop fails if a second key is also held.
        int held = -1;
        for (int id = 0; id < InputState.KEY_COUNT; id++) {
            if (GameRenderer.input.isHeld(id)) {
                assertEquals("only one key held", -1, held);
                held = id;
            }
        }
        // One more frame runs after reading, so consecutive taps land on different frames.
        host.frame();
        return held;
    }

    @Test
    public void titleMenuAndPickScreenBoxesPressTheirKeys() {
        GameHost host = new GameHost();
        host.frames(60);
        // layoutTitleMenu: five boxes in one column at x 91, y 50 to 250.
        int[] titleKeys = {12, 10, 7, 15, 14};
        for (int i = 0; i < 5; i++) {
            // Box i's centre is at y 50 + 50 i, and touchX and touchY hold logical coordinates.
            assertEquals(titleKeys[i], tapKey(host, 0, 91, 50 + 50 * i));
            assertEquals(91, InputState.touchX);
            assertEquals(50 + 50 * i, InputState.touchY);
        }
        // With the banner's 40 pixels on top, the screen (and its boxes) sits lower on the surface:
        // logical y 50 is at 40 + 50 * 280 / 320.
        assertEquals(12, tapKey(host, 40, 91, 84));
        assertEquals(50, InputState.touchY, 1);
        // Surface y 23 lies inside the 40-pixel margin, above the logical screen, so no box is
        // hit.
        assertEquals(-1, tapKey(host, 40, 91, 50 - 25 - 2));

        // The second press of the same title box takes the choice: box 2 is free mode.
        host.renderer.menuState = 20;
        tapKey(host, 0, 91, 100);
        tapKey(host, 0, 91, 100);
        // These frames let the title hand over to gameMode 11.
        host.frames(6);
        assertEquals(11, GameRenderer.gameMode);
        // Clear and confirm first, while nothing is picked, then the seven opponents.
        int[][] pickBoxes = {{426, 285, 12}, {307, 285, 13}, {57, 87, 10}, {137, 87, 8}, {217, 87, 9},
            {297, 87, 11}, {87, 187, 14}, {167, 187, 15}, {247, 187, 16}};
        // Each row is x, y and the expected key id.
        for (int[] box : pickBoxes) {
            assertEquals(box[2], tapKey(host, 0, box[0], box[1]));
        }
        // A key press goes through keyCodes to the same key id.
        host.key(KeyEvent.KEYCODE_5);
        host.frame();
        assertTrue(GameRenderer.input.isHeld(12));
    }

    @Test
    public void recordsReadBackAfterTheActivityIsRebuilt() {
        GameHost host = new GameHost();
        host.frames(60);
        GameRenderer renderer = host.renderer;
        // Continue with no "save" record: the "no save data" step.
        renderer.loaded = true;
        renderer.openStageScreen();
        assertEquals(4, GameRenderer.subState);

        // updateStageScreen's save prompt (subState 1) writes the record when key 10 is pressed.
        GameRenderer.opponentCharacters = new int[]{2, 4, 6};
        // The scores include a negative and 70000, above 65535, so the record must keep the sign
        // and all four bytes of each int.
        GameRenderer.seatScores = new int[]{100, -90, 80, 70000};
        renderer.roundRules.stake = 7;
        renderer.roundRules.cardValue = 3;
        GameRenderer.stageIndex = 5;
        GameRenderer.stageScores[11] = 1234;
        GameRenderer.bestScore = 321;
        GameData.replacementCounts = new byte[]{1, 2, 3, 4, 5, 6, 7};
        renderer.loaded = false;
        GameRenderer.freeMode = false;
        GameRenderer.subState = 1;
        // updateKey with time 0 marks key 10 as pressed before updateStageScreen reads it.
        GameRenderer.input.updateKey(0L, 10, true);
        renderer.updateStageScreen();
        assertEquals(2, GameRenderer.subState);
        // The first 263 bytes are kept to compare with what the rebuilt host loads.
        byte[] saved = Arrays.copyOf(GameRenderer.saveData, 263);
        renderer.soundSetting = false;
        renderer.volume = 5;
        renderer.saveSettings();

        // Statics outlive the Activity, so they are cleared to see what the files bring back.
        Arrays.fill(GameRenderer.saveData, (byte) 0);
        GameRenderer.opponentCharacters = new int[3];
        GameRenderer.settingsRecord = new byte[]{1, -1, 3};
        GameRenderer.bestScore = 0;
        GameData.replacementCounts = new byte[7];
        host = new GameHost();
        renderer = host.renderer;
        // {0, -1, 5} matches soundSetting false and volume 5 as saved above, not the {1, -1, 3}
        // left in memory.
        assertArrayEquals(new byte[]{0, -1, 5}, GameRenderer.settingsRecord);
        assertEquals(5, renderer.volume);
        assertFalse(renderer.soundPlayer.soundOn);
        host.frames(60);
        renderer.loaded = true;
        renderer.openStageScreen();
        // Only openStageScreen reads the record back, and every static cleared above must return
        // to its saved value.
        assertArrayEquals(saved, Arrays.copyOf(GameRenderer.saveData, 263));
        assertArrayEquals(new int[]{2, 4, 6}, GameRenderer.opponentCharacters);
        assertEquals(70000, GameRenderer.seatScores[3]);
        assertEquals(7, renderer.roundRules.stake);
        assertEquals(3, renderer.roundRules.cardValue);
        assertEquals(1234, GameRenderer.stageScores[11]);
        assertEquals(321, GameRenderer.bestScore);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, GameData.replacementCounts);
        // The next test's Activity starts with no "cfg" and keeps this static: sound on again.
        GameRenderer.settingsRecord = new byte[]{1, -1, 3};
    }

    @Test
    public void miscDataAndMessagesLoadIntoGameData() {
        new GameHost();
        assertArrayEquals(new int[]{10, 0, 4, 0, 0}, GameData.header);
        assertEquals(10, GameData.baseValue);
        assertArrayEquals(new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6}, GameData.scoreRates);
        assertEquals(50, GameData.winRates[11]);
        assertEquals(10, GameData.bonusRates[0]);
        assertEquals(7, GameData.playChance.length);
        assertEquals(60, GameData.playChance[0][0]);
        assertEquals(82, GameData.playChance[6][11]);
        assertEquals(50, GameData.aiThresholds[6][11]);
        assertEquals(0, GameData.pointsX.length);
        assertArrayEquals(new int[8], GameData.stageFlags);
        assertArrayEquals(new byte[]{10, 10, 10, 10, 10, 10, 10}, GameData.singleTwoChance);
        assertArrayEquals(new byte[]{50, 50, 50, 50, 50, 50, 50}, GameData.keepTwoChance);
        assertArrayEquals(new byte[]{70, 70, 70, 70, 70, 70, 70}, GameData.lowestChance);

        assertEquals("BIG TWO", GameData.title);
        assertEquals("Player vs three", GameData.subtitle);
        // helpText keeps its %N separators, so splitting on them gives 17 lines with "HELP" first.
        assertEquals(17, GameData.helpText.split("%N").length);
        assertEquals("HELP", GameData.helpText.split("%N")[0]);
        assertArrayEquals(new String[]{"Set 1 line 1"}, GameData.dialogueLines[0][0]);
        assertArrayEquals(new String[]{"Set 3 line 16"}, GameData.dialogueLines[2][15]);
        // The third set has 16 lines (indexes 0..15), so index 16 is null.
        assertNull(GameData.dialogueLines[2][16]);
    }
}
