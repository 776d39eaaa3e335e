/*
 * Checks the launch through to the title screen, the back key's exit dialog with both answers, and
 * pausing and resuming. runState is 2 while the game runs and 0 while it is paused or a dialog is
 * open. Each test starts from a fresh GameHost run for 90 frames, by which point the title menu is
 * fully open.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Launch through the logo and the loading to the title; the exit dialog; pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private GameHost host;

    @Before
    public void reachTitle() {
        host = new GameHost();
        // The title menu opens over 20 frames (menuState 0..20) after the loading.
        host.frames(90);
    }

    @Test
    public void launchReachesTheTitleScreen() {
        assertTrue(host.renderer.initialized);
        assertEquals(5, GameRenderer.gameMode);
        assertTrue(host.renderer.active);
        assertEquals(2, host.renderer.runState);
    }

    @Test
    public void backThenYesLeaves() {
        host.key(KeyEvent.KEYCODE_BACK);
        host.frames(3);
        // Back opens the exit dialog and halts the game loop.
        assertEquals(0, host.renderer.runState);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Yes finishes the activity.
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backThenNoGoesOn() {
        host.key(KeyEvent.KEYCODE_BACK);
        host.frames(3);
        // a pause and resume under the dialog leave the game paused
        host.pause();
        host.resume();
        assertEquals(0, host.renderer.runState);
        host.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(host.activity.isFinishing());
        // No closes the dialog, the loop runs again, and the title stays on screen.
        assertEquals(2, host.renderer.runState);
        host.frames(2);
        assertEquals(5, GameRenderer.gameMode);
    }

    @Test
    public void pauseThenResumeKeepsTheState() {
        String state = host.state();
        int menuState = host.renderer.menuState;
        host.pause();
        assertEquals(0, host.renderer.runState);
        // Frames run while paused must not move the state, as the comparison after resume shows.
        host.frames(2);
        host.resume();
        assertEquals(2, host.renderer.runState);
        assertEquals(state, host.state());
        assertEquals(menuState, host.renderer.menuState);
    }
}
