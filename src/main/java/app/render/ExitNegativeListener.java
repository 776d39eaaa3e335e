/*
 * Keeps the renderer given at construction. When the dialog's negative button is clicked, the
 * button index is ignored and the renderer is set back to running.
 */
package app.render;

import android.content.DialogInterface;

/** "No" of the exit dialog: the game goes on. */
public final class ExitNegativeListener implements DialogInterface.OnClickListener {
    public final GameRenderer renderer;

    public ExitNegativeListener(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The exit sequence paused the game (state 0); 2 resumes it, and does nothing if running.
        renderer.setState(2);
    }
}
