/*
 * Robolectric tests of the banner on the title screen, driven by GameHost frames. After 60 frames
 * the ad is loaded but hidden, and moving GameRenderer.startTime back 11 s makes the next frame
 * decide whether it shows. The checks read the AdController's flags, the view's visibility and
 * Canvas2D.scaleY, which squeezes the 320-pixel logical screen into the space the banner leaves.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import engine.Canvas2D;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The banner placeholder: requested as the title opens, shown after 11 s, given its height. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /** The logical screen's vertical scale when margin real pixels of a 320-pixel surface are taken. */
    private static float scaleWithMargin(int margin) {
        // Example: a 40-pixel margin gives 320 / 280, about 1.143.
        return 320f / (320 - margin);
    }

    /** Lets updateAdBanner's 11-second wait run out at the next frame. */
    private static void waitOutTheBannerTimer() {
        // Moving the start time back stands in for waiting and must come just before the frame
        // that is to see the timer run out.
        GameRenderer.startTime -= 11000L;
    }

    @Test
    public void connectedNetworkShowsTheBannerUntilFramesRunSlow() {
        GameHost host = new GameHost();
        host.frames(60);
        AdController ads = host.activity.adController;
        assertTrue(ads.loaded);
        assertFalse(ads.showing);
        // fps stays as set: its one-second window never closes.
        GameRenderer.clock.lastSecond = Long.MAX_VALUE;
        // With fps held at 30, the frame rate counts as fast for the banner check.
        GameRenderer.clock.fps = 30;
        waitOutTheBannerTimer();
        host.frame();
        assertTrue(ads.showing);
        assertEquals(1, ads.showCount);
        assertEquals(View.VISIBLE, ads.view.getVisibility());
        assertEquals(scaleWithMargin(ads.height), Canvas2D.scaleY, 1e-4f);
        // on a 480-pixel surface the margin and the banner view are both 72 pixels
        host.renderer.onSurfaceChanged(host.gl, 720, 480);
        ShadowLooper.idleMainLooper();
        int banner = ads.view.getLayoutParams().height;
        assertEquals(72, banner);
        // The scale follows the new surface: 320 / (480 - 72) is about 0.784.
        assertEquals(320f / (480 - banner), Canvas2D.scaleY, 1e-4f);
        // Going back to 480x320 brings back the scale set by the banner's own height.
        host.renderer.onSurfaceChanged(host.gl, 480, 320);
        assertEquals(scaleWithMargin(ads.height), Canvas2D.scaleY, 1e-4f);
        // 31 slow frames hide the banner, and it stays hidden when its timer runs out again.
        GameRenderer.clock.fps = 5;
        host.frames(31);
        waitOutTheBannerTimer();
        host.frame();
        assertFalse(ads.showing);
        assertEquals(1, ads.showCount);
        assertEquals(View.GONE, ads.view.getVisibility());
        // A scale of 1 means the whole surface belongs to the game again once the banner is
        // hidden.
        assertEquals(1f, Canvas2D.scaleY, 1e-4f);
    }

    @Test
    public void noNetworkKeepsTheBannerHidden() {
        GameHost host = new GameHost();
        ConnectivityManager connectivity =
                (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow ConnectivityManager reports no connection, so
        // the banner is never shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.frames(60);
        waitOutTheBannerTimer();
        host.frame();
        AdController ads = host.activity.adController;
        assertFalse(ads.showing);
        assertEquals(0, ads.showCount);
        assertEquals(View.GONE, ads.view.getVisibility());
        assertEquals(1f, Canvas2D.scaleY, 1e-4f);
    }
}
