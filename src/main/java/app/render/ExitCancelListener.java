/*
 * Keeps the renderer given at construction. When Android reports the exit dialog as cancelled, it
 * asks that renderer to go back to its running state.
 */
package app.render;

import android.content.DialogInterface;

/** The exit dialog cancelled (back key or a touch outside): the game goes on. */
public final class ExitCancelListener implements DialogInterface.OnCancelListener {
    public final GameRenderer renderer;

    public ExitCancelListener(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The exit sequence paused the game (state 0); 2 resumes it, and does nothing if running.
        renderer.setState(2);
    }
}
