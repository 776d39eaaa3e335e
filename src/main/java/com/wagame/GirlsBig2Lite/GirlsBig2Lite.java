/*
 * Hosts the game in an Android Activity and forwards lifecycle and input to the renderer. onCreate
 * builds the banner controller, the renderer and the render-on-request GL view in that order and
 * stacks the banner over the view. onPause and onResume pause and resume the GL view, move the
 * renderer between running state 2 and paused state 0 when this Activity did the pausing, and post
 * messages 6 and 7 to its handler. Back starts the renderer's exit step instead of closing, volume
 * keys go to the system, and every other key and each touch is passed to InputState.
 */
package com.wagame.GirlsBig2Lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.render.AdController;
import app.render.GameRenderer;
import engine.InputState;

/**
 * The game's Activity: a full-screen GL view drawn by GameRenderer, with the banner placeholder
 * laid over its top edge. Pause and resume reach the renderer through its UI-thread handler
 * (messages 6 and 7), the back key through its exit sequence (message 1, the exit dialog);
 * touches and keys go to the shared input state, InputState.
 */
public class GirlsBig2Lite extends Activity {
    /** The running Activity; startApp and the helper threads reach it here. */
    public static GirlsBig2Lite instance;
    /** The renderer sets the music stream's volume through this. */
    public static AudioManager audioManager;
    /** The banner controller; startApp stores it in the renderer's adController field. */
    public AdController adController;
    /**
     * Built in onCreate; its runState, exitStep and messageHandler are driven from the callbacks
     * below.
     */
    public GameRenderer renderer;
    /** Renders only when asked; FrameTask asks every 34 ms. */
    public GLSurfaceView view;
    /** onPause paused a running game, so onResume runs it again. */
    private boolean pausedHere;
    /** GL surface size in real pixels, written by onSurfaceChanged. */
    public int surfaceWidth;
    public int surfaceHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the renderer is built, so code run from its constructor can already reach the
        // Activity.
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume keys then adjust the music stream the game plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The window size stands in for the surface size until the surface reports its own.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        surfaceWidth = metrics.widthPixels;
        surfaceHeight = metrics.heightPixels;
        // The controller comes first: the renderer's constructor runs startApp, which reads it.
        adController = new AdController(this);
        renderer = new GameRenderer(this);
        view = new GLSurfaceView(this);
        // The render mode can only be set once a renderer is attached, since attaching it creates
        // the GL thread.
        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(view);
        // The banner's height is set from the surface's each time it is shown (AdController.refresh).
        layout.addView(adController.view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
        // Only a running game is paused, so onResume knows what to resume.
        if (renderer.runState == 2) {
            renderer.setState(0);
            pausedHere = true;
        }
        // Message 6 is sent on every pause, whatever the state, so the handler hears of it even
        // when the game was not running.
        renderer.messageHandler.sendEmptyMessage(6);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        // At the first resume the state is still 1; onSurfaceCreated starts the game from there.
        // A game that the exit sequence paused stays paused under its dialog.
        if (pausedHere) {
            pausedHere = false;
            renderer.setState(2);
        }
        // Message 7 is sent on every resume, pairing with message 6.
        renderer.messageHandler.sendEmptyMessage(7);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the system's default back handling never finishes the
        // Activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The renderer's exit sequence (updateExitSequence) pauses the game and sends message 1,
            // which shows the exit dialog.
            renderer.exitStep = 10;
            return true;
        }
        // The volume keys keep their usual job.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        // Every other key, including ones the game ignores, is consumed and recorded as held.
        InputState.keyChanged(keyCode, true);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back's release is consumed too, so it reaches neither the system nor InputState.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        InputState.keyChanged(keyCode, false);
        return true;
    }

    /** The title's homepage link: the browser opens the page (the renderer calls this from the GL thread). */
    public final void openHomepage(final String url) {
        // startActivity is posted to the UI thread because the caller runs on the GL thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches stay in real pixels: the touch boxes are kept in real pixels too.
        int action = event.getActionMasked();
        // Down, move and pointer events all count as pressed and only up and cancel release; getX
        // and getY read the first pointer, so several fingers report one point.
        boolean pressed = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        InputState.touchChanged(pressed, (int) event.getX(), (int) event.getY());
        return true;
    }
}
