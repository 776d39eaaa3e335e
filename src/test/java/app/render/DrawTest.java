/*
 * Runs every screen's drawing without updating the game. It sets GameRenderer's static state ints
 * for each screen and calls renderFrame directly. SpriteBank records every image or frame set it
 * cannot find, and the closing asserts require both lists to be empty. A draw path that throws
 * also fails the test. Because the state is static and shared, each flag set for one screen is
 * reset or overwritten before the next.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen's draw method runs in its state with all its images and frame sets in the assets. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    private GameHost host;

    /** Sets the four state ints and draws one frame without updating the game. */
    private void draw(int gameMode, int subScreen, int stepCounter, int subState) {
        // All four ints are static, so each value lasts into later draws and into other tests in
        // the same process.
        GameRenderer.gameMode = gameMode;
        GameRenderer.subScreen = subScreen;
        GameRenderer.stepCounter = stepCounter;
        GameRenderer.subState = subState;
        host.renderer.renderFrame(host.gl);
    }

    @Test
    public void everyScreenDrawsWithItsArt() throws InterruptedException {
        host = new GameHost();
        host.frames(60);
        assertEquals(5, GameRenderer.gameMode);
        GameRenderer renderer = host.renderer;

        // Title menu, its growing box, the closing box, the homepage link and help overlays.
        renderer.titleMenu = true;
        draw(5, 0, 0, 0);
        renderer.titleMenu = false;
        // The menu is drawn once with no items, and the count is put back so later draws see the
        // real menu.
        int menuItemCount = GameRenderer.menuItemCount;
        GameRenderer.menuItemCount = 0;
        draw(5, 0, 0, 0);
        GameRenderer.menuItemCount = menuItemCount;
        renderer.menuState = 50;
        draw(5, 0, 0, 0);
        renderer.menuState = 61;
        draw(5, 0, 0, 0);
        renderer.menuState = 96;
        draw(5, 0, 0, 0);
        renderer.menuState = 90;

        // The on-screen pad over any screen.
        int audioMode = GameRenderer.screenTransition.mode;
        // audioMode holds the shared transition's mode so it can be restored after this single
        // draw with the pad shown.
        renderer.isTouching = true;
        GameRenderer.screenTransition.mode = 10;
        engine.InputState.heldButtons = 0x15;
        draw(5, 0, 0, 0);
        renderer.isTouching = false;
        GameRenderer.screenTransition.mode = audioMode;
        engine.InputState.heldButtons = 0;

        // Screens of gameMode 11: results page (as the round end fills it, with its next button
        // and a negative score), rules table (free mode and pressed), pick screen,
        // records, stage screen (no save, ending text, start), story intro, defeat.
        draw(11, 0, 0, 10);
        // The results page reads grid, roundResults and penaltyTerms, so they are given sizes and
        // a negative entry before it draws.
        renderer.grid = new int[4][3];
        renderer.roundResults = new int[4][3];
        renderer.penaltyTerms[0][0] = -5;
        renderer.resultButton = 1;
        draw(11, 0, 0, 0);
        draw(11, 0, 2, 4);
        GameRenderer.freeMode = true;
        renderer.busy = true;
        draw(11, 1, 0, 0);
        renderer.busy = false;
        draw(11, 6, 0, 0);
        draw(11, 14, 3, 0);
        draw(11, 15, 0, 0);
        renderer.messageWindowColumns = 10;
        draw(11, 10, 2, 4);
        GameRenderer.freeMode = false;
        draw(11, 10, 0, 0);
        renderer.loaded = true;
        draw(11, 10, 0, 0);
        // The intro window opens, fades in and writes its text.
        renderer.introState = 0;
        // The intro is stepped with updateIntro between draws for up to 200 frames until it
        // reaches state 6; the assert below fails if it never does.
        for (int frame = 0; frame < 200 && renderer.introState != 6; frame++) {
            renderer.updateIntro();
            draw(11, 11, 0, 0);
        }
        assertEquals(6, renderer.introState);
        for (int frame = 0; frame < 30; frame++) {
            draw(11, 11, 0, 0);
        }
        // A percent sign that starts no code is written as it stands, and the page ends.
        GameRenderer.dialog.label = "50% off";
        GameRenderer.dialog.pageStart = 0;
        GameRenderer.dialog.flags |= 0x20000;
        // drawIntro runs on a daemon thread joined for at most 10 s, so a text loop that never
        // ends fails the assert instead of hanging the run.
        Thread text = new Thread(renderer::drawIntro);
        text.setDaemon(true);
        text.start();
        text.join(10000);
        assertFalse("the text loop ends", text.isAlive());
        draw(11, 12, 0, 0);

        // The round: intro banner, the turn with the pass panel and the rule message, the strip,
        // a cut-in, the pause screen and help over the table.
        draw(12, 1, 1, 0);
        renderer.leadSeat = 1;
        // subState 1000 is the value RoundTest sees after a rejected play, so this draw has the
        // rule message on screen.
        draw(12, 7, 2, 1000);
        draw(12, 0, 15, 15);
        renderer.cutInFrame = 15;
        draw(12, 0, 2, 0);
        draw(12, 8, 2, 0);
        renderer.helpState = 10;
        draw(12, 18, 2, 0);

        // Ending: scrolling text and the end line.
        draw(13, 0, 0, 0);
        draw(13, 2, 0, 0);

        // The draw methods that renderFrame reaches only in some states.
        renderer.drawHelp();
        renderer.drawRecords();
        renderer.drawPickScreen();
        renderer.drawStageScreen();
        renderer.drawRoundResult();
        renderer.drawIntro();
        renderer.cutInFrame = 20;
        renderer.drawCutIn();
        renderer.messageWindowColumns = 10;
        renderer.drawDefeatMessage();

        // The closing bars after a wipe start open again and close over several frames.
        AudioController fade = GameRenderer.screenTransition;
        // Wipe 6 is rendered until it finishes, for at most 100 frames. Wipe 8 is then rendered
        // once and must still be unfinished.
        fade.start(6);
        for (int frame = 0; frame < 100 && !fade.isFinished(); frame++) {
            fade.render();
        }
        fade.start(8);
        fade.render();
        assertFalse("the bars are still closing", fade.isFinished());

        // Both missing lists gather over every draw above, so one assert covers all screens, and
        // its message names the missing ids.
        assertTrue("missing images " + SpriteBank.missingImages, SpriteBank.missingImages.isEmpty());
        assertTrue("missing frame sets " + SpriteBank.missingFrameSets, SpriteBank.missingFrameSets.isEmpty());
    }
}
