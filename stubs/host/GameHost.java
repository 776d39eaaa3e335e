/*
 * Creates and starts the Activity through Robolectric, then hands its renderer a 480x320 surface;
 * each frame draws once and then drains the main looper. Taps, keys, dialog clicks and pause or
 * resume go straight to the Activity or its controller.
 */
package host;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import javax.microedition.khronos.opengles.GL10;

import app.render.GameRenderer;

/**
 * Stand-in for the device: does the GL thread's part (surface callbacks and frames, through
 * GL10StandIn) and the touch screen's, for the Activity that Robolectric builds.
 */
public final class GameHost {
    public final ActivityController<GirlsBig2Lite> controller;
    public final GirlsBig2Lite activity;
    public final GameRenderer renderer;
    public final GL10 gl = GL10StandIn.create();
    public int frame;

    public GameHost() {
        controller = Robolectric.buildActivity(GirlsBig2Lite.class).setup();
        activity = controller.get();
        renderer = activity.renderer;
        // The EGLConfig is null here, where GLSurfaceView passes the config it chose.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
    }

    /** Draws one frame, then runs what the frame posted to the UI thread. */
    public void frame() {
        frame++;
        renderer.onDrawFrame(gl);
        ShadowLooper.idleMainLooper();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A tap at (x, y) on the 480x320 surface. */
    public void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A press and release of an Android key. */
    public void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Clicks a button (AlertDialog.BUTTON_POSITIVE ...) of the dialog on screen. */
    public void answerDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    public void pause() {
        controller.pause();
    }

    public void resume() {
        controller.resume();
    }

    /** The four state ints. */
    public String state() {
        return "gameMode=" + GameRenderer.gameMode + " subScreen=" + GameRenderer.subScreen
                + " stepCounter=" + GameRenderer.stepCounter + " subState=" + GameRenderer.subState;
    }
}
