/*
 * Drives the title menu by touch and by keys: each of its five entries, the help page's scrolling
 * and closing, the story intro's pages, and the homepage link's browser intent. Before each test
 * the save file is deleted and saveData[0] is zeroed, so continue always behaves as if no save
 * exists. 90 frames then bring menuState to 20, the point where the menu takes input. Tests return
 * to an input-ready title through showTitle and 25 more frames.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import engine.Canvas2D;

import host.GameHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title menu's five entries, help, the story intro and the homepage link. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
    // Android key codes of the menu's key ids: 12, 10, 7, 15, 14 pick entries 0..4.
    private static final int[] ENTRY_KEYS = {KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_7};
    private GameHost host;
    private GameRenderer renderer;

    @Before
    public void reachActiveTitle() {
        host = new GameHost();
        renderer = host.renderer;
        // Continue is tested without a save; records of earlier tests stay in the app's files.
        new File(host.activity.getFilesDir(), "save").delete();
        // openStageScreen reads into the static buffer, which still holds the last record read.
        GameRenderer.saveData[0] = 0;
        host.frames(90);
        // menuState 20 means the menu has finished opening and takes input.
        assertEquals(20, renderer.menuState);
    }

    /** Entry i by touch (two taps on its box) or by its key pressed twice. */
    private void choose(int entry, boolean touch) {
        for (int press = 0; press < 2; press++) {
            if (touch) {
                host.tap(91, 50 + entry * 50);
            } else {
                host.key(ENTRY_KEYS[entry]);
            }
            host.frames(2);
        }
        // Extra frames let the chosen entry's screen start before the caller checks it.
        host.frames(5);
    }

    private void backToTitle() {
        renderer.showTitle();
        host.frames(25);
        assertEquals(20, renderer.menuState);
    }

    @Test
    public void eachEntryIsReachedByTouchAndByKeys() {
        // Both passes cover all five entries, returning to the title after each, so touch and keys
        // reach the same screens.
        for (boolean touch : new boolean[]{true, false}) {
            choose(0, touch);
            host.frames(12);
            assertEquals("new game: the intro", "gameMode=11 subScreen=11", host.state().substring(0, 24));
            backToTitle();
            choose(1, touch);
            assertEquals(11, GameRenderer.gameMode);
            assertTrue("free mode", GameRenderer.freeMode);
            backToTitle();
            choose(2, touch);
            assertEquals("continue without a save", "gameMode=11 subScreen=10", host.state().substring(0, 24));
            assertEquals(4, GameRenderer.subState);
            backToTitle();
            choose(3, touch);
            // Help and the homepage box stay in the title mode and show only as menuState values,
            // 96 and 60.
            assertEquals("help", 96, renderer.menuState);
            backToTitle();
            choose(4, touch);
            assertEquals("homepage", 60, renderer.menuState);
            backToTitle();
        }
        // Keys 8 and 16 are not entries of the five drawn.
        host.key(KeyEvent.KEYCODE_1);
        host.frames(2);
        host.key(KeyEvent.KEYCODE_1);
        host.frames(6);
        assertEquals(20, renderer.menuState);
    }

    /** The canvas's text images by colour, outline colour and text: one for each text drawn. */
    private static Map<?, ?> textImages() {
        try {
            // Reads Canvas2D's private map of rendered text images through reflection, keyed by
            // colour, outline colour and text.
            Field field = Canvas2D.class.getDeclaredField("textImages");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(GameRenderer.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void helpScrollsAndCloses() {
        choose(3, false);
        host.frames(2);
        assertTrue(renderer.maxHelpLine > 0);
        // The bottom-left box and key 2 each scroll down one line, giving helpLine 2.
        host.tap(16, 305);
        host.frames(2);
        host.key(KeyEvent.KEYCODE_2);
        host.frames(2);
        assertEquals(2, renderer.helpLine);
        // the page from line 2 starts with the text's third %N-separated line
        Map<?, ?> texts = textImages();
        // Clearing the map and drawing one frame leaves only the texts that this frame drew.
        texts.clear();
        host.frame();
        assertTrue(texts.containsKey(Canvas2D.rgb(248, 174, 0) + "/0/" + GameData.helpText.split("%N")[2]));
        // The top-left box scrolls back up one line.
        host.tap(16, 20);
        host.frames(2);
        assertEquals(1, renderer.helpLine);
        host.tap(440, 300);
        host.frames(6);
        // The bottom-right box closes help: helpState 100, gameMode 5, and the menu opens again
        // from below 20.
        assertEquals(100, renderer.helpState);
        assertEquals(5, GameRenderer.gameMode);
        assertTrue(renderer.menuState < 20);
    }

    @Test
    public void introPagesThroughToTheStageScreen() {
        choose(0, false);
        host.frames(60);
        assertEquals(6, renderer.introState);
        int firstPage = GameRenderer.dialog.pageStart;
        // Key 3 turns the intro's page, so the dialog's page start moves while introState stays at
        // 6.
        host.key(KeyEvent.KEYCODE_3);
        host.frames(3);
        assertEquals("still in the intro", 6, renderer.introState);
        assertNotEquals("the second page", firstPage, GameRenderer.dialog.pageStart);
        // Tapping this box ends the intro and leads on to the table screen; a second tap there
        // opens the stage screen.
        host.tap(420, 290);
        host.frames(60);
        assertEquals("the table screen", "gameMode=11 subScreen=1 stepCounter=0", host.state().substring(0, 37));
        host.tap(420, 290);
        host.frames(8);
        assertEquals("the stage screen", "gameMode=11 subScreen=10", host.state().substring(0, 24));
    }

    @Test
    public void homepageShowsItsBoxThenStartsTheBrowser() {
        choose(4, true);
        // Confirming the box moves menuState to 61, but the browser is started only about 20
        // frames later.
        host.tap(400, 300);
        host.frames(6);
        assertEquals("connecting", 61, renderer.menuState);
        assertTrue(shadowOf(host.activity).getNextStartedActivity() == null);
        host.frames(20);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent views the renderer's homepage address. Afterwards the title shows again, with
        // menuState out of the homepage range 60..69.
        assertEquals(GameRenderer.homepageUrl, intent.getDataString());
        host.frames(2);
        assertEquals(5, GameRenderer.gameMode);
        assertFalse(renderer.menuState >= 60 && renderer.menuState < 70);
    }
}
