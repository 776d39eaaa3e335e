/*
 * Drives the whole game through GameHost with keys, taps and frames. It checks the save record
 * written from the stage screen's prompt, continuing from it after the activity is rebuilt, the
 * pause menu's entries, and the volume and sound settings kept in the "cfg" file. until waits for
 * a screen through host.state(), a text of gameMode, subScreen, stepCounter and subState, rather
 * than counting frames. Files in the app's files directory and static GameRenderer fields outlive
 * a test, so tests delete or reset what they leave behind.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.KeyEvent;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import host.GameHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The save prompt and continue, the pause menu, the volume and sound settings. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private GameHost host;

    /** Runs frames until the state string starts with the given text; fails after limit frames. */
    private void until(String state, int limit) {
        // Stops as soon as the state matches, so limit is only a cap; the assertion message shows
        // the state reached.
        for (int i = 0; i < limit && !host.state().startsWith(state); i++) {
            host.frame();
        }
        assertTrue(host.state(), host.state().startsWith(state));
    }

    /** From the start: new game, the intro's two pages, the table screen, the stage screen's save prompt. */
    private void newGameToPrompt() {
        host = new GameHost();
        host.frames(90);
        // Key 5 is the title menu's first entry, new game, taken here with one press after the
        // menu opens.
        host.key(KeyEvent.KEYCODE_5);
        host.frames(60);
        host.key(KeyEvent.KEYCODE_3);
        host.frames(3);
        host.key(KeyEvent.KEYCODE_3);
        until("gameMode=11 subScreen=1 stepCounter=0", 100);
        host.key(KeyEvent.KEYCODE_3);
        until("gameMode=11 subScreen=10 stepCounter=5 subState=1", 200);
    }

    /** From the prompt: key 8 plays on without saving, up to the player's turn; the top-right box pauses. */
    private void playThenPause() {
        host.key(KeyEvent.KEYCODE_1);
        until("gameMode=12 subScreen=7 stepCounter=2 subState=1", 2000);
        // The top-right box opens the pause menu, subScreen 8.
        host.tap(443, 25);
        host.frames(2);
        assertEquals(8, GameRenderer.subScreen);
    }

    /** Taps pause-menu entry i (0..3 from the top) and waits out its pulse. */
    private void entry(int i) {
        // Entries are 50 pixels apart, starting at y 54.
        host.tap(90, 54 + 50 * i);
        host.frames(6);
    }

    @Test
    public void savedGameContinuesAfterTheActivityIsRebuilt() {
        newGameToPrompt();
        int[] scores = {70, 85, 90, 40};
        int[] opponents = {4, 2, 6};
        // Static fields set just before saving, so the record must carry these exact values
        // through the rebuild.
        System.arraycopy(scores, 0, GameRenderer.seatScores, 0, 4);
        System.arraycopy(opponents, 0, GameRenderer.opponentCharacters, 0, 3);
        // The prompt's right-hand box writes the "save" file at once.
        host.tap(420, 290);
        host.frames(2);
        assertEquals(263, new File(host.activity.getFilesDir(), "save").length());
        until("gameMode=12", 100);

        host = new GameHost();
        host.frames(90);
        // Key 0 is the title's continue entry, pressed twice.
        host.key(KeyEvent.KEYCODE_0);
        host.frames(2);
        host.key(KeyEvent.KEYCODE_0);
        until("gameMode=11 subScreen=10 stepCounter=5 subState=1", 100);
        assertArrayEquals(scores, GameRenderer.seatScores);
        assertArrayEquals(opponents, GameRenderer.opponentCharacters);
        assertEquals(7, host.renderer.sprites[2].kind);
        // The prompt's left-hand box plays on from the loaded state.
        host.tap(70, 290);
        until("gameMode=12", 100);
    }

    @Test
    public void continueWithoutSaveShowsTheWindowThenTheTitle() {
        host = new GameHost();
        // Records of the tests before this one stay in the app's files.
        new File(host.activity.getFilesDir(), "save").delete();
        // openStageScreen reads into the static buffer, which still holds the last record read.
        GameRenderer.saveData[0] = 0;
        host.frames(90);
        host.key(KeyEvent.KEYCODE_0);
        host.frames(2);
        host.key(KeyEvent.KEYCODE_0);
        // Without a record, continue stops at subState 4 and then falls back to the title,
        // gameMode 5.
        until("gameMode=11 subScreen=10 stepCounter=3 subState=4", 100);
        until("gameMode=5", 100);
    }

    @Test
    public void pauseMenuEntriesWorkAndPlayResumes() {
        newGameToPrompt();
        playThenPause();
        entry(1);
        assertEquals("help", 18, GameRenderer.subScreen);
        host.tap(440, 300);
        host.frames(6);
        assertEquals("back from help", 8, GameRenderer.subScreen);
        entry(2);
        assertEquals("volume page", 1, host.renderer.pauseMenuPage);
        // On the volume page, the fourth entry is OK and returns to the menu's first page.
        entry(3);
        assertEquals("OK", 0, host.renderer.pauseMenuPage);
        entry(0);
        assertEquals("play resumes", "gameMode=12 subScreen=7 stepCounter=2 subState=1", host.state());
        // The star key reopens the pause menu during play; its fourth entry then leaves for the
        // title.
        host.key(KeyEvent.KEYCODE_STAR);
        host.frames(2);
        entry(3);
        assertEquals("title", 5, GameRenderer.gameMode);
    }

    @Test
    public void volumeAndSoundSurviveARestart() {
        newGameToPrompt();
        playThenPause();
        entry(2);
        int notch = host.renderer.baseVolume;
        // Two taps on the volume page's second entry, then its third and fourth (OK). The restart
        // below shows the volume up two notches and the sound off.
        host.tap(90, 104);
        host.frames(2);
        host.tap(90, 104);
        host.frames(2);
        host.tap(90, 154);
        host.frames(2);
        host.tap(90, 204);
        host.frames(2);
        assertFalse(host.renderer.soundPlayer.soundOn);

        host = new GameHost();
        assertFalse(host.renderer.soundSetting);
        assertFalse(host.renderer.soundPlayer.soundOn);
        assertEquals(notch + 2, host.renderer.volume);
        // The system music stream is set to the same notch as the renderer's volume.
        assertEquals(notch + 2, GirlsBig2Lite.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The tests after this one start with the default settings.
        new File(host.activity.getFilesDir(), "cfg").delete();
    }
}
